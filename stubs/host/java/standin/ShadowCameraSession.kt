// Device stand-in: Robolectric's capture session neither completes a still capture nor fills a
// reader. This shadow completes session.capture as a camera does: onCaptureStarted, then a JPEG of
// the scene in each JPEG reader the request targets, stamped with the capture's sensor timestamp,
// then onCaptureCompleted with a TotalCaptureResult carrying that SENSOR_TIMESTAMP. It also keeps
// the last repeating request, whose settings a test can read.
package standin

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.os.Handler
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.TotalCaptureResultBuilder

@Implements(CameraCaptureSessionImpl::class)
class ShadowCameraSession : ShadowCameraCaptureSessionImpl() {
    @RealObject
    private lateinit var session: CameraCaptureSessionImpl

    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        repeatingRequest = request
        return super.setRepeatingRequest(request, callback, handler)
    }

    @Implementation
    override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        val frameNumber = frames.incrementAndGet()
        val timestamp = SystemClock.elapsedRealtimeNanos() + frameNumber
        val run = { task: () -> Unit -> if (handler != null) handler.post(task) else task() }
        if (callback != null) run { callback.onCaptureStarted(session, request, timestamp, frameNumber) }
        for (target in request.targets) {
            val reader = ShadowCameraImageReader.readerOf(target) ?: continue
            if (reader.imageFormat != ImageFormat.JPEG) continue
            val picture = scene ?: Bitmap.createBitmap(reader.width, reader.height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
            ShadowCameraImageReader.deliver(reader, StubImage.jpeg(picture, reader.width, reader.height, timestamp))
        }
        if (callback != null) {
            val result = TotalCaptureResultBuilder.newBuilder().set(CaptureResult.SENSOR_TIMESTAMP, timestamp).build()
            run { callback.onCaptureCompleted(session, request, result) }
        }
        return frameNumber.toInt()
    }

    companion object {
        private val frames = AtomicLong()

        /** What the camera sees; a plain grey frame when null. */
        @Volatile
        var scene: Bitmap? = null

        /** The last request given to setRepeatingRequest. */
        @Volatile
        var repeatingRequest: CaptureRequest? = null

        @Resetter
        @JvmStatic
        fun reset() {
            scene = null
            repeatingRequest = null
        }
    }
}
