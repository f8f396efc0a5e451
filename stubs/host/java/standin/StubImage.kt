// Device stand-in (Robolectric has no camera that fills an ImageReader): an android.media.Image
// over byte buffers, as the camera hands them out, for preview frames and still captures.
package standin

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Builds an Image whose format, size, timestamp and byte planes are all fixed by the caller, made
 * by jpeg() or yuv().
 */
class StubImage(
    private val format: Int,
    private val width: Int,
    private val height: Int,
    private val timestamp: Long,
    private val planes: Array<Plane>
) : Image() {
    @Volatile
    var closed = false
        private set

    override fun getFormat() = format
    override fun getWidth() = width
    override fun getHeight() = height
    override fun getTimestamp() = timestamp
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = planes

    /**
     * Only sets the closed flag, so the planes stay readable afterwards, unlike an ImageReader's
     * own images, whose close() frees the buffers and makes later getPlanes() throw
     * IllegalStateException.
     */
    override fun close() {
        closed = true
    }

    class StubPlane(private val buffer: ByteBuffer, private val rowStride: Int, private val pixelStride: Int) : Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
        override fun getBuffer(): ByteBuffer = buffer
    }

    companion object {
        /** A JPEG still of [scene] at the given size, as a camera's JPEG reader receives it. */
        fun jpeg(scene: Bitmap, width: Int, height: Int, timestamp: Long): StubImage {
            val out = ByteArrayOutputStream()
            Bitmap.createScaledBitmap(scene, width, height, true).compress(Bitmap.CompressFormat.JPEG, 95, out)
            val plane = StubPlane(ByteBuffer.wrap(out.toByteArray()), 0, 0)
            return StubImage(ImageFormat.JPEG, width, height, timestamp, arrayOf(plane))
        }

        /** A YUV_420_888 frame of [picture] (full-range BT.601), with separate U and V planes. */
        fun yuv(picture: Bitmap, timestamp: Long): StubImage {
            val width = picture.width
            val height = picture.height
            val y = ByteArray(width * height)
            val u = ByteArray(width * height / 4)
            val v = ByteArray(width * height / 4)
            for (row in 0 until height) {
                for (col in 0 until width) {
                    val argb = picture.getPixel(col, row)
                    val r = argb shr 16 and 0xff
                    val g = argb shr 8 and 0xff
                    val b = argb and 0xff
                    y[row * width + col] = clamp(0.299 * r + 0.587 * g + 0.114 * b)
                    if (row % 2 == 0 && col % 2 == 0) {
                        val index = row / 2 * (width / 2) + col / 2
                        u[index] = clamp(128 - 0.168736 * r - 0.331264 * g + 0.5 * b)
                        v[index] = clamp(128 + 0.5 * r - 0.418688 * g - 0.081312 * b)
                    }
                }
            }
            val planes = arrayOf<Plane>(
                StubPlane(ByteBuffer.wrap(y), width, 1),
                StubPlane(ByteBuffer.wrap(u), width / 2, 1),
                StubPlane(ByteBuffer.wrap(v), width / 2, 1)
            )
            return StubImage(ImageFormat.YUV_420_888, width, height, timestamp, planes)
        }

        private fun clamp(value: Double) = value.toInt().coerceIn(0, 255).toByte()
    }
}
