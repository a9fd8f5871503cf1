/*
 * Caches the title's measured width and the viewport width, so scrolling restarts only when the
 * text, paint metrics or bounds change. Animation advances by posting a 32 ms redraw of the host,
 * and draw answers that redraw with the next offset. canAnimate checks enablement, attachment,
 * visibility, screen interactivity, power saving and the system animator setting before each
 * frame. Attach and detach both reset the timer.
 */
package com.solrora.focus

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.PowerManager
import android.os.SystemClock
import android.text.TextPaint
import android.text.TextUtils
import android.view.View
import kotlin.math.min

/**
 * Constant-speed scrolling for a title that overflows its width. [draw] takes left/right bounds
 * within the host view; text that fits is drawn statically and, when animation is not allowed,
 * overflowing text is ellipsized instead.
 */
internal class OverlayTitleMarquee(
    private val host: View
) : View.OnAttachStateChangeListener {
    private val power = host.context.getSystemService(PowerManager::class.java)
    private val density get() = host.resources.displayMetrics.density
    private val metrics = Paint.FontMetrics()
    private val fallbackPaint = TextPaint()
    private var enabled = true
    private var pendingFrame = false
    /**
     * source is the raw text last seen; title is the same text with line breaks turned into spaces
     * for single-line drawing.
     */
    private var source = ""
    private var title = ""
    private var textWidth = 0f
    private var viewportWidth = 0f
    /**
     * A value of -1 means no scroll is running; the first animated draw stamps the current uptime
     * here.
     */
    private var startedAt = -1L
    private var measuredSize = -1f
    private var measuredScale = -1f
    /**
     * NaN never compares equal, so the first draw always measures the text.
     */
    private var measuredSpacing = Float.NaN
    private var measuredTypeface: Typeface? = null
    /**
     * Redraws only while animation is still allowed; otherwise it clears the start time so that a
     * later resume begins at offset zero.
     */
    private val nextFrame = Runnable {
        pendingFrame = false
        if (canAnimate()) host.invalidate() else startedAt = -1L
    }

    init { host.addOnAttachStateChangeListener(this) }

    /**
     * Toggling resets the scroll and forces a redraw, so the title switches at once between
     * scrolling and ellipsized.
     */
    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        stop()
        host.invalidate()
    }

    fun draw(
        canvas: Canvas,
        text: String,
        paint: Paint,
        left: Float,
        right: Float,
        baseline: Float,
        centered: Boolean = true
    ) {
        val visibleWidth = (right - left).coerceAtLeast(0f)
        var metricsChanged = source != text
        if (metricsChanged) {
            source = text
            title = text.replace('\n', ' ').replace('\r', ' ')
        }
        // Any change to size, scale, spacing or typeface re-measures the width and, like a text
        // change, restarts scrolling from the beginning.
        if (metricsChanged || measuredSize != paint.textSize || measuredScale != paint.textScaleX ||
            measuredSpacing != paint.letterSpacing || measuredTypeface != paint.typeface) {
            measuredSize = paint.textSize
            measuredScale = paint.textScaleX
            measuredSpacing = paint.letterSpacing
            measuredTypeface = paint.typeface
            textWidth = paint.measureText(title)
            metricsChanged = true
        }
        if (viewportWidth != visibleWidth) {
            viewportWidth = visibleWidth
            metricsChanged = true
        }
        if (metricsChanged) stop()
        if (visibleWidth <= 0f || title.isEmpty()) {
            stop()
            return
        }
        // Half a pixel of slack stops rounding error from setting off a scroll for text that only
        // just fits.
        val isMeasuredOverflow = textWidth > visibleWidth + 0.5f
        val shouldAnimate = isMeasuredOverflow && canAnimate()
        // Positions below are computed for left alignment; the caller's alignment is put back
        // after drawing.
        val previousAlign = paint.textAlign
        paint.textAlign = Paint.Align.LEFT
        paint.getFontMetrics(metrics)
        val save = canvas.save()
        // Clips to the line's font box plus one dp above and below, so scrolled glyphs never paint
        // past left or right.
        canvas.clipRect(left, baseline + metrics.top - density, right,
            baseline + metrics.bottom + density)
        if (!isMeasuredOverflow) {
            stop()
            val x = if (centered) left + (visibleWidth - textWidth) / 2f else left
            canvas.drawText(title, x, baseline, paint)
        } else if (!shouldAnimate) {
            stop()
            // TextUtils.ellipsize needs a TextPaint, so the caller's Paint is copied into the
            // reused fallbackPaint.
            fallbackPaint.set(paint)
            val fallbackText = TextUtils.ellipsize(title, fallbackPaint, visibleWidth, TextUtils.TruncateAt.END)
            canvas.drawText(fallbackText, 0, fallbackText.length, left, baseline, paint)
        } else {
            val now = SystemClock.uptimeMillis()
            if (startedAt < 0L) startedAt = now
            // The gap between copies is 24 dp but at most half the viewport; at density 2 with a
            // 60 px viewport, min(48, 30) gives 30 px.
            val gap = min(24f * density, visibleWidth / 2f)
            val offset = OverlayMarqueeMotion.offset(now - startedAt, textWidth, visibleWidth,
                gap, 22f * density)
            val firstX = left - offset
            canvas.drawText(title, firstX, baseline, paint)
            // A second copy trails the first by one gap so the loop reads as continuous; it is
            // drawn only when it starts inside the viewport.
            val repeatX = firstX + textWidth + gap
            if (repeatX < right) canvas.drawText(title, repeatX, baseline, paint)
            // At most one frame callback is queued at a time; the flag is cleared when the
            // callback runs or when stop cancels it.
            if (!pendingFrame) {
                pendingFrame = true
                host.postDelayed(nextFrame, 32) // next frame at ~30fps
            }
        }
        canvas.restoreToCount(save)
        paint.textAlign = previousAlign
    }

    private fun canAnimate(): Boolean = enabled && host.isAttachedToWindow && host.isShown &&
        host.windowVisibility == View.VISIBLE && power.isInteractive &&
        !power.isPowerSaveMode && ValueAnimator.areAnimatorsEnabled()
    /**
     * Cancels any queued frame and clears the start time, so the next animated draw scrolls from
     * offset zero.
     */
    private fun stop() {
        host.removeCallbacks(nextFrame)
        pendingFrame = false
        startedAt = -1L
    }

    /**
     * Re-attaching starts fresh and redraws, so scrolling resumes if canAnimate still allows it.
     */
    override fun onViewAttachedToWindow(v: View) {
        stop()
        host.invalidate()
    }
    override fun onViewDetachedFromWindow(v: View) = stop()
}
