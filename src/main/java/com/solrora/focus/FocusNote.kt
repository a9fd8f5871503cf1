/*
 * Holds a piece of note text with its id and creation time.
 */
package com.solrora.focus

data class FocusNote(
    val id: String,
    val text: String,
    val createdAt: Long
)
