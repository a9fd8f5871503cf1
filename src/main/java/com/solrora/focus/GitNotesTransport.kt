/*
 * Runs one GitNotesRequest and returns its GitNotesResponse, given a cancellation handle with the
 * call.
 */
package com.solrora.focus

interface GitNotesTransport {
    fun execute(
        request: GitNotesRequest,
        cancellation: GitNotesCancellation,
    ): GitNotesResponse
}
