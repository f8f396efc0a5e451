/*
 * Builds a button from an inflated layout of an icon ImageView and a TextView over a background
 * drawable that is tinted in code. The constructor wires the children, sets and mutates the
 * background, then applies XML attributes in order: text, icon, colors, padding, enabled state.
 * bgColor is the shared state: setBgColor writes it, and setEnableButton derives the full or faded
 * tint from it. The other setters pass straight to a child or to the container.
 */
package br.com.dalterio.facesdk.ui.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Size
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import br.com.dalterio.facesdk.R
import br.com.dalterio.facesdk.DeviceUtils
import kotlin.math.roundToInt

internal class CustomButtonView(context: Context, attrs: AttributeSet?) : LinearLayout(
    context,
    attrs
) {

    /**
     * Kept so setEnableButton can rebuild both tints. The default is opaque white.
     */
    private var bgColor: Int = Color.WHITE

    lateinit var ivIcon: ImageView
    lateinit var tvText: TextView

    init {
        setLayout(attrs)
    }

    /**
     * Enables or disables the container and both children, then retints the background from
     * bgColor. Example: white has alpha 255, so the disabled tint has alpha round(255 * 0.4) = 102
     * with the same red, green and blue.
     */
    fun setEnableButton(enable: Boolean) {
        this.isEnabled = enable

        if (enable) {
            background.setTint(this.bgColor)
        } else {
            // Disabled state keeps the background color at 40% of its alpha
            val alpha = (Color.alpha(this.bgColor) * 0.4f)
            val gray = Color.argb(
                alpha.roundToInt(),
                Color.red(this.bgColor),
                Color.green(this.bgColor),
                Color.blue(this.bgColor)
            )

            background.setTint(gray)
        }

        refreshDrawableState()

        // The children are set one by one because a parent's enabled flag does not pass to its
        // children, and their own state colors depend on it.
        tvText.isEnabled = enable
        ivIcon.isEnabled = enable
    }

    private fun setLayout(attrs: AttributeSet?) {
        inflate(
            context,
            R.layout.view_custom_button,
            this
        )

        ivIcon = findViewById(R.id.ivCustomButtonIcon)
        tvText = findViewById(R.id.tvCustomButtonText)

        // Must run before any tint call, since setBgColor and setEnableButton tint `background`.
        // mutate() gives this button its own drawable state, so its tints don't reach other
        // buttons that share the resource.
        setBackgroundResource(R.drawable.facesdk_bg_custom_button_enabled)
        background.mutate()

        // Without attributes no tint is applied here, so the background keeps the drawable's own
        // look.
        if (attrs != null) {
            val a = context.obtainStyledAttributes(
                attrs,
                R.styleable.CustomButtonView
            )

            setText(
                a.getString(
                    R.styleable.CustomButtonView_text
                )
            )

            // getResourceId yields 0 when iconRes is absent, and setImageResource skips 0, which
            // keeps the layout's icon. This runs before setIconColor, which tints whichever
            // drawable is current.
            setImageResource(
                a.getResourceId(
                    R.styleable.CustomButtonView_iconRes,
                    0
                )
            )

            // A missing attribute or a string Color.parseColor rejects throws, becomes null and
            // leaves the layout's color as it is. The icon and background colors below follow the
            // same pattern.
            val textColor = try {
                Color.parseColor(
                    a.getString(
                        R.styleable.CustomButtonView_textColor
                    )
                )
            } catch (ex: Exception) {
                null
            }
            if (textColor != null) {
                setTextColor(textColor)
            }

            val iconColor = try {
                Color.parseColor(
                    a.getString(
                        R.styleable.CustomButtonView_iconColor
                    )
                )
            } catch (ex: Exception) {
                null
            }
            if (iconColor != null) {
                setIconColor(iconColor)
            }

            val bgColor = try {
                Color.parseColor(
                    a.getString(
                        R.styleable.CustomButtonView_bgColor
                    )
                )
            } catch (ex: Exception) {
                null
            }
            if (bgColor != null) {
                setBgColor(bgColor)
            }

            setPadding(
                a.getDimensionPixelSize(
                    R.styleable.CustomButtonView_padding,
                    DeviceUtils.dpToPx(
                        context = context,
                        dp = 10.0f
                    )
                )
            )

            // Runs after setBgColor so that a disabled default fades the parsed background color
            // rather than white.
            setEnableButton(
                a.getBoolean(
                    R.styleable.CustomButtonView_buttonEnabled,
                    true
                )
            )

            a.recycle()
        }
    }

    /**
     * Applies the color at full strength whatever the enabled state, so a disabled button shows
     * the faded tint again only after setEnableButton(false).
     */
    fun setBgColor(@ColorInt color: Int) {
        this.bgColor = color
        background.setTint(color)
    }

    /**
     * Tints only the drawable now in ivIcon, so a later setImageResource or setImageDrawable
     * brings an untinted one. An icon must be set first, because ImageView.getDrawable returns
     * null otherwise.
     */
    fun setIconColor(@ColorInt color: Int) {
        ivIcon.drawable.setTint(color)
    }

    fun setIconVisibility(showIcon: Boolean) {
        ivIcon.visibility = if (showIcon) View.VISIBLE else View.GONE
    }

    fun setImageDrawable(drawable: Drawable) {
        ivIcon.setImageDrawable(drawable)
    }

    fun setImageResource(resourceId: Int) {
        if (resourceId != 0) {
            ivIcon.setImageResource(resourceId)
        }
    }

    fun setPadding(padding: Int) {
        setPadding(padding, padding, padding, padding)
    }

    /**
     * Sets only minimum dimensions, so content or layout params can still make the button larger.
     */
    fun setSize(size: Size) {
        minimumWidth = size.width
        minimumHeight = size.height
    }

    fun setText(buttonText: String?) {
        tvText.text = buttonText
    }

    fun setTextColor(color: Int) {
        tvText.setTextColor(color)
    }

    fun setTextVisibility(showText: Boolean) {
        tvText.visibility = if (showText) View.VISIBLE else View.GONE
    }
}
