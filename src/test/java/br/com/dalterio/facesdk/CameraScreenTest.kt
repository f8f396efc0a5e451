/*
 * Runs the whole capture screen on Robolectric with two cameras: back camera 0 with a flash and
 * front camera 1 mounted at 270 degrees. Each test launches FaceCameraActivity through
 * CameraTestHost with a FaceConfig and, where needed, a FaceCallback. It feeds built frames to the
 * preview, advances the clock, and reads views, mask drawable pixels, the repeating capture
 * request or the delivered bitmaps. The feedback label is the sync point: expect blocks until it
 * shows the wanted message. Stills and continuous frames arrive in received through the callback.
 */
package br.com.dalterio.facesdk

import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.util.Size
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import br.com.dalterio.facesdk.CameraTestHost.addCamera
import br.com.dalterio.facesdk.CameraTestHost.advance
import br.com.dalterio.facesdk.CameraTestHost.face
import br.com.dalterio.facesdk.CameraTestHost.fragment
import br.com.dalterio.facesdk.CameraTestHost.frame
import br.com.dalterio.facesdk.CameraTestHost.frameColour
import br.com.dalterio.facesdk.CameraTestHost.launch
import br.com.dalterio.facesdk.CameraTestHost.pixel
import br.com.dalterio.facesdk.CameraTestHost.preview
import br.com.dalterio.facesdk.CameraTestHost.view
import br.com.dalterio.facesdk.CameraTestHost.waitUntil
import br.com.dalterio.facesdk.config.FaceConfig
import br.com.dalterio.facesdk.config.FaceContinuousCaptureOptions
import br.com.dalterio.facesdk.config.FaceDetectionOptions
import br.com.dalterio.facesdk.config.FaceFlashButtonOptions
import br.com.dalterio.facesdk.config.FaceMaskOptions
import br.com.dalterio.facesdk.config.FaceTextOptions
import br.com.dalterio.facesdk.config.enums.FaceCameraLensDirection
import br.com.dalterio.facesdk.config.enums.FaceImageFormat
import br.com.dalterio.facesdk.config.enums.FaceMaskFormat
import br.com.dalterio.facesdk.ui.view.CustomButtonView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.ShadowCameraSession

@RunWith(RobolectricTestRunner::class)
class CameraScreenTest {
    /**
     * Every bitmap the callback was handed, in delivery order.
     */
    private val received = mutableListOf<Bitmap>()
    private val callback = object : FaceCallback {
        override fun receiveFrames(image: Bitmap) {
            received += image
        }
    }
    private val messages get() = FaceState.config.feedbackText.messages

