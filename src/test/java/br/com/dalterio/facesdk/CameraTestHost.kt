package br.com.dalterio.facesdk

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.CamcorderProfile
import android.os.Bundle
import android.os.Looper
import android.util.Size
import android.view.View
import android.widget.ImageView
import java.time.Duration
import androidx.appcompat.app.AppCompatActivity
import br.com.dalterio.facesdk.config.FaceConfig
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamcorderProfile
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.StreamConfigurationMapBuilder
import standin.ShadowCameraImageReader
import standin.ShadowCameraSession
import standin.StubImage

/** Hosts the camera fragment as FaceCameraActivity does once the licence check has passed. */
class CameraHostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.FaceSDKTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face_camera)
        supportFragmentManager.beginTransaction().replace(R.id.flCameraActivity, FaceCameraFragment()).commitNow()
    }
}

internal object CameraTestHost {
    val BACKGROUND = Color.rgb(100, 100, 100)
    val FACE = Color.rgb(200, 200, 200)

    /** Adds a camera device with the characteristics the SDK reads, and its camcorder profiles. */
    fun addCamera(id: String, facing: Int, orientation: Int = 0, flash: Boolean = false, qualities: Map<Int, Size> = mapOf(CamcorderProfile.QUALITY_480P to Size(640, 480))) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, facing)
            set(CameraCharacteristics.SENSOR_ORIENTATION, orientation)
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
            set(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(Size(1920, 1080)).addOutputSize(Size(640, 480)).addOutputSize(Size(320, 240)).build()
            )
        }
        val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
        shadowOf(manager).addCamera(id, characteristics)
        qualities.forEach { (quality, size) ->
            ShadowCamcorderProfile.addProfile(
                id.toInt(), quality,
                ShadowCamcorderProfile.createProfile(0, quality, 0, 0, 0, 30, size.width, size.height, 0, 0, 0, 0)
            )
        }
    }

    /**
     * Sets FaceState as Face.takeFace does, starts the screen, runs [beforeCamera], creates the
     * preview surface as the system would, and waits until the camera streams.
     */
    fun launch(config: FaceConfig, callback: FaceCallback = object : FaceCallback {
        override fun receiveFrames(image: Bitmap) = Unit
    }, beforeCamera: (FaceCameraFragment) -> Unit = {}): ActivityController<CameraHostActivity> {
        FaceState.config = config.copyWith()
        FaceState.callback = callback
        ShadowCameraSession.repeatingRequest = null
        ShadowChoreographer.setPaused(false)
        val controller = Robolectric.buildActivity(CameraHostActivity::class.java).setup()
        val surfaceView = fragment(controller).surfaceView
        waitUntil { surfaceView.display != null }
        beforeCamera(fragment(controller))
        val holder = shadowOf(surfaceView).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        waitUntil { ShadowCameraSession.repeatingRequest != null }
        // From here animation frames run as advance() moves the clock, not by moving it themselves.
        ShadowChoreographer.setPaused(true)
        return controller
    }

    inline fun <reified T : View> FaceCameraFragment.view(id: Int): T = requireView().findViewById(id)

    /** The colour a drawable shows at ([x], [y]) when drawn [width] by [height]. */
    fun pixel(drawable: Drawable, x: Int, y: Int, width: Int = 120, height: Int = 160): Int {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(Canvas(bitmap))
        return bitmap.getPixel(x, y)
    }

    /** The mask frame's colour, on the top edge of the face shape. */
    fun frameColour(fragment: FaceCameraFragment) = pixel(fragment.view<ImageView>(R.id.ivMaskFormat).drawable, 60, 21)

    fun fragment(controller: ActivityController<CameraHostActivity>) =
        controller.get().supportFragmentManager.findFragmentById(R.id.flCameraActivity) as FaceCameraFragment

    /** Lets the main looper's clock run on by [millis], a frame at a time, as time passes on a device. */
    fun advance(millis: Long) {
        for (step in 0 until millis step 10) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(10, millis - step)))
    }

    /** Runs the main looper, a millisecond of its clock at a time, until [condition] holds. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out" }
            Thread.sleep(5)
        }
    }

    /** A preview frame of a plain background with a face blob in each of [faces]. */
    fun frame(vararg faces: Rect, width: Int = 640, height: Int = 480): StubImage {
        val picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        picture.eraseColor(BACKGROUND)
        val paint = Paint().apply { color = FACE }
        faces.forEach { Canvas(picture).drawRect(it, paint) }
        return StubImage.yuv(picture, System.nanoTime())
    }

    /** A face [size] pixels wide and high centred on ([x], [y]). */
    fun face(x: Int, y: Int, size: Int = 256) = Rect(x - size / 2, y - size / 2, x + size / 2, y + size / 2)

    /** Hands [image] to the preview reader's listener, as the camera does, and waits until it ran. */
    fun preview(fragment: FaceCameraFragment, image: StubImage) {
        ShadowCameraImageReader.deliver(fragment.previewReader, image)
        shadowOf(fragment.imageReaderHandler.looper).idle()
    }
}
