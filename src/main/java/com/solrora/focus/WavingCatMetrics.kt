/*
 * Each dimension takes the larger of a floor set by the cat size and the space the text needs.
 * Both text sizes are clamped to 5–20 sp and the cat to 32–120 dp. The timer is measured in one
 * shared bold condensed typeface, and results are rounded up to whole pixels.
 */
package com.solrora.focus

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.util.TypedValue
import kotlin.math.ceil
import kotlin.math.max

/**
 * Pixel size of the waving-cat overlay, derived from the cat size and the task/timer text sizes.
 */
internal object WavingCatMetrics {
    private val timerTypeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
    fun widthPx(context: Context, appearance: OverlayAppearance, catSizeDp: Int = 60): Int {
        val density = context.resources.displayMetrics.density
        val timerPaint = Paint().apply {
            textSize = sp(context, appearance.timerTextSp.coerceIn(5, 20))
            typeface = timerTypeface
        }
        // Text width is the larger of four times the task text size and the measured width of
        // "888:88" in the timer paint.
        val textWidth = max(sp(context, appearance.taskTextSp.coerceIn(5, 20)) * 4,
            timerPaint.measureText("888:88"))
        // With a 60 dp cat at density 2, the floor is (60 + 12) × 2 = 144 px, so only text wider
        // than 120 px pushes the width past it.
        val width = max((catSizeDp.coerceIn(32, 120) + 12) * density, textWidth + 12 * density)
        return ceil(width).toInt()
    }

    fun heightPx(context: Context, appearance: OverlayAppearance, catSizeDp: Int = 60): Int {
        val density = context.resources.displayMetrics.density
        val taskPaint = Paint().apply { textSize = sp(context, appearance.taskTextSp.coerceIn(5, 20)) }
        val taskHeight = taskPaint.fontMetrics.run { descent - ascent }
        val timerPaint = Paint().apply {
            textSize = sp(context, appearance.timerTextSp.coerceIn(5, 20))
            typeface = timerTypeface
        }
        val timerHeight = timerPaint.fontMetrics.run { descent - ascent }
        val cat = catSizeDp.coerceIn(32, 120)
        val catZone = cat + 9
        // Stacks the task line, the timer line and the cat plus 9 dp, never below the cat plus 28
        // dp; a 60 dp cat at density 2 gives a floor of 176 px against text heights + 138 px.
        val height = max((catSizeDp.coerceIn(32, 120) + 28) * density, taskHeight + timerHeight + catZone * density)
        return ceil(height).toInt()
    }

    private fun sp(context: Context, value: Int): Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, value.toFloat(), context.resources.displayMetrics)
}
