/*
 * Takes camera frames from an ImageReader, runs ML Kit face detection on one frame at a time, and
 * turns each result into a feedback message and an auto-capture signal. Each frame becomes a
 * rotated bitmap, mirrored for the front lens, and goes to the detector. The result callback runs
 * on the executor: it checks face count, size and position, then posts feedback to the UI thread.
 * The processing flag keeps one frame in flight, and frames are dropped until started is true and
 * an executor and detector are set.
 */
package br.com.dalterio.facesdk

import android.graphics.Bitmap
import android.media.Image
import android.media.ImageReader
import android.util.Log
import androidx.fragment.app.FragmentActivity
import br.com.dalterio.facesdk.FaceCameraFragment.FeedbackMessageReference
import br.com.dalterio.facesdk.FaceCameraFragment.ShouldCaptureReference
import br.com.dalterio.facesdk.config.enums.FaceCameraLensDirection
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import kotlin.math.abs

internal class FaceDetectionProcessor(
    val activity: FragmentActivity,
    val feedbackCallback: FeedbackMessageReference,
    val captureCallback: ShouldCaptureReference
) : ImageReader.OnImageAvailableListener {

    /**
     * Started when the face becomes centered with auto-capture on, and cancelled by
     * stopAutoCapture or release; both constructor arguments are timeToCapture.
     */
    val faceCenteredTimer: FaceCenteredTimer
    /**
     * True from acquiring a frame until its detection completes; frames arriving in between are
     * closed unprocessed.
     */
    var processing = false
    var rotationDegrees = 0

    val detectorOptions = FaceDetectorOptions.Builder()
        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
        .build()
    var faceDetector: FaceDetector? = null
    var executor: ShutdownAwareExecutor? = null
    var started = false
    /**
     * Set on the first frame holding any face, so faceDetectionDisabledTimer starts once; only
     * release resets it.
     */
    var faceTimerStarted = false
    val feedbackTimer: DelayTimer = DelayTimer(this)
    val faceDetectionDisabledTimer: FaceDetectionDisabledTimer
    var paused = false
    /**
     * Raised on every centered frame while auto-capture is on, and cleared by stopAutoCapture when
     * not paused.
     */
    var shouldCapture = false
    var autoCaptureStarted = false

    init {
        // InputImage needs MlKitContext; an app's merged manifest starts it, and this covers a
        // host whose manifest lacks ML Kit's provider.
        MlKitContext.initializeIfNeeded(activity)
        // A non-positive configured time falls back to 1, so the timer never gets zero or a
        // negative value.
        val maxFaceDetectionTime = if (FaceState.config.faceDetection.maxFaceDetectionTime > 0) FaceState.config.faceDetection.maxFaceDetectionTime else 1L
        faceDetectionDisabledTimer = FaceDetectionDisabledTimer(this, maxFaceDetectionTime, maxFaceDetectionTime)
        val timeToCapture = FaceState.config.faceDetection.timeToCapture.toLong()
        faceCenteredTimer = FaceCenteredTimer(this, timeToCapture, timeToCapture)
    }

    /**
     * Cancels the three timers, resets the capture and timer flags and drops the executor and
     * detector, so later frames are discarded until both are set and started again.
     */
    fun release() {
        faceCenteredTimer.cancel()
        shouldCapture = false
        autoCaptureStarted = false
        faceDetectionDisabledTimer.cancel()
        faceTimerStarted = false
        paused = false
        feedbackTimer.cancel()
        started = false
        executor?.shutdown?.set(true)
        faceDetector?.close()
        executor = null
        faceDetector = null
    }

    override fun onImageAvailable(reader: ImageReader?) {
        var image: Image? = null

        try {
            image = reader?.acquireNextImage()

            if (image == null) {
                return
            }

            // Each early exit closes the image at once, so the reader gets its buffer back.
            if (!FaceState.config.faceDetection.enabled || paused || !started || processing || executor == null || faceDetector == null) {
                image.close()
                return
            }

            // Every exit below clears this again: a null bitmap, task completion, or the catch
            // block.
            processing = true

            val config = FaceState.config
            // The bitmap is already rotated and mirrored, so the detector gets rotation 0 below
            // and face coordinates are in bitmap pixels.
            val bitmap = BitmapConverter.convertImageToBitmap(
                image = image,
                rotation = rotationDegrees,
                mirrorImage = config.lensDirection == FaceCameraLensDirection.FRONT,
                pngCompression = false
            )

            // Closed right after conversion, because only the bitmap is used from here on.
            image.close()
            if (bitmap == null) {
                processing = false
                return
            }

            val inputImage = InputImage.fromBitmap(bitmap, 0)
            val result = faceDetector!!.process(inputImage)

            // Checks run in order: no face, multiple faces, width, then position. The first
            // failure sends its message and stops auto-capture.
            class DetectionResultCallback(private val bitmap: Bitmap) : (List<Face>) -> Unit {
                override fun invoke(faces: List<Face>) {
                    if (faces.isEmpty()) {
                        val noFaceDetectedMessage = FaceState.config.feedbackText.messages.noFaceDetectedMessage
                        activity.runOnUiThread { notifyNoFaceDetected(noFaceDetectedMessage) }
                        stopAutoCapture()
                        return
                    }

                    if (!faceTimerStarted) {
                        faceTimerStarted = true
                        // Starts the first time any face appears, even one that then fails the
                        // checks.
                        faceDetectionDisabledTimer.start()
                    }

                    if (!FaceState.config.faceDetection.multipleFacesEnabled && faces.size > 1) {
                        val multipleFacesDetectedMessage = FaceState.config.feedbackText.messages.multipleFacesDetectedMessage
                        activity.runOnUiThread { notifyMultipleFaces(multipleFacesDetectedMessage) }
                        stopAutoCapture()
                        return
                    }

                    // When multiple faces are allowed, only the first face in the list is judged.
                    val face = faces[0]
                    val width = bitmap.width
                    val height = bitmap.height

                    val boundingBox = face.boundingBox
                    val detectedFaceWidth = boundingBox.width()

                    val detectedFacePositionX = boundingBox.centerX()
                    val detectedFacePositionY = boundingBox.centerY()

                    // Face width must lie within 35% to 50% of the bitmap width; for a
                    // 480-pixel-wide bitmap that is 168..240.
                    val rangeWidth = IntRange((width * 0.35).toInt(), (width * 0.5).toInt())
                    val middlePointX = width / 2
                    val middlePointY = height / 2

                    // Pixel tolerance on each axis; a 480x640 bitmap gives the windows 200..280
                    // horizontally and 280..360 vertically.
                    val delta = 40
                    val rangeX = (middlePointX - delta)..(middlePointX + delta)
                    val rangeY = (middlePointY - delta)..(middlePointY + delta)

                    val validWidth = (detectedFaceWidth in rangeWidth)
                    val validX = (detectedFacePositionX in rangeX)
                    val validY = (detectedFacePositionY in rangeY)

                    val status = StatusHolder()

                    when (validWidth) {
                        false -> {
                            val detectedFaceIsTooClose = FaceState.config.feedbackText.messages.detectedFaceIsTooCloseMessage
                            val detectedFaceIsTooFarMessage = FaceState.config.feedbackText.messages.detectedFaceIsTooFarMessage
                            // A failing width at or below the upper bound is under the lower
                            // bound: 100 gives too-far, and 300 gives too-close.
                            status.message = when (detectedFaceWidth <= rangeWidth.last) {
                                true -> detectedFaceIsTooFarMessage
                                false -> detectedFaceIsTooClose
                            }
                        }

                        true -> {
                            // For a center inside the window this is zero or negative, but it is
                            // then never compared, because that axis is valid.
                            val distanceX = when {
                                detectedFacePositionX > rangeX.last -> detectedFacePositionX - rangeX.last
                                else -> rangeX.first - detectedFacePositionX
                            }

                            val distanceY = when {
                                detectedFacePositionY > rangeY.last -> detectedFacePositionY - rangeY.last
                                else -> rangeY.first - detectedFacePositionY
                            }

                            // When both axes are off, the axis with the larger distance is reported
                            when {
                                // Example: center x 150 is 50 outside 200..280 and center y 400 is
                                // 40 outside 280..360, so 50 >= 40 reports the horizontal message.
                                !validX && (validY || abs(distanceX) >= abs(distanceY)) -> {
                                    val detectedFaceIsTooLeft = FaceState.config.feedbackText.messages.detectedFaceIsOnTheLeftMessage
                                    val detectedFaceIsTooRight = FaceState.config.feedbackText.messages.detectedFaceIsOnTheRightMessage
                                    // An invalid center at or below last lies below first, at
                                    // smaller x, and gets the on-the-right message.
                                    status.message = when (detectedFacePositionX <= rangeX.last) {
                                        true -> detectedFaceIsTooRight
                                        false -> detectedFaceIsTooLeft
                                    }
                                }

                                !validY -> {
                                    val detectedFaceIsTooUp = FaceState.config.feedbackText.messages.detectedFaceIsTooUpMessage
                                    val detectedFaceIsTooDown = FaceState.config.feedbackText.messages.detectedFaceIsTooDownMessage
                                    status.message = when (detectedFacePositionY <= rangeY.last) {
                                        true -> detectedFaceIsTooDown
                                        false -> detectedFaceIsTooUp
                                    }
                                }

                                else -> {
                                    val detectedFaceIsCentered = FaceState.config.feedbackText.messages.detectedFaceIsCenteredMessage
                                    // Only this branch sets enabled, so any failed check leaves
                                    // the status not centered.
                                    status.enabled = true
                                    status.message = detectedFaceIsCentered
                                }
                            }
                        }
                    }

                    // Feedback runs on the UI thread, while the capture state is changed here on
                    // the executor thread.
                    if (!status.enabled) {
                        activity.runOnUiThread { notifyNotCentered(status) }
                        stopAutoCapture()
                        return
                    }
                    activity.runOnUiThread { notifyCentered(status) }

                    if (FaceState.config.faceDetection.autoCapture) {
                        shouldCapture = true

                        // The timer starts only on the first centered frame since the last
                        // stopAutoCapture or release.
                        if (!autoCaptureStarted) {
                            autoCaptureStarted = true
                            faceCenteredTimer.start()
                        }
                    }
                }

                private fun notifyNoFaceDetected(message: String) {
                    feedbackCallback.invoke(message, DetectionResult.NO_FACE_DETECTED)
                }

                private fun notifyNotCentered(status: StatusHolder) {
                    feedbackCallback.invoke(status.message, DetectionResult.NOT_OK)
                }

                private fun notifyMultipleFaces(message: String) {
                    feedbackCallback.invoke(message, DetectionResult.NOT_OK)
                }

                private fun notifyCentered(status: StatusHolder) {
                    feedbackCallback.invoke(status.message, DetectionResult.OK)
                }
            }

            // All listeners run on the executor; completion recycles the bitmap and clears
            // processing after success or failure, which lets the next frame in.
            result
                .addOnSuccessListener(executor!!, DetectionResultCallback(bitmap))
                .addOnFailureListener(executor!!) { e: Exception -> Log.e(TAG, "Face detection error", e) }
                .addOnCompleteListener(executor!!) {
                    bitmap.recycle()
                    processing = false
                }
        } catch (e: Exception) {
            // Any failure before the listeners are registered drops the frame, clears the flag and
            // stops auto-capture.
            image?.close()
            processing = false
            stopAutoCapture()
        }
    }

    /**
     * Does nothing while paused, so a pause leaves a running capture timer and shouldCapture
     * intact.
     */
    fun stopAutoCapture() {
        if (!paused) {
            faceCenteredTimer.cancel()
            shouldCapture = false
            autoCaptureStarted = false
        }
    }

    companion object {
        const val TAG = "FaceSDK/FaceDetectionProcessor"
    }
}
