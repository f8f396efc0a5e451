// Device stand-in: Robolectric's ImageReader is never filled by a camera. This shadow keeps a
// queue of images that the capture-session stand-in (still captures), a test or the example
// (preview frames) hands in with deliver(), and calls the reader's listener on its handler, as a
// camera does.
package standin

import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.view.Surface
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.LinkedBlockingDeque
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowImageReader

@Implements(ImageReader::class)
class ShadowCameraImageReader : ShadowImageReader() {
    @RealObject
    private lateinit var reader: ImageReader
    private val images = LinkedBlockingDeque<Image>()

    @Volatile
    var listener: ImageReader.OnImageAvailableListener? = null
        private set
    private var handler: Handler? = null

    @Implementation
    override fun nativeGetSurface(): Surface = super.nativeGetSurface().also { readers[it] = reader }

    @Implementation
    fun acquireNextImage(): Image? = images.pollFirst()

    @Implementation
    fun acquireLatestImage(): Image? {
        var latest = images.pollFirst() ?: return null
        while (true) {
            val next = images.pollFirst() ?: return latest
            latest.close()
            latest = next
        }
    }

    @Implementation
    fun setOnImageAvailableListener(listener: ImageReader.OnImageAvailableListener?, handler: Handler?) {
        this.listener = listener
        this.handler = if (listener == null) null else handler ?: Handler(Looper.myLooper()!!)
    }

    companion object {
        private val readers: MutableMap<Surface, ImageReader> = Collections.synchronizedMap(WeakHashMap())

        /** The reader that [surface] belongs to, if any. */
        fun readerOf(surface: Surface?): ImageReader? = surface?.let { readers[it] }

        /** Queues [image] in [reader] and tells its listener, on the listener's handler. */
        fun deliver(reader: ImageReader, image: Image) {
            val shadow = Shadow.extract<ShadowCameraImageReader>(reader)
            shadow.images.addLast(image)
            val listener = shadow.listener ?: return
            shadow.handler?.post { listener.onImageAvailable(reader) }
        }

        @Resetter
        @JvmStatic
        fun reset() = readers.clear()
    }
}
