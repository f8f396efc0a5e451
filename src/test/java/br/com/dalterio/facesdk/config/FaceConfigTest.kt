/*
 * Checks FaceConfig's copyWith and its Java serialization. copyWith must return a new config that
 * takes only the named arguments and shares every other option object with the source by
 * reference, while the source stays unchanged. A config with custom Size values is written out
 * with ObjectOutputStream, read back, and must keep those sizes, the untouched default sizes and
 * the default title text. Robolectric runs the tests because Size is an Android class.
 */
package br.com.dalterio.facesdk.config

import android.util.Size
import br.com.dalterio.facesdk.config.enums.FaceCameraLensDirection
import br.com.dalterio.facesdk.config.enums.FaceImageFormat
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FaceConfigTest {
    @Test
    fun copyWithReplacesTheGivenValuesAndKeepsTheRest() {
        val base = FaceConfig(licenseKey = "key", imageFormat = FaceImageFormat.PNG)
        val loading = FaceTextOptions(content = "Wait")
        val capture = FaceButtonOptions(buttonPadding = 4)

        val copy = base.copyWith(lensDirection = FaceCameraLensDirection.BACK, loadingText = loading, captureButton = capture)

        assertNotSame(base, copy)
        assertEquals(FaceCameraLensDirection.BACK, copy.lensDirection)
        assertSame(loading, copy.loadingText)
        assertSame(capture, copy.captureButton)
        assertEquals("key", copy.licenseKey)
        assertEquals(FaceImageFormat.PNG, copy.imageFormat)
        // assertSame shows the options that were left out are the same objects as in the base,
        // shared rather than copied.
        assertSame(base.titleText, copy.titleText)
        assertSame(base.helpText, copy.helpText)
        assertSame(base.backButton, copy.backButton)
        assertSame(base.switchCameraButton, copy.switchCameraButton)
        // The base still has its default FRONT lens, so copyWith leaves its receiver as it was.
        assertEquals(FaceCameraLensDirection.FRONT, base.lensDirection)
    }

    @Test
    fun aConfigSurvivesSerializationWithItsSizesAndTexts() {
        val config = FaceConfig(captureButton = FaceButtonOptions(buttonSize = Size(70, 40), iconOptions = FaceIconOptions(iconSize = Size(20, 10))))
        // also returns the byte stream itself once writeObject has written into it, so toByteArray
        // reads the serialized config.
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).writeObject(config) }.toByteArray()

        val copy = ObjectInputStream(ByteArrayInputStream(bytes)).readObject() as FaceConfig

        assertEquals(Size(70, 40), copy.captureButton.buttonSize)
        assertEquals(Size(20, 10), copy.captureButton.iconOptions.iconSize)
        // flashButton was never set, so its default 56 by 56 size shows that defaults come through
        // the round trip too.
        assertEquals(Size(56, 56), copy.flashButton.buttonSize)
        assertEquals("Capturando Face", copy.titleText.content)
    }
}
