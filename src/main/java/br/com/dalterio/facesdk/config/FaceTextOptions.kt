/*
 * Describes a text label by its enabled flag, content, color int and size.
 */
package br.com.dalterio.facesdk.config

import android.graphics.Color
import java.io.Serializable

class FaceTextOptions(
    var enabled: Boolean = true,
    var content: String = "",
    var textColor: Int = Color.parseColor("#323232"),
    var textSize: Int = 14,
) : Serializable
