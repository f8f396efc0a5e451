/*
 * Fires the automatic capture once a face has stayed centered for the whole countdown. Ticks do
 * nothing; onFinish posts the centered feedback as OK on the UI thread, then calls the detector's
 * capture callback.
 */
package br.com.dalterio.facesdk

import android.os.CountDownTimer

internal class FaceCenteredTimer(
    private val detector: FaceDetectionProcessor,
    millisInFuture: Long,
    countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onFinish() {
        if (detector.shouldCapture) {
            // Clearing the flag first means each armed countdown gives at most one capture. If the
            // detector is paused, the flag is used up without capturing.
            detector.shouldCapture = false

            if (!detector.paused) {
                val message = FaceState.config.feedbackText.messages.detectedFaceIsCenteredMessage

                detector.activity.run {
                    runOnUiThread {
                        postFeedbackMessage(detector, message)
                    }
                }

                detector.captureCallback()
            }
        }
    }

    override fun onTick(millisUntilFinished: Long) = Unit

    companion object {
        private fun postFeedbackMessage(detector: FaceDetectionProcessor, message: String) {
            detector.feedbackCallback(message, DetectionResult.OK)
        }
    }
}
