/*
 * Works out the scroll offset of text that is wider than its viewport, purely from elapsed time.
 * Each cycle pauses at 0, scrolls until the text's end reaches the viewport edge, pauses again,
 * then scrolls on by the rest of the text-plus-gap width before starting over.
 */
package com.solrora.focus

object OverlayMarqueeMotion {
    const val START_PAUSE_MS = 1_200L
    const val END_PAUSE_MS = 1_000L

    fun offset(
        elapsedMillis: Long,
        textWidth: Float,
        viewportWidth: Float,
        gap: Float,
        pixelsPerSecond: Float
    ): Float {
        if (textWidth <= viewportWidth || viewportWidth <= 0f || pixelsPerSecond <= 0f) return 0f

        val overflow = (textWidth - viewportWidth).toDouble()
        val cycleWidth = (textWidth + gap.coerceAtLeast(0f)).toDouble()
        val pixelsPerMillisecond = pixelsPerSecond / 1_000.0
        val scrollDuration = overflow / pixelsPerMillisecond
        val endTransitionStart = START_PAUSE_MS + scrollDuration
        // Example: text 300, viewport 200, gap 20 at 100 px/s gives overflow 100 and a 1000 ms
        // scroll. The end pause starts at 2200 ms and the cycle lasts 2200 + 1000 + 2200 = 5400
        // ms.
        val cycleDuration = endTransitionStart + END_PAUSE_MS + (cycleWidth - overflow) / pixelsPerMillisecond
        val time = elapsedMillis.coerceAtLeast(0L) % cycleDuration

        return when {
            time < START_PAUSE_MS -> 0f
            time < endTransitionStart -> ((time - START_PAUSE_MS) * pixelsPerMillisecond).toFloat()
            time < endTransitionStart + END_PAUSE_MS -> overflow.toFloat()
            else -> (overflow + (time - endTransitionStart - END_PAUSE_MS) * pixelsPerMillisecond).toFloat()
        }.coerceIn(0f, cycleWidth.toFloat())
    }
}
