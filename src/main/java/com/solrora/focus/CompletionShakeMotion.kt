/*
 * Returns the x position for a completion shake at a given progress, alternating between a low and
 * a high point around the anchor with shrinking amplitude before settling back on it. Each ninth
 * of progress is a smoothstep between two consecutive keypoints from point.
 */
package com.solrora.focus

import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/** 任务完成震动：围绕停靠点左右摆动，幅度逐步衰减回原位。 */
internal object CompletionShakeMotion {
    fun position(anchorX: Int, minX: Int, maxX: Int, travelPx: Int, progress: Float): Int {
        if (maxX <= minX) return minX
        val anchor = anchorX.coerceIn(minX, maxX)
        val travel = travelPx.coerceAtLeast(0).toLong().coerceAtMost(maxX.toLong() - minX.toLong())
        if (travel == 0L) return anchor
        val normalized = if (progress.isNaN()) 0f else progress.coerceIn(0f, 1f)
        if (normalized <= 0f || normalized >= 1f) return anchor
        // The swing range is centered on the anchor but shifted to stay inside the bounds. Anchor
        // 10, travel 40 and minX 0 give start 0 and end 40.
        val start = (anchor.toLong() - travel / 2L).coerceIn(minX.toLong(), maxX.toLong() - travel).toDouble()
        val end = start + travel
        val position = normalized * 9.0
        // Progress 1 returns earlier, so the last segment is 8, and it eases toward point 9, which
        // falls back to the anchor.
        val segment = position.toInt().coerceIn(0, 8)
        val local = (position - segment).coerceIn(0.0, 1.0)
        val eased = local * local * (3.0 - 2.0 * local)
        val from = point(segment, anchor.toDouble(), start, end)
        val result = from + (point(segment + 1, anchor.toDouble(), start, end) - from) * eased
        return result.roundToInt().coerceIn(minX, maxX)
    }

    private fun point(index: Int, anchor: Double, low: Double, high: Double): Double = when (index) {
        0 -> anchor
        1 -> low
        2 -> high
        3 -> anchor + (low - anchor) * 0.85
        4 -> anchor + (high - anchor) * 0.85
        5 -> anchor + (low - anchor) * 0.55
        6 -> anchor + (high - anchor) * 0.55
        7 -> anchor + (low - anchor) * 0.25
        8 -> anchor + (high - anchor) * 0.25
        else -> anchor
    }
}
