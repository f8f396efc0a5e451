/*
 * Forwards drawing, alpha, opacity, color filter and bounds to the wrapped drawable, so both share
 * the same bounds.
 */
package br.com.dalterio.facesdk

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.drawable.Drawable

class DrawableWrapper(val drawable: Drawable) : Drawable() {
    override fun draw(canvas: Canvas) = drawable.draw(canvas)

    /**
     * The intrinsic size is the wrapped drawable's current bounds rather than its own intrinsic
     * size, so it stays zero until bounds are set.
     */
    override fun getIntrinsicHeight(): Int = drawable.bounds.height()

    override fun getIntrinsicWidth(): Int = drawable.bounds.width()

    override fun getOpacity(): Int = drawable.opacity

    override fun setAlpha(alpha: Int) {
        drawable.alpha = alpha
    }

    override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        super.setBounds(left, top, right, bottom)
        drawable.setBounds(left, top, right, bottom)
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        drawable.setColorFilter(colorFilter)
    }
}
