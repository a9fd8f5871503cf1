package com.solrora.focus

import java.time.LocalDate

/**
 * One local day of history: focused time of focus sessions (breaks excluded), completed focus
 * sessions and notes saved that day.
 */
data class FocusDaySummary(
    val date: LocalDate,
    val focusedMillis: Long,
    val completedCount: Int,
    val noteCount: Int
) {
    val minutes: Long
        get() = focusedMillis / 60_000L
}
