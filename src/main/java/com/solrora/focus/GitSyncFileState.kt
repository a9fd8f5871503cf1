/*
 * Describes one file by id, title, path and state text; detail may be omitted.
 */
package com.solrora.focus

data class GitSyncFileState(
    val id: String,
    val title: String,
    val path: String,
    val state: String,
    val detail: String = ""
)
