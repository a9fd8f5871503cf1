/*
 * Computes the capsule's pixel width from screen density and the appearance's text sizes. The
 * width grows past the 52dp floor whenever the timer or task text needs more room.
 */
package com.solrora.focus

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.util.DisplayMetrics
import android.util.TypedValue
import kotlin.math.ceil

/**
 * 胶囊尺寸：宽度至少 52dp，并能容纳计时文字与任务名。
 */
object CapsuleMetrics {

    const val WIDTH_DP = 52
    const val MIN_HEIGHT_DP = 24
    const val CORNER_RADIUS_DP = 12
    const val HORIZONTAL_PADDING_DP = 5
    const val VERTICAL_PADDING_DP = 2.5f
    const val STATUS_DIAMETER_DP = 3
    const val STATUS_GAP_DP = 3
    const val TIMER_TEXT_SP = 7
    const val TASK_TEXT_SP = 8
    const val ELEVATION_DP = 1.5f

    fun widthPx(context: Context, appearance: OverlayAppearance = OverlayAppearance()): Int {
        val density = context.resources.displayMetrics.density
        val paint = Paint().apply {
            textSize = sp(context.resources.displayMetrics, appearance.timerTextSp)
            typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
        }
        // Content width is the larger of four task-text sp units and the bold condensed width of
        // the sample timer "180:00". At density 2 and font scale 1, 8sp task text gives 8 * 2 * 4
        // = 64px for the first term.
        val longestContent = maxOf(
            sp(context.resources.displayMetrics, appearance.taskTextSp) * 4,
            paint.measureText("180:00"),
        )
        val contentWidth = longestContent + 16 * density
        // The 52dp floor wins unless the content plus 16dp of padding is wider. ceil keeps a
        // fractional pixel from clipping the text.
        return maxOf((WIDTH_DP * density).toInt(), ceil(contentWidth).toInt())
    }

    private fun sp(
        metrics: DisplayMetrics,
        value: Int,
    ): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value.toFloat(), metrics)
    }
}
