/*
 * Checks that FocusHistoryStats.dailySummary groups sessions and notes by local day in UTC+8, and
 * that formatDuration renders both whole-minute and second-level durations.
 */
package com.solrora.focus

import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test

class FocusHistoryStatsTest {
    private val zone = ZoneOffset.ofHours(8)
    private val day = LocalDate.of(2026, 12, 17)
    private fun at(date: LocalDate, hour: Int) = date.atTime(hour, 0).toInstant(zone).toEpochMilli()

    /**
     * The id joins the start time and isBreak, so a focus session and a break at the same start
     * stay distinct. Each note timestamp becomes one note at that time.
     */
    private fun session(
        start: Long, minutes: Int, status: String, remaining: Long,
        isBreak: Boolean = false, deadlineWall: Long = 0L, notes: List<Long> = emptyList()
    ) = FocusSession(
        "id$start$isBreak", "读书", minutes, isBreak, start, status, remaining, 0L, deadlineWall, 1, 0L,
        notes.map { FocusNote("n$it", "记", it) }, ""
    )

    @Test
    fun dailySummaryCountsFocusTimeCompletionsAndNotesPerLocalDay() {
        val now = at(day, 23)
        val totals = FocusHistoryStats.dailySummary(
            listOf(
                session(at(day, 9), 25, "completed", 0L, notes = listOf(at(day, 9), at(day.minusDays(1), 23))),
                session(at(day, 10), 25, "stopped", 10 * 60_000L),
                // Only the time until now counts for a running session.
                session(at(day, 22) + 55 * 60_000L, 25, "running", 25 * 60_000L, deadlineWall = now + 20 * 60_000L),
                session(at(day, 11), 30, "completed", 0L, isBreak = true),
                // 00:30 local time belongs to the 17th, though it is the 16th in UTC.
                session(day.atTime(0, 30).toInstant(zone).toEpochMilli(), 5, "completed", 0L)
            ),
            now,
            zone
        )
        // Focus time is 25 for the completed session, plus 15 for the one stopped with 10 of 25
        // minutes left, plus 5 for the running one started at 22:55 up to 23:00, plus the 5-minute
        // 00:30 session. The break is excluded. That gives two completions and one note on the
        // 17th.
        assertEquals(FocusDaySummary(day, (25 + 15 + 5 + 5) * 60_000L, 2, 1), totals[day])
        assertEquals(FocusDaySummary(day.minusDays(1), 0L, 0, 1), totals[day.minusDays(1)])
        assertEquals(50L, totals[day]!!.minutes)
        assertEquals("0分钟", FocusHistoryStats.formatDuration(0L, true))
        assertEquals("不足1分钟", FocusHistoryStats.formatDuration(59_000L, true))
        assertEquals("1小时 30分钟", FocusHistoryStats.formatDuration(90 * 60_000L, true))
        assertEquals("1分钟 5秒", FocusHistoryStats.formatDuration(65_000L, false))
    }
}
