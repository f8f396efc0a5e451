package br.com.dalterio.facesdk

import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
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
    private val received = mutableListOf<Bitmap>()
    private val callback = object : FaceCallback {
        override fun receiveFrames(image: Bitmap) {
            received += image
        }
    }
    private val messages get() = FaceState.config.feedbackText.messages

    @Before
    fun cameras() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, flash = true)
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, orientation = 270)
    }

    private fun isRed(colour: Int) = Color.red(colour) > 200 && Color.green(colour) < 60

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
        assertEquals(30f, title.textSize / fragment.resources.displayMetrics.scaledDensity, 0.01f)
        assertNotNull(title.typeface)
        assertEquals(View.GONE, fragment.view<View>(R.id.tvHelpText).visibility)
        val back = fragment.view<CustomButtonView>(R.id.btnBack)
        assertEquals("Voltar", back.tvText.text.toString())
        assertEquals(View.GONE, back.tvText.visibility)
        assertEquals(View.GONE, fragment.view<View>(R.id.btnFlash).visibility)
        // The square frame's corner, in the configured frame colour
        assertEquals(Color.BLUE, pixel(fragment.view<ImageView>(R.id.ivMaskFormat).drawable, 16, 36))
        assertEquals("0", fragment.camera.id)
        assertEquals(320f / 240f, fragment.surfaceView.aspectRatio, 0.001f)
    }

    @Test
    fun feedbackFollowsTheFaceAndEnablesManualCaptureWhenCentred() {
        val config = FaceConfig(lensDirection = FaceCameraLensDirection.BACK, faceDetection = FaceDetectionOptions(autoCapture = false))
        val fragment = fragment(launch(config))
        val capture = fragment.view<CustomButtonView>(R.id.btnCapture)
        advance(2000)

        fragment.expect(frame(), messages.noFaceDetectedMessage)
        assertEquals(Color.WHITE, frameColour(fragment))
        fragment.expect(frame(face(160, 240, 128), face(480, 240, 128)), messages.multipleFacesDetectedMessage)
        fragment.expect(frame(face(320, 240, 96)), messages.detectedFaceIsTooFarMessage)
        fragment.expect(frame(face(320, 240, 400)), messages.detectedFaceIsTooCloseMessage)
        fragment.expect(frame(face(160, 240)), messages.detectedFaceIsOnTheRightMessage)
        fragment.expect(frame(face(480, 240)), messages.detectedFaceIsOnTheLeftMessage)
        fragment.expect(frame(face(320, 128)), messages.detectedFaceIsTooDownMessage)
        assertEquals(Color.parseColor("#E25353"), frameColour(fragment))
        assertEquals(View.VISIBLE, capture.visibility)
        assertFalse(capture.isEnabled)
        fragment.expect(frame(face(320, 352)), messages.detectedFaceIsTooUpMessage)
        fragment.expect(frame(face(320, 240)), messages.detectedFaceIsCenteredMessage)
        assertEquals(Color.parseColor("#16AC81"), frameColour(fragment))
        assertTrue(capture.isEnabled)
    }

    @Test
    fun centredFaceHeldForTimeToCaptureDeliversTheRotatedMirroredStill() {
        // What the camera sees: a red top-left corner on grey
        ShadowCameraSession.scene = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.GRAY)
            for (x in 0 until 64) for (y in 0 until 64) setPixel(x, y, Color.RED)
        }
        val controller = launch(FaceConfig(), callback)
        val fragment = fragment(controller)
        val progress = fragment.view<ImageView>(R.id.ivMaskFormatProgressAnimation).drawable
        advance(2000)

        fragment.expect(frame(face(320, 240, 208)), messages.detectedFaceIsCenteredMessage)
        advance(1500)
        assertTrue("level ${progress.level}", progress.level in 4000..6000)
        // Moving off centre before the end cancels the capture
        fragment.expect(frame(face(320, 100, 208)), messages.detectedFaceIsOnTheLeftMessage)
        advance(3000)
        assertEquals(0, progress.level)
        assertTrue(received.isEmpty())

        fragment.expect(frame(face(320, 240, 208)), messages.detectedFaceIsCenteredMessage)
        advance(3000)
        waitUntil { received.isNotEmpty() }
        val still = received.single()
        // Rotated by the front sensor's 270 degrees and mirrored: the corner ends bottom-right
        assertEquals(480, still.width)
        assertEquals(640, still.height)
        assertTrue(isRed(still.getPixel(470, 630)))
        assertFalse(isRed(still.getPixel(10, 10)) || isRed(still.getPixel(470, 10)) || isRed(still.getPixel(10, 630)))
        assertTrue(controller.get().isFinishing)
    }
}
