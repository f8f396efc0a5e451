/*
 * Groups whether feedback text is shown with its messages, color int and size; serializable
 * because FaceFeedbackTextMessages is.
 */
package br.com.dalterio.facesdk.config

import android.graphics.Color
import java.io.Serializable

class FaceFeedbackTextOptions(
    var enabled: Boolean = true,
    var messages: FaceFeedbackTextMessages = FaceFeedbackTextMessages(),
    var textColor: Int = Color.WHITE,
    var textSize: Int = 14,
) : Serializable
