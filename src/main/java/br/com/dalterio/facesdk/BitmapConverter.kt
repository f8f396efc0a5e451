/*
 * Turns a camera Image into a Bitmap by packing its three YUV planes into one NV21 byte array,
 * compressing that to JPEG through YuvImage and decoding it. The result is then rotated and, if
 * asked, mirrored. convertImageToBitmap chooses between a bulk chroma copy and copyPlane, which
 * copies strided plane data one pixel at a time.
 */
package br.com.dalterio.facesdk

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.util.Log

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

object BitmapConverter {

    fun convertImageToBitmap(
        image: Image,
        rotation: Int,
        mirrorImage: Boolean,
        pngCompression: Boolean
    ): Bitmap? {
        if (image.format != ImageFormat.YUV_420_888) {
            Log.e("FaceSDK/BitmapUtils", "Unsupported image format: ${image.format}")
        }
        val width = image.width
        val height = image.height

        // Extract image data from callback object
        val imagePlanes = image.planes
        // NV21 holds the full Y plane followed by interleaved V and U at quarter resolution each;
        // for 640x480 that is 307200 luma bytes plus 153600 chroma bytes.
        val yuvBytes = ByteArray(width * height / 4 * 2 + width * height)
        val chromaSize = width * height * 2 / 4

        val planeU = imagePlanes[1].buffer
        val planeV = imagePlanes[2].buffer

        val vOrigPosition = planeV.position()
        val uOrigLimit = planeU.limit()

        // Moving V one byte forward and trimming U by one byte lines both windows up on the same
        // bytes when the chroma is already interleaved V,U data. Equal contents plus the expected
        // length select the bulk copy.
        planeV.position(vOrigPosition + 1)
        planeU.limit(uOrigLimit - 1)
        val bufferIsAliased = planeV.remaining() == chromaSize - 2 && planeV.compareTo(planeU) == 0

        // Position and limit are restored so the copies below read each plane from its original
        // window.
        planeV.position(vOrigPosition)
        planeU.limit(uOrigLimit)

        if (bufferIsAliased) {
            imagePlanes[0].buffer[yuvBytes, 0, width * height]

            val bufferU = imagePlanes[1].buffer
            // The first V byte goes at the start of the chroma area, and the U buffer, already in
            // U,V,U,V order, fills the rest.
            imagePlanes[2].buffer[yuvBytes, width * height, 1]
            bufferU[yuvBytes, width * height + 1, chromaSize - 1]
        } else {
            // reassemble the planes
            copyPlane(imagePlanes[0], width, height, yuvBytes, 0, 1)
            // Chroma is written to every second byte, V from width*height and U one byte after,
            // which gives the NV21 V,U order.
            copyPlane(imagePlanes[1], width, height, yuvBytes, width * height + 1, 2)
            copyPlane(imagePlanes[2], width, height, yuvBytes, width * height, 2)
        }

        // packing buffer
        val buffer = ByteBuffer.wrap(yuvBytes)
        buffer.rewind()

        // Copy the packed NV21 bytes out of the buffer
        val data = ByteArray(buffer.limit())
        buffer[data, 0, data.size]

        var rotatedBitmap: Bitmap? = null
        try {
            val yuvImage = YuvImage(data, ImageFormat.NV21, width, height, null)
            val out = ByteArrayOutputStream()
            yuvImage.compressToJpeg(Rect(0, 0, width, height), 80, out)
            val imageBytes = out.toByteArray()
            var bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

            if (pngCompression) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
                val imageBytes1 = out.toByteArray()
                bmp = BitmapFactory.decodeByteArray(imageBytes1, 0, imageBytes1.size)
            }

            out.close()

            val matrix = Matrix()
            matrix.postRotate(rotation.toFloat())

            val scaleX = if (mirrorImage) -1.0f else 1.0f
            val scaleY = 1.0f
            matrix.postScale(scaleX, scaleY)

            // Rotation is applied before the horizontal flip, and the source is recycled only when
            // createBitmap returned a new bitmap.
            rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)
            if (rotatedBitmap != bmp) {
                bmp.recycle()
            }
        } catch (e: Exception) {
            Log.e("FaceSDK/BitmapUtils", "Unable to write YUV_420_888 image to Bitmap", e)
            return null
        }

        return rotatedBitmap
    }

    fun copyPlane(plane: Image.Plane, width: Int, height: Int, out: ByteArray, offset: Int, pixelStride: Int) {
        val buffer = plane.buffer
        buffer.rewind()

        // Compute the size of the current plane.
        // We assume that it has the aspect ratio as the original image.
        val numRow: Int = (buffer.limit() + plane.rowStride - 1) / plane.rowStride
        if (numRow == 0) {
            return
        }
        val scaleFactor: Int = height / numRow
        val numCol: Int = width / scaleFactor

        // Extract the data in the output buffer
        var outputPos = offset
        var rowStart = 0
        for (row in 0 until numRow) {
            var inputPos = rowStart
            for (col in 0 until numCol) {
                out[outputPos] = buffer[inputPos]
                outputPos += pixelStride
                inputPos += plane.pixelStride
            }
            rowStart += plane.rowStride
        }
    }
}
