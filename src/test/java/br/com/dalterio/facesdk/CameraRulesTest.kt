/*
 * Checks FaceDetectionProcessor's rules directly, plus camera setup through CameraTestHost. The
 * cases are where a face must sit in a 640x480 frame to count as centred, the start delay, single
 * capture, pause and release, how a resolution preset picks a camcorder quality, and how camera
 * errors and disconnects end the screen. Frames are built by CameraTestHost.frame and fed through
 * ShadowCameraImageReader into onImageAvailable. Results come back through the processor's
 * feedback and capture lambdas, which write this class's fields. FaceState.config is global; each
 * processor() call resets it to a back-lens default.
 */
package br.com.dalterio.facesdk

import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.CamcorderProfile
import android.media.ImageReader
import android.util.Size
import androidx.fragment.app.FragmentActivity
import br.com.dalterio.facesdk.CameraTestHost.addCamera
import br.com.dalterio.facesdk.CameraTestHost.advance
import br.com.dalterio.facesdk.CameraTestHost.fragment
import br.com.dalterio.facesdk.CameraTestHost.frame
import br.com.dalterio.facesdk.CameraTestHost.launch
import br.com.dalterio.facesdk.CameraTestHost.waitUntil
import br.com.dalterio.facesdk.config.FaceConfig
import br.com.dalterio.facesdk.config.enums.FaceCameraLensDirection
import br.com.dalterio.facesdk.config.enums.FaceResolutionPreset
import com.google.android.gms.tasks.TaskExecutors
import com.google.mlkit.vision.face.FaceDetection
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ShadowCameraImageReader

@RunWith(RobolectricTestRunner::class)
class CameraRulesTest {
    /**
     * Holds the latest message and result; detect clears it first, so null means no frame was
     * judged.
     */
    private var feedback: Pair<String, DetectionResult>? = null
    /**
     * Counts capture callbacks, so a second capture from one centring would show as 2.
     */
    private var captures = 0
    /**
     * Read through FaceState on each use, so it follows whatever config the running test set.
     */
    private val messages get() = FaceState.config.feedbackText.messages

    private fun processor(): FaceDetectionProcessor {
        // Resets the global config before building, so messages and timings are the defaults
        // whatever earlier tests left.
        FaceState.config = FaceConfig(lensDirection = FaceCameraLensDirection.BACK)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The feedback lambda keeps only the latest pair, and the capture lambda only counts.
        return FaceDetectionProcessor(activity, { message, result -> feedback = message to result }, { captures++ })
    }

    /**
     * Sets up a detector, a main-thread executor that can be shut down and started = true
     * directly. Frames are then judged at once, without waiting out the start delay.
     */
    private fun FaceDetectionProcessor.resume() = apply {
        faceDetector = FaceDetection.getClient(detectorOptions)
        executor = ShutdownAwareExecutor(TaskExecutors.MAIN_THREAD)
        started = true
    }

    /** The feedback for a 640x480 frame with a face at [left, top, right, bottom]. */
    private fun FaceDetectionProcessor.detect(vararg faces: Rect): Pair<String, DetectionResult>? {
        // Cleared so that a pair left over from an earlier frame cannot pass an assertion.
        feedback = null
        // A 640x480 YUV reader with room for 3 images; the shadow hands it the built frame.
        val reader = ImageReader.newInstance(640, 480, ImageFormat.YUV_420_888, 3)
        ShadowCameraImageReader.deliver(reader, frame(*faces))
        onImageAvailable(reader)
        // The detection result arrives through the main-thread executor. Waiting until processing
        // is false makes feedback final before it is read.
        waitUntil { !processing }
        return feedback
    }

    @Test
    fun widthRangeAndCentreBoxEdgesAndTheAxisThatWins() {
        val processor = processor().resume()
        val centred = messages.detectedFaceIsCenteredMessage to DetectionResult.OK
        fun notOk(message: String) = message to DetectionResult.NOT_OK

        // Width from 35% to 50% of the 640 px frame: 224..320
        assertEquals(centred, processor.detect(Rect(208, 120, 432, 360)))
        // Width 424 - 208 = 216, below the 224 lower bound: too far.
        assertEquals(notOk(messages.detectedFaceIsTooFarMessage), processor.detect(Rect(208, 120, 424, 360)))
        assertEquals(centred, processor.detect(Rect(160, 120, 480, 360)))
        // Width 488 - 160 = 328, above 320: too close.
        assertEquals(notOk(messages.detectedFaceIsTooCloseMessage), processor.detect(Rect(160, 120, 488, 360)))
        // Centre within 40 px of the middle (320, 240)
        assertEquals(centred, processor.detect(Rect(248, 120, 472, 360)))
        // The face at 248..472 centres at 360, exactly 40 px off, and still counts as centred.
        // Here 256..480 centres at 368, 48 px right of 320, which is reported as on the left.
        assertEquals(notOk(messages.detectedFaceIsOnTheLeftMessage), processor.detect(Rect(256, 120, 480, 360)))
        assertEquals(centred, processor.detect(Rect(168, 120, 392, 360)))
        // Centre at 272, 48 px left of 320: on the right. At 168..392 the centre is 280, 40 px
        // off, and the face counts as centred.
        assertEquals(notOk(messages.detectedFaceIsOnTheRightMessage), processor.detect(Rect(160, 120, 384, 360)))
        assertEquals(centred, processor.detect(Rect(208, 160, 432, 400)))
        // Centre y 288, 48 px below 240: too up. At 160..400 the centre is 280, 40 px off, and the
        // face counts as centred.
        assertEquals(notOk(messages.detectedFaceIsTooUpMessage), processor.detect(Rect(208, 168, 432, 408)))
        // Centre y 192, 48 px above 240: too down.
        assertEquals(notOk(messages.detectedFaceIsTooDownMessage), processor.detect(Rect(208, 72, 432, 312)))
        // Off on both axes: the farther one is reported, the horizontal one on a tie
        assertEquals(notOk(messages.detectedFaceIsTooUpMessage), processor.detect(Rect(264, 184, 488, 424)))
        // The face before this one is at (376, 304): 56 px off horizontally and 64 px vertically,
        // so the vertical message wins. Here the face is at (392, 296): 72 px against 56, so the
        // horizontal message wins.
        assertEquals(notOk(messages.detectedFaceIsOnTheLeftMessage), processor.detect(Rect(280, 176, 504, 416)))
        // The face is at (376, 296): 56 px off on both axes, and the tie goes to the horizontal
        // message.
        assertEquals(notOk(messages.detectedFaceIsOnTheLeftMessage), processor.detect(Rect(264, 176, 488, 416)))
    }

