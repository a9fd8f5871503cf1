package com.solrora.focus

class GitNotesRequest(
    val method: String,
    val url: String,
    val headers: Map<String, String>,
    val body: ByteArray? = null,
) {
    /**
     * Prints only the method, leaving out the url, headers and body.
     */
    override fun toString(): String = "GitNotesRequest(method=$method, credentials/content=redacted)"
}
