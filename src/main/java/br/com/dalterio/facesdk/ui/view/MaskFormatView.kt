/*
 * Draws a face-positioning overlay from three stacked image views: a background layer, a frame
 * outline and a progress layer whose drawable level is animated. setMaskFormat swaps all three
 * drawables as a set, and the color fields keep the last tint of each layer so a swap can reapply
 * them. Construction applies the shape before any XML colors, so attribute colors override the
 * defaults that the swap reapplies. startProgressAnimation and stopProgressAnimation share the
 * animator and the running flag and are meant to be called in pairs.
 */
package br.com.dalterio.facesdk.ui.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.core.graphics.drawable.DrawableCompat
import br.com.dalterio.facesdk.R
import br.com.dalterio.facesdk.config.enums.FaceMaskFormat

internal class MaskFormatView(context: Context, attrs: AttributeSet?) : FrameLayout(
    context, attrs
) {

    /**
     * Set by startProgressAnimation and cleared by stopProgressAnimation.
     */
    private var animator: ValueAnimator? = null

    /**
     * Prevents overlapping starts. Only stopProgressAnimation clears it, so it stays true after an
     * animation has finished on its own.
     */
    private var running: Boolean = false

    /**
     * Default tints and error color; setLayout falls back to each one when its XML string fails to
     * parse.
     */
    private var bgColor: Int = Color.parseColor("#CC000000")
    private var frameColor: Int = Color.parseColor("#FFFFFF")
    private var frameEnabledColor: Int = Color.parseColor("#16AC81")
    private var frameErrorColor: Int = Color.parseColor("#E25353")
    /**
     * Length of the progress animation in milliseconds, as ValueAnimator expects.
     */
    private var animationDuration: Long = 3000

    private lateinit var ivBackgroundColor: ImageView
    private lateinit var ivMaskFormat: ImageView
    private lateinit var ivMaskFormatProgressAnimation: ImageView

    init {
        setLayout(attrs)
    }

    private fun setLayout(attrs: AttributeSet?) {
        inflate(
            context,
            R.layout.view_mask_format,
            this
        )

        ivBackgroundColor = findViewById(R.id.ivBackgroundColor)
        ivMaskFormat = findViewById(R.id.ivMaskFormat)
        ivMaskFormatProgressAnimation = findViewById(R.id.ivMaskFormatProgressAnimation)

        if (attrs != null) {
            val customAttrs = context.obtainStyledAttributes(
                attrs,
                R.styleable.MaskFormatView
            )

            // The attribute's integer indexes FaceMaskFormat.values(), so it must match an enum
            // ordinal; a value out of range throws from the array access.
            if (customAttrs.hasValue(R.styleable.MaskFormatView_maskFormat)) {
                val maskFormatIndex = customAttrs.getInt(
                    R.styleable.MaskFormatView_maskFormat,
                    0
                )

                val faceMaskFormat = FaceMaskFormat.values()[maskFormatIndex]
                setMaskFormat(maskFormat = faceMaskFormat)
            }

            // A string Color.parseColor rejects falls back to the current default, so setBgColor
            // still runs and tints the background drawable just chosen.
            if (customAttrs.hasValue(R.styleable.MaskFormatView_maskBgColor)) {
                val colorStr = customAttrs.getString(R.styleable.MaskFormatView_maskBgColor)
                var bgColor: Int
                try {
                    bgColor = Color.parseColor(colorStr)
                } catch (ex: Exception) {
                    bgColor = this.bgColor
                }
                setBgColor(bgColor)
            }

            if (customAttrs.hasValue(R.styleable.MaskFormatView_frameColor)) {
                val colorStr = customAttrs.getString(R.styleable.MaskFormatView_frameColor)
                var frameColor: Int
                try {
                    frameColor = Color.parseColor(colorStr)
                } catch (ex: Exception) {
                    frameColor = this.frameColor
                }
                setFrameColor(frameColor)
            }

            if (customAttrs.hasValue(R.styleable.MaskFormatView_frameEnabledColor)) {
                val colorStr = customAttrs.getString(R.styleable.MaskFormatView_frameEnabledColor)
                var frameEnabledColor: Int
                try {
                    frameEnabledColor = Color.parseColor(colorStr)
                } catch (ex: Exception) {
                    frameEnabledColor = this.frameEnabledColor
                }
                setFrameAnimatorColor(frameEnabledColor)
            }

            if (customAttrs.hasValue(R.styleable.MaskFormatView_frameErrorColor)) {
                val colorStr = customAttrs.getString(R.styleable.MaskFormatView_frameErrorColor)
                var frameErrorColor: Int
                try {
                    frameErrorColor = Color.parseColor(colorStr)
                } catch (ex: Exception) {
                    frameErrorColor = this.frameErrorColor
                }
                this.frameErrorColor = frameErrorColor
            }

            // A negative value ends up as 0 through setAnimationDuration.
            if (customAttrs.hasValue(R.styleable.MaskFormatView_animationDuration)) {
                val animationDuration = customAttrs.getInt(
                    R.styleable.MaskFormatView_animationDuration,
                    this.animationDuration.toInt()
                )
                setAnimationDuration(animationDuration.toLong())
            }

            customAttrs.recycle()
        }
    }

    /**
     * Restarts the progress layer from level 0 and maps the animator's fraction from 0 to 1 onto
     * the level over animationDuration. Example: at the midpoint the fraction is 0.5, which gives
     * level 5000. Does nothing while running is true, so after a finished run
     * stopProgressAnimation must be called before the next start. Errors are logged and not
     * rethrown.
     */
    fun startProgressAnimation() {
        if (!this.running) {
            this.running = true

            try {
                ivMaskFormatProgressAnimation.drawable.level = 0
                this.animator = ValueAnimator.ofFloat(0f, 1f).apply {
                    addUpdateListener { animation ->
                        // Drawable levels run from 0 to 10000
                        val progressLevel = ((animation.animatedValue as Float) * 10000).toInt()

                        ivMaskFormatProgressAnimation.drawable.level = progressLevel
                    }
                }

                this.animator?.duration = this.animationDuration
                this.animator?.start()
            } catch (ex: Exception) {
                Log.e("FaceSDK/MaskFormatView", "Error when try start face detection progress animation. $ex")
            }
        }
    }

    fun stopProgressAnimation() {
        try {
            // Listeners are removed first so no update can write a level after the reset below.
            // With no animator these calls are skipped and only the level and the flag are reset.
            this.animator?.removeAllUpdateListeners()
            this.animator?.cancel()
            this.animator = null

            ivMaskFormatProgressAnimation.drawable.level = 0

            this.running = false
        } catch (ex: Exception) {
            Log.e("FaceSDK/MaskFormatView", "Error when try stop face detection progress animation. $ex")
        }
    }

    /**
     * Clamps negatives to 0. The new value is used at the next start and does not change an
     * animator that is already running.
     */
    fun setAnimationDuration(duration: Long) {
        this.animationDuration = if (duration < 0) {
            0
        } else {
            duration
        }
    }

    /**
     * Stores the color before tinting. If the view has no drawable, the tint call fails and is
     * logged, but the next setMaskFormat still applies the stored color. The next two setters work
     * the same way.
     */
    fun setBgColor(@ColorInt color: Int) {
        this.bgColor = color
        try {
            DrawableCompat.setTint(ivBackgroundColor.drawable, color)
        } catch (ex: Exception) {
            Log.e("FaceSDK/MaskFormatView", "Error trying to set background color. ${ex.message}")
        }
    }

    fun setFrameAnimatorColor(@ColorInt color: Int) {
        this.frameEnabledColor = color
        try {
            DrawableCompat.setTint(ivMaskFormatProgressAnimation.drawable, color)
        } catch (ex: Exception) {
            Log.e("FaceSDK/MaskFormatView", "Error trying to set mask format progress animation color. ${ex.message}")
        }
    }

    fun setFrameColor(@ColorInt color: Int) {
        this.frameColor = color
        try {
            DrawableCompat.setTint(ivMaskFormat.drawable, color)
        } catch (ex: Exception) {
            Log.e("FaceSDK/MaskFormatView", "Error trying to set frame color. ${ex.message}")
        }
    }

    /**
     * The else branch gives every format other than ELLIPSIS and SQUARE the custom drawables.
     * resId holds the progress drawable so that all three layers change together.
     */
    fun setMaskFormat(maskFormat: FaceMaskFormat) {
        val resId: Int
        when (maskFormat) {
            FaceMaskFormat.ELLIPSIS -> {
                ivBackgroundColor.setImageResource(R.drawable.overlay_ellipse)
                ivMaskFormat.setImageResource(R.drawable.face_shape_ellipse)
                resId = R.drawable.clip_face_shape_ellipse
            }
            FaceMaskFormat.SQUARE -> {
                ivBackgroundColor.setImageResource(R.drawable.overlay_square)
                ivMaskFormat.setImageResource(R.drawable.face_shape_square)
                resId = R.drawable.clip_face_shape_square
            }
            else -> {
                ivBackgroundColor.setImageResource(R.drawable.overlay_custom)
                ivMaskFormat.setImageResource(R.drawable.face_shape_custom)
                resId = R.drawable.clip_face_shape_custom
            }
        }

        ivMaskFormatProgressAnimation.setImageResource(resId)

        // The new drawables carry no tint, so the stored colors are applied to them again.
        setBgColor(bgColor)
        setFrameColor(frameColor)
        setFrameAnimatorColor(frameEnabledColor)
    }
}
