package br.com.dalterio.facesdk.config

import android.graphics.Color
import android.util.Size
import br.com.dalterio.facesdk.R
import java.io.Serializable

/**
 * iconFile is a drawable resource id, and the default is the close icon.
 */
class FaceIconOptions(
    var enabled: Boolean = true,
    var iconFile: Int = R.drawable.facesdk_ic_close,
    var iconColor: Int = Color.parseColor("#323232"),
    var iconSize: Size = Size(32, 32),
): Serializable
