// Stand-in for ML Kit face detection (com.google.mlkit:face-detection is not served). It finds
// "faces" in the bitmap of the InputImage it is given: each separate blob of pixels unlike the
// frame's top-left corner pixel is one face, and the blob's bounds are the face's bounding box.
package com.google.mlkit.vision.face

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import kotlin.math.abs

class FaceDetector internal constructor(val options: FaceDetectorOptions) : Closeable {
    private var closed = false

    fun process(image: InputImage): Task<List<Face>> {
        check(!closed) { "The detector is closed" }
        val bitmap = requireNotNull(image.bitmapInternal) { "The stand-in reads bitmap images only" }
        return Tasks.forResult(findBlobs(bitmap))
    }

    override fun close() {
        closed = true
    }

    private fun findBlobs(bitmap: Bitmap): List<Face> {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val background = pixels[0]
        // JPEG round trips shift colours a little, so only a clear difference counts.
        val unlike = BooleanArray(pixels.size) { colourDistance(pixels[it], background) > TOLERANCE }
        val faces = mutableListOf<Face>()
        val stack = ArrayDeque<Int>()
        for (start in pixels.indices) {
            if (!unlike[start]) continue
            unlike[start] = false
            stack.addLast(start)
            var left = width
            var top = height
            var right = 0
            var bottom = 0
            while (stack.isNotEmpty()) {
                val index = stack.removeLast()
                val x = index % width
                val y = index / width
                left = minOf(left, x)
                top = minOf(top, y)
                right = maxOf(right, x + 1)
                bottom = maxOf(bottom, y + 1)
                for (next in intArrayOf(index - 1, index + 1, index - width, index + width)) {
                    val sameRow = next / width == y
                    if (next in pixels.indices && (sameRow || next % width == x) && unlike[next]) {
                        unlike[next] = false
                        stack.addLast(next)
                    }
                }
            }
            faces += Face(Rect(left, top, right, bottom))
        }
        return faces
    }

    private fun colourDistance(a: Int, b: Int) = maxOf(
        abs(Color.red(a) - Color.red(b)),
        abs(Color.green(a) - Color.green(b)),
        abs(Color.blue(a) - Color.blue(b))
    )

    private companion object {
        const val TOLERANCE = 48
    }
}
