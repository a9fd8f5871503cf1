/*
 * Pairs a remote file path with its sha as an immutable value.
 */
package com.solrora.focus

data class GitSyncRemoteFile(val path: String, val sha: String)
