/*
 * Holds the repository, branch, target directory and access token used for note sync.
 */
package com.solrora.focus

class GitNotesConfig(
    val repository: String = "",
    val branch: String = "",
    val directory: String = "fufan-notes",
    val token: String = "",
)
