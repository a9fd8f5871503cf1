/*
 * Immutable session record with timing fields and notes; data-class equality compares every field,
 * including the whole notes list.
 */
package com.solrora.focus

data class GitSyncSession(
    val id: String,
    val task: String,
    val durationMinutes: Int,
    val isBreak: Boolean,
    val startedAt: Long,
    val status: String,
    val remainingMillis: Long,
    val endedAt: Long,
    val updatedAt: Long,
    val notes: List<GitSyncNote>
)
