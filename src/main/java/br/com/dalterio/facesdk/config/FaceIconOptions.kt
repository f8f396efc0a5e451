package br.com.dalterio.facesdk.config

import android.graphics.Color
import android.util.Size
import br.com.dalterio.facesdk.R
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/**
 * iconFile is a drawable resource id, and the default is the close icon.
 */
class FaceIconOptions(
    var enabled: Boolean = true,
    var iconFile: Int = R.drawable.facesdk_ic_close,
    var iconColor: Int = Color.parseColor("#323232"),
    @Transient var iconSize: Size = Size(32, 32),
): Serializable {
    // android.util.Size is not Serializable, so iconSize is written and read as its width and height.
    private fun writeObject(out: ObjectOutputStream) = out.run { defaultWriteObject(); writeInt(iconSize.width); writeInt(iconSize.height) }
    private fun readObject(input: ObjectInputStream) = input.run { defaultReadObject(); iconSize = Size(readInt(), readInt()) }
}
