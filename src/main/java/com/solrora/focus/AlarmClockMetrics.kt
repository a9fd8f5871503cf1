/*
 * Computes the pixel size that the alarm clock overlay measures to, from a clock size in dp
 * clamped to 48–144 and a task text size clamped to 5–20 sp. Width is the larger of the clock's
 * width and a minimum title width. Height stacks the clock, the title's font height and 11 dp of
 * insets.
 */
package com.solrora.focus

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.util.TypedValue
import kotlin.math.ceil
import kotlin.math.max

object AlarmClockMetrics {
    /**
     * Shared with the overlay view's timer paint, so both use the same condensed bold face.
     */
    val timerTypeface: Typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)

    fun widthPx(
        context: Context,
        appearance: OverlayAppearance,
        alarmSizeDp: Int = 72,
    ): Int {
        val density = context.resources.displayMetrics.density
        val size = alarmSizeDp.coerceIn(48, 144)
        // The minimum title width is four times the text size plus 12 dp. For example, at density
        // 2, 9 sp and font scale 1, that is 18·4 + 24 = 96 px, so a 72 dp clock (144 px) sets the
        // width.
        val titleMinimumWidth = sp(context, appearance.taskTextSp.coerceIn(5, 20)) * 4f +
            12f * density
        return ceil(max(size * density, titleMinimumWidth)).toInt()
    }

    fun heightPx(
        context: Context,
        appearance: OverlayAppearance,
        alarmSizeDp: Int = 72,
    ): Int {
        val density = context.resources.displayMetrics.density
        val size = alarmSizeDp.coerceIn(48, 144)
        // The clock is 66/72 as tall as it is wide, which matches the view's 72 x 66 unit drawing
        // space.
        val clock = size * density * 66.0f / 72.0f
        val titlePaint = Paint().apply {
            typeface = Typeface.DEFAULT
            textSize = sp(context, appearance.taskTextSp.coerceIn(5, 20))
        }
        val titleMetrics = titlePaint.fontMetrics
        val titleHeight = titleMetrics.descent - titleMetrics.ascent
        // Top inset, gap and bottom margin around the title and clock.
        return ceil(clock + titleHeight + 11f * density).toInt()
    }

    private fun sp(context: Context, value: Int): Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP,
        value.toFloat(),
        context.resources.displayMetrics,
    )
}
