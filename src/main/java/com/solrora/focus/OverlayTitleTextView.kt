/*
 * Replaces TextView's text drawing by overriding onDraw. The text, paint and padded horizontal
 * bounds go to the marquee, which draws the title statically, ellipsized or scrolling. The title
 * is centred only when the horizontal gravity is exactly CENTER_HORIZONTAL.
 */
package com.solrora.focus

import android.content.Context
import android.graphics.Canvas
import android.view.Gravity
import android.widget.TextView

/** Single-line TextView whose text is drawn through [OverlayTitleMarquee]. */
class OverlayTitleTextView(context: Context) : TextView(context) {
    private val marquee = OverlayTitleMarquee(this)

    init {
        setSingleLine()
        includeFontPadding = false
        isFocusable = false
        isFocusableInTouchMode = false
    }

    fun setTitleScrollingEnabled(enabled: Boolean) {
        marquee.setEnabled(enabled)
    }

    override fun onDraw(canvas: Canvas) {
        // The marquee draws straight from this paint rather than through TextView's layout, so the
        // current text colour is copied in on every frame.
        paint.color = currentTextColor
        marquee.draw(
            canvas = canvas,
            text = text.toString(),
            paint = paint,
            left = compoundPaddingLeft.toFloat(),
            right = width - compoundPaddingRight.toFloat(),
            baseline = baseline.toFloat(),
            centered = gravity and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.CENTER_HORIZONTAL
        )
    }
}
