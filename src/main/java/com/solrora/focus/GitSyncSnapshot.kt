/*
 * Immutable status value combining flags, timestamps, repository, branch, directory, a message and
 * per-file states.
 */
package com.solrora.focus

/**
 * GitSyncSnapshot() gives configured, busy and failed false, zero timestamps and no files; derive
 * others with copy().
 */
data class GitSyncSnapshot(
    val configured: Boolean = false,
    val busy: Boolean = false,
    val failed: Boolean = false,
    val lastSuccessAt: Long = 0,
    val lastAttemptAt: Long = 0,
    val repository: String = "",
    val branch: String = "",
    val directory: String = "",
    val message: String = "",
    val files: List<GitSyncFileState> = emptyList()
)
