/*
 * Immutable tally of sync outcomes, with every count defaulting to zero.
 */
package com.solrora.focus

data class GitNotesSyncResult(
    val created: Int = 0,
    val skipped: Int = 0,
    val conflicts: Int = 0,
    val failed: Int = 0,
    val remaining: Int = 0,
) {
    /**
     * Leaves out remaining, so it counts only the items already handled.
     */
    val processed: Int get() = created + skipped + conflicts + failed
}
