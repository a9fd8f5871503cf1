/*
 * Drives a crawling sprite. A looping 1160ms phase picks one of six frames from fixed time
 * boundaries, and each step turns the eased forward progress within the cycle into a distance in
 * body widths. moveAcross maps accumulated progress onto a horizontal band: the sprite crosses it
 * at full opacity, fades out at the right edge, then fades back in at the left. Callers hold the
 * phase and progress themselves and feed each returned value into the next call.
 */
package com.solrora.focus

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * 小青虫爬行动画：按相位选取帧，并计算横向位移与穿越屏幕时的淡入淡出。
 */
object CaterpillarMotion {
    const val CYCLE_MILLIS = 1_160.0

    /**
     * Boundaries and distances pair by index: frame i spans boundaries[i] to boundaries[i+1] and
     * moves from distances[i] to distances[i+1] of one cycle's travel.
     */
    private val boundaries = doubleArrayOf(0.0, 220.0, 380.0, 580.0, 740.0, 920.0, CYCLE_MILLIS)
    private val distances = doubleArrayOf(0.0, 0.10, 0.38, 0.48, 0.56, 0.93, 1.00)
    private const val BODY_WIDTHS_PER_CYCLE = 0.28

    data class Step(
        val phaseMillis: Double,
        val frameIndex: Int,
        val distanceInBodyWidths: Float,
    )

    data class Pass(
        val progress: Double,
        val x: Float,
        val alpha: Float,
    )

    fun frameAt(phaseMillis: Double): Int = frameAtNormalized(normalizePhase(phaseMillis))

    fun advance(phaseMillis: Double, elapsedMillis: Long, speedPercent: Int): Step {
        val current = normalizePhase(phaseMillis)
        val safeSpeedPercent = speedPercent.coerceIn(25, 200)
        /**
         * Elapsed time is capped at 64ms, so one step advances at most 128ms and can wrap at most
         * once. For example, 100ms at 150% speed becomes 64 * 1.5 = 96ms of phase.
         */
        val advancedMillis = elapsedMillis.coerceIn(0L, 64L).toDouble() * safeSpeedPercent / 100.0
        if (advancedMillis == 0.0) {
            return Step(current, frameAtNormalized(current), 0f)
        }

        val unwrapped = current + advancedMillis
        val wraps = unwrapped >= CYCLE_MILLIS
        val next = unwrapped - CYCLE_MILLIS * if (wraps) 1.0 else 0.0
        /**
         * Adding 1 on a wrap keeps the step positive. Going from phase 1100 to 40, the step is
         * progressAt(40) + 1 - progressAt(1100).
         */
        val advancedProgress = progressAt(next) + (if (wraps) 1.0 else 0.0) - progressAt(current)
        return Step(
            phaseMillis = next,
            frameIndex = frameAtNormalized(next),
            distanceInBodyWidths = (advancedProgress.coerceAtLeast(0.0) * BODY_WIDTHS_PER_CYCLE).toFloat(),
        )
    }

    fun moveAcross(progress: Double, distance: Float, minX: Float, maxX: Float, fadeDistance: Float): Pass {
        val minCoordinate = minX.takeIf { it.isFinite() } ?: maxX.takeIf { it.isFinite() } ?: 0f
        val maxCoordinate = maxX.takeIf { it.isFinite() } ?: minCoordinate
        if (maxCoordinate <= minCoordinate) {
            return Pass(0.0, minCoordinate, 1f)
        }

        val viewportDistance = maxCoordinate - minCoordinate.toDouble()
        val fadeRange = fadeDistance.takeIf { it.isFinite() }?.toDouble()?.coerceAtLeast(1.0) ?: 1.0
        // The cycle adds two fade spans beyond the band. A band of 0..300 with fadeDistance 20
        // gives a 340 cycle: 0-300 moves, 300-320 fades out at maxX, and 320-340 fades in at minX.
        val cycleDistance = viewportDistance + fadeRange * 2.0
        val cyclePosition = (wrap(progress, cycleDistance) + distance.takeIf { it.isFinite() && it > 0f }
            ?.toDouble().orZero() % cycleDistance) % cycleDistance
        return when {
            cyclePosition < viewportDistance -> Pass(
                progress = cyclePosition,
                x = (minCoordinate + cyclePosition).toFloat().coerceIn(minCoordinate, maxCoordinate),
                alpha = 1f,
            )
            cyclePosition < viewportDistance + fadeRange -> Pass(
                progress = cyclePosition,
                x = maxCoordinate,
                alpha = (1.0 - (cyclePosition - viewportDistance) / fadeRange).toFloat().coerceIn(0f, 1f),
            )
            else -> Pass(
                progress = cyclePosition,
                x = minCoordinate,
                alpha = ((cyclePosition - viewportDistance - fadeRange) / fadeRange).toFloat().coerceIn(0f, 1f),
            )
        }
    }

    private fun normalizePhase(phase: Double): Double = wrap(phase, CYCLE_MILLIS)

    private fun wrap(value: Double, period: Double): Double {
        // Non-finite input restarts at zero. The last check covers a tiny negative remainder that
        // rounds up to exactly the period when the period is added.
        if (!value.isFinite()) return 0.0
        var wrapped = value % period
        if (wrapped < 0.0) wrapped += period
        return if (wrapped >= period) 0.0 else wrapped
    }

    private fun frameAtNormalized(phase: Double): Int {
        // Scans frame starts from the last one downward, and anything below 220 falls through to
        // frame 0. Phase 600, for example, returns frame 3.
        for (index in boundaries.lastIndex - 1 downTo 1) {
            if (phase >= boundaries[index]) return index
        }
        return 0
    }

    private fun progressAt(phase: Double): Double {
        val frame = frameAtNormalized(phase)
        val frameDuration = boundaries[frame + 1] - boundaries[frame]
        val local = ((phase - boundaries[frame]) / frameDuration).coerceIn(0.0, 1.0)
        // Smoothstep easing makes the movement slow to zero at each frame boundary.
        val eased = local * local * (3.0 - 2.0 * local)
        return distances[frame] + (distances[frame + 1] - distances[frame]) * eased
    }

    private fun Double?.orZero(): Double = this ?: 0.0
}
