package com.solrora.focus

class GitNotesResponse(
    val status: Int,
    val body: ByteArray,
) {
    /**
     * Prints only the status, leaving out the body bytes.
     */
    override fun toString(): String = "GitNotesResponse(status=$status, body=redacted)"
}