    /**
     * Runs before each test, so every launch finds both lenses.
     */
    @Before
    fun cameras() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, flash = true)
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, orientation = 270)
    }

    /**
     * Accepts any strongly red pixel rather than exactly Color.RED, since the delivered still's
     * pixels need not match the scene's exactly.
     */
    private fun isRed(colour: Int) = Color.red(colour) > 200 && Color.green(colour) < 60

    /**
     * Feeds one preview frame, then waits for the feedback label to show message. The label
     * changing, not a timer, marks the frame as judged.
     */
    private fun FaceCameraFragment.expect(image: standin.StubImage, message: String) {
        preview(this, image)
        waitUntil { view<TextView>(R.id.tvFeedbackMessage).text.toString() == message }
    }

    @Test
    fun screenIsSetUpFromTheConfig() {
        val config = FaceConfig(
            lensDirection = FaceCameraLensDirection.BACK,
            titleText = FaceTextOptions(content = "Selfie", textColor = Color.RED, textSize = 30),
            helpText = FaceTextOptions(enabled = false),
            mask = FaceMaskOptions(type = FaceMaskFormat.SQUARE, frameColor = Color.BLUE)
        )
        val fragment = fragment(launch(config))

        val title = fragment.view<TextView>(R.id.tvScreenTitle)
        assertEquals("Selfie", title.text.toString())
        assertEquals(Color.RED, title.currentTextColor)
        // textSize is in pixels; dividing by scaledDensity recovers the configured 30 sp.
        assertEquals(30f, title.textSize / fragment.resources.displayMetrics.scaledDensity, 0.01f)
        assertNotNull(title.typeface)
        assertEquals(View.GONE, fragment.view<View>(R.id.tvHelpText).visibility)
        val back = fragment.view<CustomButtonView>(R.id.btnBack)
        // The back button's default label is Voltar and hidden.
        assertEquals("Voltar", back.tvText.text.toString())
        assertEquals(View.GONE, back.tvText.visibility)
        // With the default flash options the button is hidden, even though camera 0 has a flash.
        assertEquals(View.GONE, fragment.view<View>(R.id.btnFlash).visibility)
        // The square frame's corner, in the configured frame colour
        assertEquals(Color.BLUE, pixel(fragment.view<ImageView>(R.id.ivMaskFormat).drawable, 16, 36))
        assertEquals("0", fragment.camera.id)
        // 320/240 is a 4:3 preview aspect ratio.
        assertEquals(320f / 240f, fragment.surfaceView.aspectRatio, 0.001f)
    }

    @Test
    fun feedbackFollowsTheFaceAndEnablesManualCaptureWhenCentred() {
        // With autoCapture off, a centred face enables the capture button instead of capturing.
        val config = FaceConfig(lensDirection = FaceCameraLensDirection.BACK, faceDetection = FaceDetectionOptions(autoCapture = false))
        val fragment = fragment(launch(config))
        val capture = fragment.view<CustomButtonView>(R.id.btnCapture)
        // Passes the 2000 ms start delay; frames fed before it get no feedback.
        advance(2000)

        fragment.expect(frame(), messages.noFaceDetectedMessage)
        // With no face the frame keeps its plain frameColor, white.
        assertEquals(Color.WHITE, frameColour(fragment))
        fragment.expect(frame(face(160, 240, 128), face(480, 240, 128)), messages.multipleFacesDetectedMessage)
        fragment.expect(frame(face(320, 240, 96)), messages.detectedFaceIsTooFarMessage)
        fragment.expect(frame(face(320, 240, 400)), messages.detectedFaceIsTooCloseMessage)
        // A face left of centre at x 160 is reported as on the right, matching the rules test.
        fragment.expect(frame(face(160, 240)), messages.detectedFaceIsOnTheRightMessage)
        fragment.expect(frame(face(480, 240)), messages.detectedFaceIsOnTheLeftMessage)
        fragment.expect(frame(face(320, 128)), messages.detectedFaceIsTooDownMessage)
        // An off-centre face paints the frame in frameErrorColor.
        assertEquals(Color.parseColor("#E25353"), frameColour(fragment))
        // In manual mode the button shows while a face is off centre, but stays disabled.
        assertEquals(View.VISIBLE, capture.visibility)
        assertFalse(capture.isEnabled)
        fragment.expect(frame(face(320, 352)), messages.detectedFaceIsTooUpMessage)
        fragment.expect(frame(face(320, 240)), messages.detectedFaceIsCenteredMessage)
        // A centred face switches the frame to frameEnabledColor and enables the button.
        assertEquals(Color.parseColor("#16AC81"), frameColour(fragment))
        assertTrue(capture.isEnabled)
    }

    @Test
    fun centredFaceHeldForTimeToCaptureDeliversTheRotatedMirroredStill() {
        // What the camera sees: a red top-left corner on grey
        ShadowCameraSession.scene = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply {
            // Grey everywhere except a 64x64 red square in the top-left corner.
            eraseColor(Color.GRAY)
            for (x in 0 until 64) for (y in 0 until 64) setPixel(x, y, Color.RED)
        }
        // The default config uses the front lens, camera 1 at 270 degrees.
        val controller = launch(FaceConfig(), callback)
        val fragment = fragment(controller)
        // This drawable's level runs from 0 to 10000 and tracks how long the face has stayed
        // centred.
        val progress = fragment.view<ImageView>(R.id.ivMaskFormatProgressAnimation).drawable
        advance(2000)

        fragment.expect(frame(face(320, 240, 208)), messages.detectedFaceIsCenteredMessage)
        advance(1500)
        // After 1500 ms, about halfway through the capture time, the level sits near 5000.
        assertTrue("level ${progress.level}", progress.level in 4000..6000)
        // Moving off centre before the end cancels the capture
        fragment.expect(frame(face(320, 100, 208)), messages.detectedFaceIsOnTheLeftMessage)
        advance(3000)
        // The level is back at 0 and no still was delivered.
        assertEquals(0, progress.level)
        assertTrue(received.isEmpty())

        fragment.expect(frame(face(320, 240, 208)), messages.detectedFaceIsCenteredMessage)
        advance(3000)
        // A second full centring delivers one still.
        waitUntil { received.isNotEmpty() }
        val still = received.single()
        // Rotated by the front sensor's 270 degrees and mirrored: the corner ends bottom-right
        assertEquals(480, still.width)
        assertEquals(640, still.height)
        assertTrue(isRed(still.getPixel(470, 630)))
        // None of the other three corners is red.
        assertFalse(isRed(still.getPixel(10, 10)) || isRed(still.getPixel(470, 10)) || isRed(still.getPixel(10, 630)))
        // Delivering the still finishes the activity.
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun manualCaptureShowsLoadingTakesTheStillAndFinishes() {
        // Set inside the callback, so it records whether loading was visible at the moment the
        // still arrived.
        var loadingShown = false
        val config = FaceConfig(
            lensDirection = FaceCameraLensDirection.BACK,
            imageFormat = FaceImageFormat.PNG,
            faceDetection = FaceDetectionOptions(autoCapture = false)
        )
        // Assigned right after launch. The callback only runs after capture, by which time it is
        // set.
        lateinit var loading: TextView
        val controller = launch(config, object : FaceCallback {
            override fun receiveFrames(image: Bitmap) {
                loadingShown = loading.visibility == View.VISIBLE
                received += image
            }
        })
        val fragment = fragment(controller)
        loading = fragment.view(R.id.tvLoading)
        val capture = fragment.view<CustomButtonView>(R.id.btnCapture)
        advance(2000)
        fragment.expect(frame(face(320, 240)), messages.detectedFaceIsCenteredMessage)

        capture.performClick()
        waitUntil { received.isNotEmpty() }
        assertTrue(loadingShown)
        assertEquals(FaceState.config.loadingText.content, loading.text.toString())
        // The back camera's still is 640 wide.
        assertEquals(640, received.single().width)
        assertTrue(controller.get().isFinishing)
        // Flash and lens stayed locked for the whole capture
        assertFalse(fragment.btnFlash.isEnabled || fragment.btnSwitchCamera.isEnabled)
    }

    @Test
    fun detectionStopsAfterMaxFaceDetectionTimeAndLeavesCaptureToTheButton() {
        // Detection gives up after maxFaceDetectionTime, 5000 ms here.
        val config = FaceConfig(lensDirection = FaceCameraLensDirection.BACK, faceDetection = FaceDetectionOptions(maxFaceDetectionTime = 5000))
        val fragment = fragment(launch(config))
        val capture = fragment.view<CustomButtonView>(R.id.btnCapture)
        advance(2000)
        fragment.expect(frame(face(160, 240)), messages.detectedFaceIsOnTheRightMessage)
        // With autoCapture on, the button stays hidden while detection runs.
        assertEquals(View.GONE, capture.visibility)

        advance(5000)
        // Once time runs out, detection switches itself off in the global config, drops its
        // detector and leaves capture to an enabled button.
        assertEquals(messages.faceDetectionDisabledMessage, fragment.view<TextView>(R.id.tvFeedbackMessage).text.toString())
        assertEquals(View.VISIBLE, capture.visibility)
        assertTrue(capture.isEnabled)
        assertFalse(FaceState.config.faceDetection.enabled)
        assertNull(fragment.faceDetectorHelper.faceDetector)
    }

    @Test
    fun detectionOffShowsTheFixedMessageAndTheCaptureButton() {
        // With detection off from the start, the fixed message and the button show at once, with
        // no frame or clock advance.
        val fragment = fragment(launch(FaceConfig(faceDetection = FaceDetectionOptions(enabled = false))))

        assertEquals(messages.faceDetectionDisabledMessage, fragment.view<TextView>(R.id.tvFeedbackMessage).text.toString())
        assertEquals(View.VISIBLE, fragment.view<View>(R.id.btnCapture).visibility)
    }

    @Test
    fun continuousCaptureDeliversAFrameEachTimeToCaptureUntilMaxNumberFrames() {
        // One frame every 500 ms, at most 2 frames.
        val config = FaceConfig(
            lensDirection = FaceCameraLensDirection.BACK,
            continuousCapture = FaceContinuousCaptureOptions(enabled = true, timeToCapture = 500, maxNumberFrames = 2)
        )
        val controller = launch(config, callback)
        val fragment = fragment(controller)
        // Continuous capture reads from the preview reader, which is 640x480.
        assertEquals(Size(640, 480), Size(fragment.previewReader.width, fragment.previewReader.height))

        // In each round, a frame fed 499 ms into the interval is not delivered. Once the full 500
        // ms has passed, the next frame is delivered.
        repeat(2) { delivered ->
            preview(fragment, frame())
            advance(499)
            assertEquals(delivered, received.size)
            advance(1)
            preview(fragment, frame())
            waitUntil { received.size == delivered + 1 }
        }
        // After maxNumberFrames deliveries the screen finishes.
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun flashButtonSwapsItsLookAndTheRequestsFlashMode() {
        // Both labels are enabled, so the text shows the flash state.
        val flash = FaceFlashButtonOptions(enabled = true, flashOnLabelOptions = FaceTextOptions(true, "On"), flashOffLabelOptions = FaceTextOptions(true, "Off"))
        val fragment = fragment(launch(FaceConfig(lensDirection = FaceCameraLensDirection.BACK, flashButton = flash)))
        val button = fragment.view<CustomButtonView>(R.id.btnFlash)
        assertEquals("Off", button.tvText.text.toString())
        // Flash starts off: the label reads Off and the repeating request has FLASH_MODE_OFF.
        assertEquals(CaptureRequest.FLASH_MODE_OFF, ShadowCameraSession.repeatingRequest!!.get(CaptureRequest.FLASH_MODE))

        button.performClick()
        assertEquals("On", button.tvText.text.toString())
        // The flash-on icon (a triangle pointing up) in its yellow
        assertEquals(Color.parseColor("#FFCC01"), pixel(button.ivIcon.drawable, 3, 20, 24, 24))
        // With flash on for stills, auto-exposure is set to always flash while the preview's
        // FLASH_MODE stays off.
        val still = ShadowCameraSession.repeatingRequest!!
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH, still.get(CaptureRequest.CONTROL_AE_MODE))
        assertEquals(CaptureRequest.FLASH_MODE_OFF, still.get(CaptureRequest.FLASH_MODE))

        val continuous = FaceConfig(lensDirection = FaceCameraLensDirection.BACK, flashEnabled = true, continuousCapture = FaceContinuousCaptureOptions(enabled = true))
        launch(continuous)
        // Continuous capture with flash on uses torch mode in the repeating request, which lights
        // every preview frame.
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, ShadowCameraSession.repeatingRequest!!.get(CaptureRequest.FLASH_MODE))

        // Tapped before the camera opens: the preview starts with the flash on
        launch(FaceConfig(lensDirection = FaceCameraLensDirection.BACK, flashButton = flash)) { it.view<View>(R.id.btnFlash).performClick() }
        // A tap made before the camera opened is kept and applied to the first preview request.
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH, ShadowCameraSession.repeatingRequest!!.get(CaptureRequest.CONTROL_AE_MODE))

        // The front lens has no flash: the screen lights the face instead
        assertEquals(1f, launch(FaceConfig(flashEnabled = true)).get().window.attributes.screenBrightness)
    }

    @Test
    fun switchCameraOpensTheOtherLensAndRestartsDetection() {
        // Tapped before the first camera opens: there is nothing to switch from yet
        assertEquals("0", fragment(launch(FaceConfig(lensDirection = FaceCameraLensDirection.BACK)) { it.view<View>(R.id.btnSwitchCamera).performClick() }).camera.id)

        val fragment = fragment(launch(FaceConfig(lensDirection = FaceCameraLensDirection.BACK)))
        fragment.view<View>(R.id.btnSwitchCamera).performClick()

        // The switch opens camera 1 without blocking, and the config's lensDirection follows.
        waitUntil { fragment.camera.id == "1" }
        assertEquals(FaceCameraLensDirection.FRONT, FaceState.config.lensDirection)
        // Detection restarts with its start delay, so 2000 ms pass before a frame is judged.
        advance(2000)
        fragment.expect(frame(face(320, 240, 208)), messages.detectedFaceIsCenteredMessage)
    }

    @Test
    fun backButtonClosesTheScreen() {
        // The default config uses the front lens.
        val controller = launch(FaceConfig())
        fragment(controller).view<View>(R.id.btnBack).performClick()
        assertTrue(controller.get().isFinishing)
    }
}
