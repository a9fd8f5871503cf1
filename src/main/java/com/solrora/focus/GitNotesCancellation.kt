/*
 * Lets one thread cancel a sync running on another. cancel() sets a flag and disconnects any
 * attached HttpURLConnection, while the worker polls throwIfCancelled() and attaches its
 * connection for the length of a request.
 */
package com.solrora.focus

import java.net.HttpURLConnection

class GitNotesCancellation {
    private val lock = Any()

    @Volatile
    private var cancelled = false
    private var connection: HttpURLConnection? = null

    fun cancel() {
        val active = synchronized(lock) {
            cancelled = true
            // The connection is taken and cleared under the lock but disconnected outside it.
            connection.also { connection = null }
        }
        active?.disconnect()
    }

    @Throws(GitNotesException::class)
    fun throwIfCancelled() {
        if (cancelled || Thread.currentThread().isInterrupted) {
            throw GitNotesException(GitNotesErrorKind.CANCELLED, "同步已取消；可稍后重试，已上传内容不会重复创建。")
        }
    }

    @Throws(GitNotesException::class)
    internal fun attach(request: HttpURLConnection) {
        synchronized(lock) {
            // Because this check happens inside the lock, a racing cancel() either sees this
            // connection or makes attach throw.
            throwIfCancelled()
            connection = request
        }
    }

    internal fun detach(request: HttpURLConnection) {
        synchronized(lock) {
            if (connection === request) {
                connection = null
            }
        }
    }
}
