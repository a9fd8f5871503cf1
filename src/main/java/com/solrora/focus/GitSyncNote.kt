/*
 * Holds one note's id, text and creation time, listed inside GitSyncSession.notes.
 */
package com.solrora.focus

data class GitSyncNote(val id: String, val text: String, val createdAt: Long)
