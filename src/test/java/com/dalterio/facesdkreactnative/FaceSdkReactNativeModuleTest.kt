/*
 * Tests the React Native bridge built on the face SDK. The package must register exactly one
 * native module and no view managers. takeFace must turn a JS map into FaceState's config and
 * start FaceCameraActivity from the current host activity. A captured frame must then either
 * resolve the promise with a base64 image or, in continuous capture, go out as an event.
 * mapToFaceConfig must fall back to defaults on unknown values. Emitted events, the resolved value
 * and the rejection code are caught in fields by the HostReactContext and HostPromise callbacks.
 * Config maps come from faceConfigMap, are changed with the with helper and are turned into JS
 * maps by jsMap.
 */
package com.dalterio.facesdkreactnative

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import br.com.dalterio.facesdk.FaceState
import br.com.dalterio.facesdk.config.FaceConfig
import br.com.dalterio.facesdk.config.enums.FaceCameraLensDirection
import br.com.dalterio.facesdk.config.enums.FaceImageFormat
import br.com.dalterio.facesdk.config.enums.FaceMaskFormat
import br.com.dalterio.facesdk.config.enums.FaceResolutionPreset
import br.com.dalterio.facesdk.ui.FaceCameraActivity
import com.dalterio.facesdkreactnative.example.HostPromise
import com.dalterio.facesdkreactnative.example.HostReactContext
import com.dalterio.facesdkreactnative.example.faceConfigMap
import com.dalterio.facesdkreactnative.example.jsMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FaceSdkReactNativeModuleTest {
    private val application = RuntimeEnvironment.getApplication()
    /**
     * Each emitted event is kept as its name and data, in the order they were sent.
     */
    private val events = mutableListOf<Pair<String, Any?>>()
    private val context = HostReactContext(application) { name, data -> events += name to data }
    private var resolved: Any? = null
    private var rejected: String? = null
    /**
     * Only the rejection code is kept; the message is ignored.
     */
    private val promise = HostPromise({ resolved = it }, { code, _ -> rejected = code })

    /**
     * Each call makes a new module; single() also checks that the package creates exactly one.
     */
    private fun module() = FaceSdkReactNativePackage().createNativeModules(context).single() as FaceSdkReactNativeModule

    /**
     * Map plus a pair returns a new map with that key added or replaced; the map from
     * faceConfigMap is left unchanged.
     */
    private fun Map<String, Any>.with(key: String, value: Any): Map<String, Any> = this + (key to value)

    @Suppress("UNCHECKED_CAST")
    private fun section(name: String) = faceConfigMap()[name] as Map<String, Any>

    /**
     * A 40 by 30 frame filled with blue, so any decoded pixel, such as the centre (20, 15), must
     * be blue.
     */
    private fun frame() = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }

    private fun decode(base64: Any?) = Base64.decode(base64 as String, Base64.DEFAULT)

    @Test
    fun packageRegistersTheModule() {
        assertEquals("FaceSdkReactNative", module().name)
        assertTrue(FaceSdkReactNativePackage().createViewManagers(context).isEmpty())
    }

    @Test
    fun takeFaceOpensTheCaptureAndResolvesWithTheFrameOrSendsEvents() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Resuming the host makes it the current activity, which takeFace starts the capture
        // screen from.
        context.onHostResume(host)

        module().takeFace(jsMap(faceConfigMap().with("imageFormat", "PNG")), promise)
        assertEquals(FaceCameraActivity::class.java.name, shadowOf(host).nextStartedActivity.component?.className)
        assertEquals("EXAMPLE-KEY", FaceState.config.licenseKey)
        assertEquals("Hold still", FaceState.config.feedbackText.messages.detectedFaceIsCenteredMessage)
        // Calling the stored callback directly plays the part of the camera delivering a captured
        // frame.
        FaceState.callback.receiveFrames(frame())
        val png = decode(resolved)
        // 0x89 is the first byte of the PNG signature, so imageFormat "PNG" was applied.
        assertEquals(0x89.toByte(), png[0])
        val image = BitmapFactory.decodeByteArray(png, 0, png.size)
        assertEquals(40, image.width)
        assertEquals(Color.BLUE, image.getPixel(20, 15))

        resolved = null
        // JS numbers arrive as doubles, hence 500.0 and 3.0.
        val continuous = faceConfigMap().with("continuousCapture", mapOf("enabled" to true, "timeToCapture" to 500.0, "maxNumberFrames" to 3.0))
        module().takeFace(jsMap(continuous), promise)
        FaceState.callback.receiveFrames(frame())
        // In continuous capture the promise stays unresolved and the frame goes out as one event.
        // Its data starts with 0xFF, the first byte of a JPEG, because this map does not set
        // imageFormat to PNG.
        assertNull(resolved)
        assertEquals("face-sdk-react-native/continuousCapture", events.single().first)
        assertEquals(0xFF.toByte(), decode(events.single().second)[0])

        // A map without its mask section makes takeFace reject with this code.
        module().takeFace(jsMap(faceConfigMap() - "mask"), promise)
        assertEquals("Error when calling Face SDK React Native", rejected)
        rejected = null
        module().takeFace(jsMap(faceConfigMap()), promise)
        // The full map goes through again without a rejection.
        assertNull(rejected)
        // After onHostDestroy there is no current activity, so takeFace rejects.
        context.onHostDestroy()
        module().takeFace(jsMap(faceConfigMap()), promise)
        assertEquals("Error when calling Face SDK React Native", rejected)
    }

    @Test
    fun listenerCountFollowsAddAndRemove() {
        val module = module()
        module.addListener("face-sdk-react-native/continuousCapture")
        module.addListener("face-sdk-react-native/continuousCapture")
        module.removeListeners(1)
        // Two additions and one removal leave a count of 1; the field is private, so reflection
        // reads it.
        val count = FaceSdkReactNativeModule::class.java.getDeclaredField("listenerCount").apply { isAccessible = true }
        assertEquals(1, count.getInt(module))
    }

    @Test
    fun mapToFaceConfigFallsBackOnUnknownValues() {
        val defaults = FaceConfig()
        val known = mapToFaceConfig(application, faceConfigMap())
        assertEquals(FaceResolutionPreset.HIGH, known.resolutionPreset)
        assertEquals(FaceCameraLensDirection.FRONT, known.lensDirection)
        assertEquals(br.com.dalterio.facesdk.R.font.facesdk_opensans_bold, known.fontFamily)
        assertEquals(br.com.dalterio.facesdk.R.drawable.facesdk_ic_flash_on, known.flashButton.flashOnIconOptions.iconFile)
        assertEquals(Color.parseColor("#CC000000"), known.mask.backgroundColor)

        val odd = faceConfigMap()
            .with("resolutionPreset", "low").with("lensDirection", "BACK").with("imageFormat", "GIF")
            .with("fontFamily", "no_such_font")
            .with("mask", section("mask").with("type", "SQUARE").with("frameColor", "white-ish"))
            .with("continuousCapture", mapOf("enabled" to true, "timeToCapture" to 1500.9, "maxNumberFrames" to 4.7))
            .with("backButton", section("backButton").with("iconOptions", mapOf(
                "enabled" to true, "iconFile" to "no_such_icon", "iconColor" to "#12345", "iconSize" to mapOf("width" to 20.6, "height" to 21.2)
            )))
        val config = mapToFaceConfig(application, odd)
        // The lower-case "low" matches no preset, and the result is MAX.
        assertEquals(FaceResolutionPreset.MAX, config.resolutionPreset)
        assertEquals(FaceCameraLensDirection.BACK, config.lensDirection)
        assertEquals(FaceImageFormat.JPEG, config.imageFormat)
        assertEquals(FaceMaskFormat.SQUARE, config.mask.type)
        assertEquals(defaults.mask.frameColor, config.mask.frameColor)
        assertEquals(defaults.backButton.iconOptions.iconColor, config.backButton.iconOptions.iconColor)
        assertEquals(br.com.dalterio.facesdk.R.font.facesdk_opensans_bold, config.fontFamily)
        assertEquals(br.com.dalterio.facesdk.R.drawable.facesdk_ic_close, config.backButton.iconOptions.iconFile)
        // Doubles are truncated, not rounded: 1500.9 becomes 1500, 4.7 becomes 4 and 20.6 becomes
        // 20.
        assertEquals(1500L, config.continuousCapture.timeToCapture)
        assertEquals(4, config.continuousCapture.maxNumberFrames)
        assertEquals(20, config.backButton.iconOptions.iconSize.width)

        val jpeg = decode(bitmapToBase64(frame(), FaceImageFormat.JPEG))
        // FF D8 is the start marker of a JPEG, so bitmapToBase64 encoded the frame in the format
        // it was given.
        assertEquals(0xFF.toByte(), jpeg[0])
        assertEquals(0xD8.toByte(), jpeg[1])
    }
}
