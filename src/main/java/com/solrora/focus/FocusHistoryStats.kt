package com.solrora.focus

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object FocusHistoryStats {
    fun dailySummary(sessions: List<FocusSession>, now: Long, zone: ZoneId): Map<LocalDate, FocusDaySummary> {
        val totals = mutableMapOf<LocalDate, FocusDaySummary>()
        fun day(millis: Long) = Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()
        fun add(date: LocalDate, focused: Long = 0L, completed: Int = 0, notes: Int = 0) {
            val total = totals[date] ?: FocusDaySummary(date, 0L, 0, 0)
            totals[date] = total.copy(
                focusedMillis = total.focusedMillis + focused,
                completedCount = total.completedCount + completed,
                noteCount = total.noteCount + notes
            )
        }
        for (session in sessions) {
            session.notes.forEach { add(day(it.createdAt), notes = 1) }
            if (session.isBreak) continue
            // A running session counts up to now, clamped as FocusStore.remaining clamps it.
            val remaining = if (session.status == "running" && !session.isRemote) {
                (session.deadlineWall - now).coerceIn(0L, session.remainingMillis)
            } else session.remainingMillis
            val focused = (session.durationMinutes * 60_000L - remaining).coerceAtLeast(0L)
            add(day(session.startedAt), focused, if (session.status == "completed") 1 else 0)
        }
        return totals
    }

    /**
     * Whole minutes and hours when wholeMinutes is set, otherwise minutes and seconds.
     */
    fun formatDuration(millis: Long, wholeMinutes: Boolean): String {
        if (millis <= 0L) return "0分钟"
        val totalSeconds = millis / 1_000L
        if (!wholeMinutes) {
            if (totalSeconds == 0L) return "不足1秒"
            val minutes = totalSeconds / 60L
            val seconds = totalSeconds % 60L
            return when {
                minutes == 0L -> "${seconds}秒"
                seconds == 0L -> "${minutes}分钟"
                else -> "${minutes}分钟 ${seconds}秒"
            }
        }
        val totalMinutes = totalSeconds / 60L
        if (totalMinutes == 0L) return "不足1分钟"
        val hours = totalMinutes / 60L
        val minutes = totalMinutes % 60L
        return when {
            hours == 0L -> "${minutes}分钟"
            minutes == 0L -> "${hours}小时"
            else -> "${hours}小时 ${minutes}分钟"
        }
    }
}
