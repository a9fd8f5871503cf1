/*
 * Holds the counts for one run; deleted defaults to zero, so three arguments suffice.
 */
package com.solrora.focus

data class GitSyncRunResult(val uploaded: Int, val downloaded: Int, val unchanged: Int, val deleted: Int = 0)
