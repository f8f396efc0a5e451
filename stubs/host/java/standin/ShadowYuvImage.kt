// Host stand-in: Robolectric 4.18.1 has no native code behind YuvImage.compressToJpeg (it returns
// false and writes nothing). This shadow does the conversion for real: NV21 to ARGB (full-range
// BT.601), then Bitmap.compress as JPEG, which needs Robolectric's NATIVE graphics mode.
package standin

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(YuvImage::class)
class ShadowYuvImage {
    @RealObject
    private lateinit var yuvImage: YuvImage

    @Implementation
    fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        if (yuvImage.yuvFormat != ImageFormat.NV21) return false
        val width = yuvImage.width
        val height = yuvImage.height
        val data = yuvImage.yuvData
        val pixels = IntArray(rectangle.width() * rectangle.height())
        for (row in rectangle.top until rectangle.bottom) {
            for (col in rectangle.left until rectangle.right) {
                val y = data[row * width + col].toInt() and 0xff
                val chroma = width * height + row / 2 * width + col / 2 * 2
                val v = (data[chroma].toInt() and 0xff) - 128
                val u = (data[chroma + 1].toInt() and 0xff) - 128
                pixels[(row - rectangle.top) * rectangle.width() + col - rectangle.left] = Color.rgb(
                    (y + 1.402 * v).toInt().coerceIn(0, 255),
                    (y - 0.344136 * u - 0.714136 * v).toInt().coerceIn(0, 255),
                    (y + 1.772 * u).toInt().coerceIn(0, 255)
                )
            }
        }
        val bitmap = Bitmap.createBitmap(pixels, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
    }
}
