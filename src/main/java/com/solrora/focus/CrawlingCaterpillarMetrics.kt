/*
 * Sizes the crawling caterpillar overlay in pixels. Artwork size is clamped to 48..144dp and text
 * sizes to 5..20sp. Width is the larger of an artwork-based container and the widest text plus
 * padding. Height is the larger of an artwork-based minimum and the stacked text and artwork.
 */
package com.solrora.focus

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.util.TypedValue
import kotlin.math.ceil
import kotlin.ranges.coerceIn

/** 爬行小青虫浮窗的尺寸计算与计时文字字体。 */
internal object CrawlingCaterpillarMetrics {
    const val ASPECT = 0.75f
    val timerTypeface: Typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)

    fun widthPx(context: Context, appearance: OverlayAppearance, sizeDp: Int = 80): Int {
        val density = context.resources.displayMetrics.density
        val paint = Paint().apply {
            textSize = sp(context, appearance.timerTextSp.coerceIn(5, 20))
            typeface = timerTypeface
        }
        // Measuring a fixed sample instead of live text keeps the width constant as the timer
        // ticks.
        val timerWidth = paint.measureText("888:88")
        val taskWidth = sp(context, appearance.taskTextSp.coerceIn(5, 20)) * 4
        val stablePadding = 12 * density
        // Size 80 at density 2 gives a container floor of (80 + 12) * 2 = 184px.
        val containerWidth = (sizeDp.coerceIn(48, 144) + 12) * density
        return ceil(maxOf(containerWidth, maxOf(taskWidth, timerWidth) + stablePadding)).toInt()
    }

    fun heightPx(context: Context, appearance: OverlayAppearance, sizeDp: Int = 80): Int {
        val density = context.resources.displayMetrics.density
        val taskHeight = Paint().run {
            textSize = sp(context, appearance.taskTextSp.coerceIn(5, 20))
            descent() - ascent()
        }
        val timerHeight = Paint().run {
            textSize = sp(context, appearance.timerTextSp.coerceIn(5, 20))
            typeface = timerTypeface
            descent() - ascent()
        }
        // Artwork height is its width times 0.75, so 80dp becomes 60dp.
        val artworkHeight = sizeDp.coerceIn(48, 144) * ASPECT * density
        val minimumHeight = 28 * density + artworkHeight
        // Stacks the task line, the timer line and the artwork with 9dp of spacing. The result
        // never drops below the artwork height plus 28dp.
        val stackedHeight = taskHeight + timerHeight + artworkHeight + 9 * density
        return ceil(maxOf(minimumHeight, stackedHeight)).toInt()
    }

    private fun sp(context: Context, value: Int): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            value.toFloat(),
            context.resources.displayMetrics,
        )
    }
}
