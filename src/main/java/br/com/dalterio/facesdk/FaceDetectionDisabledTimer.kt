/*
 * Shuts face detection off when the countdown runs out. onFinish turns detection off in the shared
 * config, pauses the detector, posts the disabled message with FACE_DETECTION_DISABLED on the UI
 * thread, and then releases the detector.
 */
package br.com.dalterio.facesdk

import android.os.CountDownTimer

internal class FaceDetectionDisabledTimer(
    private val detector: FaceDetectionProcessor,
    millisInFuture: Long,
    countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) = Unit

    override fun onFinish() {
        FaceState.config.faceDetection.enabled = false
        // Pausing also stops a FaceCenteredTimer that finishes later from capturing.
        detector.paused = true

        val message = FaceState.config.feedbackText.messages.faceDetectionDisabledMessage

        detector.activity.run {
            runOnUiThread {
                postFeedbackMessage(detector, message)
            }
        }

        detector.release()
    }

    companion object {
        private fun postFeedbackMessage(detector: FaceDetectionProcessor, message: String) {
            detector.feedbackCallback(message, DetectionResult.FACE_DETECTION_DISABLED)
        }
    }
}
