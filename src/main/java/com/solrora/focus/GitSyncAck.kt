/*
 * Immutable value pairing an id and a fingerprint with a sha, all held as strings.
 */
package com.solrora.focus

data class GitSyncAck(
    val id: String,
    val fingerprint: String,
    val sha: String,
)
