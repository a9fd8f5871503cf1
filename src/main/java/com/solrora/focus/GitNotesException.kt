package com.solrora.focus

/**
 * A sync failure carrying its kind and, optionally, a GitNotesSyncResult reached before it failed.
 */
class GitNotesException(
    val kind: GitNotesErrorKind,
    message: String,
    val partialResult: GitNotesSyncResult? = null,
) : Exception(message)
