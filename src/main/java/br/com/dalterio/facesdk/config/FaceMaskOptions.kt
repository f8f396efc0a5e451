/*
 * Holds mask settings: a FaceMaskFormat shape, a background color and three frame colors for the
 * normal, enabled and error cases, all as color ints.
 */
package br.com.dalterio.facesdk.config

import android.graphics.Color
import br.com.dalterio.facesdk.config.enums.FaceMaskFormat
import java.io.Serializable

class FaceMaskOptions(
    var enabled: Boolean = true,
    var type: FaceMaskFormat = FaceMaskFormat.FACE,
    var backgroundColor: Int = Color.parseColor("#CC000000"),
    var frameColor: Int = Color.WHITE,
    var frameEnabledColor: Int = Color.parseColor("#16AC81"),
    var frameErrorColor: Int = Color.parseColor("#E25353"),
) : Serializable
