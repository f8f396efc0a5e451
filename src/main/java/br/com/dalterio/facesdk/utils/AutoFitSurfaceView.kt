package br.com.dalterio.facesdk.utils

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.SurfaceView
import android.view.View
import kotlin.math.roundToInt

/**
 * A [SurfaceView] that can be adjusted to a specified aspect ratio.
 *
 * @param context The Context of the view.
 * @param attrs The attributes of the XML tag that is inflating the view.
 * @param defStyle An attribute in the current theme that contains a reference to a style resource
 *      that supplies default values for the view. Can be 0 to not look for defaults.
 */
class AutoFitSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : SurfaceView(context, attrs, defStyle) {

    @JvmField
    var aspectRatio = 0f

    /** Keeps the view at the ratio of [width] to [height] and lays it out again. */
    fun setAspectRatio(width: Int, height: Int) {
        aspectRatio = width.toFloat() / height.toFloat()
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)

        val h: Int
        val w: Int
        // A ratio of zero means no ratio: the view takes the size it was offered, and 1 /
        // aspectRatio is never computed.
        if (aspectRatio == 0f) {
            setMeasuredDimension(width, height)
        } else {
            // Use the inverse ratio when the view is not wider than it is tall
            val currentAR =
                 if (width > height) aspectRatio else 1 / aspectRatio

            // The short side is grown, so one side may exceed the offered size. For 1080 x 1920
            // with ratio 4/3, the ratio becomes 0.75; 1080 < 1440 gives 1440 x 1920.
            if (width.toFloat() < height * currentAR) {
                h = height
                w = (h * currentAR).roundToInt()
            } else {
                w = width
                h = (w / currentAR).roundToInt()
            }

            Log.d(TAG, "Measured dimensions set: $w x $h")
            setMeasuredDimension(w, h)
        }
    }

    companion object {
        private const val TAG = "FaceSDK/AutoFitSurfaceView"
    }
}
