/*
 * Checks that XML attributes reach the SDK's custom views. It inflates the camera fragment layout
 * and builds a MaskFormatView from a hand-made attribute set, both under the SDK theme. Each
 * colour is checked by drawing a view's drawable into a bitmap with CameraTestHost.pixel and
 * reading one pixel, so the tests see what is drawn, not just which property was set. The cases
 * are CustomButtonView's text, colours, padding and enabled state, and MaskFormatView's shape
 * choice and its fallback for an unparsable colour.
 */
package br.com.dalterio.facesdk.ui.view

import android.graphics.Color
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.ImageView
import br.com.dalterio.facesdk.CameraTestHost.pixel
import br.com.dalterio.facesdk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CustomViewsTest {
    /**
     * The SDK theme is applied so the inflated views can resolve their styled attributes.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.FaceSDKTheme)

    @Test
    fun layoutAttributesReachTheButtonsAndTheMask() {
        val root = LayoutInflater.from(context).inflate(R.layout.fragment_face_camera, null)

        val capture = root.findViewById<CustomButtonView>(R.id.btnCapture)
        assertEquals("Capturar", capture.tvText.text.toString())
        assertEquals(Color.parseColor("#323232"), capture.tvText.currentTextColor)
        // Padding is given in dp: 10 times the screen density, truncated to an int, so 10 pixels
        // at density 1.0.
        assertEquals((10 * context.resources.displayMetrics.density).toInt(), capture.paddingLeft)
        // buttonEnabled="false": the white background at 40% of its alpha
        assertFalse(capture.isEnabled)
        assertFalse(capture.tvText.isEnabled)
        // The background is drawn at 56 by 56 and read at its centre (28, 28); 40% of a full alpha
        // of 255 is 102.
        assertEquals(102, Color.alpha(pixel(capture.background, 28, 28, 56, 56)))
        assertEquals(Color.parseColor("#323232"), pixel(capture.ivIcon.drawable, 12, 12, 24, 24))
        capture.setEnableButton(true)
        // Enabling the button restores full opacity, so the centre pixel is opaque white.
        assertEquals(Color.WHITE, pixel(capture.background, 28, 28, 56, 56))
        assertTrue(capture.ivIcon.isEnabled)

        val back = root.findViewById<CustomButtonView>(R.id.btnBack)
        // The back button's background is fully transparent at its centre.
        assertEquals(0, Color.alpha(pixel(back.background, 28, 28, 56, 56)))
        assertEquals(Color.WHITE, pixel(back.ivIcon.drawable, 12, 12, 24, 24))

        val mask = root.findViewById<MaskFormatView>(R.id.maskFormatView)
        // The face frame's top edge and the dimmed corner
        assertEquals(Color.WHITE, pixel(mask.findViewById<ImageView>(R.id.ivMaskFormat).drawable, 60, 21))
        // The dim colour is black with alpha CC, 204 of 255.
        assertEquals(Color.parseColor("#CC000000"), pixel(mask.findViewById<ImageView>(R.id.ivBackgroundColor).drawable, 2, 2))
    }

    @Test
    fun maskFormatEnumPicksTheShapeAndColoursFallBackWhenUnparsable() {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.maskFormat, "Square")
            .addAttribute(R.attr.frameColor, "#0000FF")
            .addAttribute(R.attr.maskBgColor, "not a colour")
            .build()
        val mask = MaskFormatView(context, attrs)
        val frame = mask.findViewById<ImageView>(R.id.ivMaskFormat).drawable
        // The square frame's corner, which the face and ellipse frames leave empty
        assertEquals(Color.BLUE, pixel(frame, 16, 36))
        // At (60, 80), the centre of the default 120 by 160 drawing, the frame is transparent:
        // only its outline is drawn.
        assertEquals(0, Color.alpha(pixel(frame, 60, 80)))
        // The unparsable maskBgColor falls back to the same dim colour the layout test sees.
        assertEquals(Color.parseColor("#CC000000"), pixel(mask.findViewById<ImageView>(R.id.ivBackgroundColor).drawable, 2, 2))
    }
}