    @Test
    fun framesWaitForTheStartDelayAndCentringCapturesOnce() {
        // Not resumed, so started stays false and frames are dropped until feedbackTimer ends.
        val processor = processor()
        processor.faceDetector = FaceDetection.getClient(processor.detectorOptions)
        processor.executor = ShutdownAwareExecutor(TaskExecutors.MAIN_THREAD)
        // The timer sets started after 2000 ms of advanced clock. At 1990 a centred frame still
        // gets no feedback; at 2000 started is true.
        processor.feedbackTimer.start()
        advance(1990)
        assertNull(processor.detect(Rect(208, 120, 432, 360)))
        advance(10)
        assertTrue(processor.started)

        // A centred face starts faceCenteredTimer. Advancing by timeToCapture finishes it, and the
        // capture lambda runs once.
        processor.detect(Rect(208, 120, 432, 360))
        advance(FaceState.config.faceDetection.timeToCapture)
        assertEquals(1, captures)
        // Calling onFinish again after the capture does not capture a second time.
        processor.faceCenteredTimer.onFinish()
        assertEquals(1, captures)
        // While paused a pending capture is dropped
        processor.shouldCapture = true
        // With paused set, onFinish drops the pending capture and also clears shouldCapture, so it
        // cannot fire after the pause ends.
        processor.paused = true
        processor.faceCenteredTimer.onFinish()
        assertEquals(1, captures)
        assertFalse(processor.shouldCapture)

        // A released detector drops frames and its pending callbacks
        processor.paused = false
        // release sets the executor's shutdown flag. A frame fed afterwards reaches no callback
        // and leaves feedback null.
        processor.release()
        assertNull(processor.detect(Rect(208, 120, 432, 360)))
    }

    @Test
    fun resolutionPresetPicksItsCamcorderQualityOrTheNextLowerOne() {
        // Camera 0 has only QUALITY_LOW, 480P, 720P and QUALITY_HIGH.
        addCamera(
            "0", CameraCharacteristics.LENS_FACING_BACK,
            qualities = mapOf(
                CamcorderProfile.QUALITY_LOW to Size(176, 144),
                CamcorderProfile.QUALITY_480P to Size(640, 480),
                CamcorderProfile.QUALITY_720P to Size(1280, 720),
                CamcorderProfile.QUALITY_HIGH to Size(1600, 900)
            )
        )
        // Presets are taken in ordinal order. The first wants QVGA, which is absent with nothing
        // lower, so it falls to QUALITY_LOW at 176x144. The second gets 480P and the third 720P.
        // The fourth and fifth want 1080P and 2160P, both absent, so each steps down to 720P. The
        // last maps to QUALITY_HIGH at 1600x900.
        val sizes = FaceResolutionPreset.values().map { ResolutionUtils.getPreviewSize(0, it) }
        assertEquals(
            listOf(Size(176, 144), Size(640, 480), Size(1280, 720), Size(1280, 720), Size(1280, 720), Size(1600, 900)),
            sizes
        )

        // The HIGH preset sizes the capture image reader at 720P, 1280x720.
        val fragment = fragment(launch(FaceConfig(lensDirection = FaceCameraLensDirection.BACK, resolutionPreset = FaceResolutionPreset.HIGH)))
        assertEquals(Size(1280, 720), Size(fragment.imageReader.width, fragment.imageReader.height))
    }

    @Test
    fun cameraErrorsFailTheSetupAndADisconnectClosesTheScreen() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK)
        val controller = launch(FaceConfig(lensDirection = FaceCameraLensDirection.BACK))
        val fragment = fragment(controller)

        val error = runCatching {
            runBlocking {
                suspendCancellableCoroutine<CameraDevice> {
                    // Calls onError directly with ERROR_CAMERA_IN_USE, code 1. The continuation
                    // ends with an exception, which runBlocking rethrows and runCatching catches.
                    CameraOpenCallback(it, "0", fragment).onError(fragment.camera, CameraDevice.StateCallback.ERROR_CAMERA_IN_USE)
                }
            }
        }.exceptionOrNull()
        // The message has the form Camera <id> error: (<code>) <text>.
        assertEquals("Camera 0 error: (1) Camera in use", error?.message)

        // A disconnect reported through the camera manager's shadow ends with the activity
        // finishing; waitUntil polls for that.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)).triggerDisconnect()
        waitUntil { controller.get().isFinishing }
    }
}
