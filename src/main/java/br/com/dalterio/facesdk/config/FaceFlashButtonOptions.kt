/*
 * Configures the flash toggle button, with its background, padding and size plus separate icon and
 * label settings for the on and off states, and serializes the non-serializable size by hand.
 */
package br.com.dalterio.facesdk.config

import android.graphics.Color
import android.util.Size
import br.com.dalterio.facesdk.R
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/**
 * Both state labels start hidden because the first argument passed to FaceTextOptions, enabled, is
 * false.
 */
class FaceFlashButtonOptions(
    var enabled: Boolean = false,
    var backgroundColor: Int = Color.WHITE,
    var buttonPadding: Int = 0,
    @Transient var buttonSize: Size = Size(56, 56),

    var flashOnIconOptions: FaceIconOptions =
        FaceIconOptions(iconFile = R.drawable.facesdk_ic_flash_on, iconColor = Color.parseColor("#FFCC01")),
    var flashOnLabelOptions: FaceTextOptions = FaceTextOptions(false, "Flash On"),

    var flashOffIconOptions: FaceIconOptions =
        FaceIconOptions(iconFile = R.drawable.facesdk_ic_flash_off),
    var flashOffLabelOptions: FaceTextOptions = FaceTextOptions(false, "Flash Off"),
) : Serializable {
    // android.util.Size is not Serializable, so buttonSize is written and read as its width and height.
    private fun writeObject(out: ObjectOutputStream) = out.run { defaultWriteObject(); writeInt(buttonSize.width); writeInt(buttonSize.height) }
    /**
     * Reads width then height in the order writeObject wrote them; defaultReadObject skips the
     * transient buttonSize, so without this step it would stay null.
     */
    private fun readObject(input: ObjectInputStream) = input.run { defaultReadObject(); buttonSize = Size(readInt(), readInt()) }
}
