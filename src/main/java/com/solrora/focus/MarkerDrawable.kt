/*
 * Fills one four-sided shape in a fixed yellow, with rounded corners and edges that lean slightly
 * inward, sized to the drawable's bounds. The outline is built only when the bounds change and is
 * kept in markerPath, so draw just fills that stored path. Alpha and colour filter are set
 * directly on the one shared paint.
 */
package com.solrora.focus

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

internal class MarkerDrawable(private val density: Float) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFDD57.toInt()
    }

    private val markerPath = Path()

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        val left = bounds.left.toFloat()
        val top = bounds.top.toFloat()
        val right = bounds.right.toFloat()
        val bottom = bounds.bottom.toFloat()
        // Corner radius is 6dp, capped at a quarter of the shorter side; density 2 with 40x20
        // bounds gives min(12, 20 / 4 = 5) = 5.
        val radius = minOf(6f * density, minOf(bounds.width(), bounds.height()) / 4f)
        // The lean amount is 1.6dp, capped at height/12. The top edge starts this far lower on the
        // left than on the right, the bottom-left point rises by a third of it, and the right and
        // left sides lean in by a half and a third of it.
        val bite = minOf(1.6f * density, bounds.height() / 12f)
        // onBoundsChange can run many times, so without this reset the new segments would be added
        // to the old outline.
        markerPath.reset()
        // The outline runs clockwise from the top-left corner: each lineTo draws an edge and the
        // quadTo after it rounds the next corner.
        markerPath.moveTo(left + radius, top + bite)
        markerPath.lineTo(right - radius, top)
        markerPath.quadTo(right, top, right, top + radius)
        markerPath.lineTo(right - bite / 2f, bottom - radius)
        markerPath.quadTo(right - bite / 2f, bottom, right - radius, bottom)
        markerPath.lineTo(left + radius, bottom - bite / 3f)
        markerPath.quadTo(left, bottom - bite / 3f, left, bottom - radius)
        markerPath.lineTo(left + bite / 3f, top + radius)
        markerPath.quadTo(left + bite / 3f, top + bite, left + radius, top + bite)
        markerPath.close()
    }

    /**
     * Until bounds have been set the path is empty, so nothing is drawn.
     */
    override fun draw(canvas: Canvas) {
        canvas.drawPath(markerPath, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha.coerceIn(0, 255)
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
