package com.solrora.focus

/**
 * Immutable note record with id, text, creation timestamp and task label.
 */
data class GitNotesNote(
    val id: String,
    val text: String,
    val createdAt: Long,
    val task: String,
)
