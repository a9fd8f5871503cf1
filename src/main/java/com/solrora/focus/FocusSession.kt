package com.solrora.focus

/**
 * One focus or break session as FocusStore keeps it. status is one of running, paused, completed,
 * stopped; the deadline fields are 0 unless it is running.
 */
data class FocusSession(
    val id: String,
    val task: String,
    val durationMinutes: Int,
    val isBreak: Boolean,
    val startedAt: Long,
    val status: String,
    val remainingMillis: Long,
    val deadlineElapsed: Long,
    val deadlineWall: Long,
    val bootCount: Int,
    val endedAt: Long,
    val notes: List<FocusNote>,
    val draft: String,
    val isRemote: Boolean = false,
    val syncUpdatedAt: Long = maxOf(startedAt, endedAt)
)
