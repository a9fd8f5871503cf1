/*
 * Names an owner and a repo, plus a branch that defaults to empty and a notes directory.
 */
package com.solrora.focus

data class GitNotesTarget(
    val owner: String,
    val repo: String,
    val branch: String = "",
    val directory: String = "fufan-notes",
)
