/*
 * Performs one GitNotesRequest against the GitHub API over HttpURLConnection, returning status and
 * body as a GitNotesResponse and turning failures into GitNotesException kinds. The
 * GitNotesCancellation is checked before connecting, after sending and before each read. It holds
 * the live connection from attach to detach, so cancel() on another thread can disconnect it.
 */
package com.solrora.focus

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

class GitHubNotesTransport : GitNotesTransport {
    override fun execute(request: GitNotesRequest, cancellation: GitNotesCancellation): GitNotesResponse {
        cancellation.throwIfCancelled()
        val url = try {
            URI(request.url)
        } catch (_: Exception) {
            throw GitNotesException(GitNotesErrorKind.INVALID_INPUT, "GitHub 请求地址无效。")
        }
        // The URL must be https to api.github.com with no explicit port, user info or fragment,
        // and the method must be GET, PUT or DELETE. Anything else is rejected before any
        // connection is opened.
        if (url.scheme != "https" || url.host != "api.github.com" || url.port != -1 ||
            url.rawUserInfo != null || url.rawFragment != null || request.method !in setOf("GET", "PUT", "DELETE")
        ) {
            throw GitNotesException(GitNotesErrorKind.INVALID_INPUT, "仅允许连接 GitHub 官方 HTTPS 接口。")
        }
        val connection = try {
            URL(request.url).openConnection() as HttpURLConnection
        } catch (_: IOException) {
            throw GitNotesException(GitNotesErrorKind.NETWORK, "无法建立网络连接，请稍后重试。")
        } catch (_: SecurityException) {
            throw GitNotesException(GitNotesErrorKind.NETWORK, "无法建立网络连接，请检查网络权限。")
        }
        try {
            cancellation.attach(connection)
            connection.requestMethod = request.method
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            // With redirects off, a 3xx reply lands in the non-2xx branch below instead of the
            // headers being resent elsewhere.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            request.body?.let { body ->
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            cancellation.throwIfCancelled()
            val status = connection.responseCode
            if (status !in 200..299) {
                return GitNotesResponse(status, ByteArray(0))
            }
            // contentLengthLong is -1 when no length is declared, so this catches only declared
            // oversize bodies; the read loop enforces the limit as data arrives.
            if (connection.contentLengthLong > MAX_RESPONSE_BYTES) {
                throw GitNotesException(GitNotesErrorKind.INVALID_RESPONSE, "GitHub 返回的数据过大，已停止同步。")
            }
            val stream = connection.inputStream
            val buffer = ByteArrayOutputStream()
            val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
            stream.use {
                while (true) {
                    cancellation.throwIfCancelled()
                    val count = it.read(chunk)
                    if (count < 0) {
                        break
                    }
                    // For example, with 1,048,000 bytes buffered, a 600-byte chunk gives
                    // 1,048,600, which exceeds 1,048,576 and aborts before writing.
                    if (buffer.size() + count > MAX_RESPONSE_BYTES) {
                        throw GitNotesException(GitNotesErrorKind.INVALID_RESPONSE, "GitHub 返回的数据过大，已停止同步。")
                    }
                    buffer.write(chunk, 0, count)
                }
            }
            return GitNotesResponse(status, buffer.toByteArray())
        } catch (error: IOException) {
            // An IOException caused by cancel() disconnecting the connection is reported as
            // CANCELLED rather than NETWORK.
            cancellation.throwIfCancelled()
            throw GitNotesException(GitNotesErrorKind.NETWORK, "网络连接失败或超时；可重试，已上传内容不会重复创建。")
        } catch (_: SecurityException) {
            throw GitNotesException(GitNotesErrorKind.NETWORK, "无法建立网络连接，请检查网络权限。")
        } catch (error: RuntimeException) {
            // The JDK's connection, disconnected by cancel() while it retries a failed read, fails
            // with an unchecked exception instead of an IOException.
            cancellation.throwIfCancelled()
            throw error
        } finally {
            // Runs on every exit, so the cancellation no longer holds this connection and a later
            // cancel() cannot reach it.
            cancellation.detach(connection)
            connection.disconnect()
        }
    }

    companion object {
        const val MAX_RESPONSE_BYTES = 1_048_576
    }
}
