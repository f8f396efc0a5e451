/*
 * Receives camera frames from an ImageReader. Whenever capturing is set, it converts one frame to
 * a Bitmap and hands it to the callback stored in FaceState. The first frame that arrives while
 * not capturing starts the timer. The activity is finished once the configured number of frames
 * has been delivered.
 */
package br.com.dalterio.facesdk

import android.graphics.Bitmap
import android.media.Image
import android.media.ImageReader

import androidx.fragment.app.FragmentActivity

import br.com.dalterio.facesdk.config.enums.FaceCameraLensDirection
import br.com.dalterio.facesdk.config.enums.FaceImageFormat

class ImageCaptureListener(private val activity: FragmentActivity) : ImageReader.OnImageAvailableListener {
    var rotationDegrees: Int = 0
    var frameCount = 0
    var capturing = false
    var started = false

    /**
     * These initializers read FaceState.config, so Face.takeFace must have set it before this
     * listener is built.
     */
    private val maxFrames = FaceState.config.continuousCapture.maxNumberFrames

    private val timer: FaceTimeoutTimer = FaceTimeoutTimer(
        this,
        FaceState.config.continuousCapture.timeToCapture,
        FaceState.config.continuousCapture.timeToCapture,
    )

    companion object {
        private fun deliverFrame(image: Bitmap) {
            FaceState.callback.receiveFrames(image)
        }
    }

    override fun onImageAvailable(reader: ImageReader?) {
        if (reader == null) return

        var img: Image? = null
        try {
            // close() is only called if there is an image available.
            img = reader.acquireNextImage()
            val image = img ?: return

            if (capturing) {
                // The flag is cleared before conversion, so each setting of it yields at most one
                // delivered frame.
                capturing = false
                val bmp = BitmapConverter.convertImageToBitmap(
                    image,
                    rotationDegrees,
                    FaceState.config.lensDirection == FaceCameraLensDirection.FRONT,
                    FaceState.config.imageFormat == FaceImageFormat.PNG,
                )

                image.close()

                if (bmp == null) return

                activity.runOnUiThread { deliverFrame(bmp) }

                // The count rises only after a delivered frame, so a failed conversion is not
                // counted, and a maxFrames of zero or less never finishes the activity here.
                frameCount++
                if (maxFrames == frameCount) activity.finish()
            } else {
                image.close()

                if (!started) {
                    started = true
                    timer.start()
                }
            }
        } catch (e: Exception) {
            if (img != null) img.close()
            return
        }
    }
}
