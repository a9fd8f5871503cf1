// Stand-in for the GitHub REST API, holding only the calls GitNotesApi makes: GET a repository,
// GET git/trees and git/blobs, GET/PUT/DELETE contents. It keeps the files of each repository's
// default branch in memory and answers as GitHub does: blob and tree shas computed as git computes
// them, 409 for the tree of a repository with no commit, 401 without the Bearer token it was
// started with, 404 for a repository it was not given.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class GitHubStub(private val token: String, vararg repositories: String) : HttpHandler {
    private class Repository(val files: MutableMap<String, ByteArray> = sortedMapOf())

    private val repositories = repositories.associate { it.lowercase() to Repository() }
    private val objects = mutableMapOf<String, Any>() // sha to a blob's bytes or a tree's entries

    /** A repository's files as they stand on its default branch. */
    @Synchronized
    fun files(repository: String): Map<String, ByteArray> = repositories.getValue(repository.lowercase()).files.toMap()

    /** Writes a file the way a person does on github.com. */
    @Synchronized
    fun write(repository: String, path: String, content: ByteArray) {
        repositories.getValue(repository.lowercase()).files[path] = content
    }

    @Synchronized
    override fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            respond(exchange)
        } catch (_: org.json.JSONException) {
            400 to JSONObject().put("message", "Problems parsing JSON")
        }
        val bytes = body?.toString()?.toByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun respond(exchange: HttpExchange): Pair<Int, Any?> {
        // Only this exact Bearer header passes, and the 401 has no body; GitHub also accepts the
        // token scheme and answers 401 with a JSON message.
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") return 401 to null
        val segments = exchange.requestURI.rawPath.split('/').drop(1).map { URLDecoder.decode(it, "UTF-8") }
        if (segments.size < 3 || segments[0] != "repos") return 404 to null
        val repository = repositories["${segments[1]}/${segments[2]}".lowercase()] ?: return 404 to null
        val files = repository.files
        val rest = segments.drop(3)
        val method = exchange.requestMethod
        return when {
            // The answer holds only default_branch and private, which is always true; GitHub's
            // answer carries many more fields.
            method == "GET" && rest.isEmpty() -> 200 to JSONObject().put("default_branch", BRANCH).put("private", true)
            method == "GET" && rest.size == 3 && rest[0] == "git" && rest[1] == "trees" -> {
                if (files.isEmpty()) return 409 to JSONObject().put("message", "Git Repository is empty.")
                val root = tree(files, "")
                @Suppress("UNCHECKED_CAST")
                val entries = objects[if (rest[2] == BRANCH) root else rest[2]] as? List<JSONObject> ?: return 404 to null
                // Only one level of entries comes back, whatever the query; GitHub returns every
                // level with recursive=1. The sha echoes the requested ref, where GitHub gives the
                // tree's own sha.
                200 to JSONObject().put("sha", rest[2]).put("tree", JSONArray(entries)).put("truncated", false)
            }
            method == "GET" && rest.size == 3 && rest[0] == "git" && rest[1] == "blobs" -> {
                val blob = objects[rest[2]] as? ByteArray ?: return 404 to null
                200 to JSONObject().put("sha", rest[2]).put("size", blob.size).put("encoding", "base64")
                    .put("content", Base64.getEncoder().encodeToString(blob))
            }
            rest.size >= 2 && rest[0] == "contents" -> contents(exchange, files, rest.drop(1).joinToString("/"))
            else -> 404 to null
        }
    }

    private fun contents(exchange: HttpExchange, files: MutableMap<String, ByteArray>, path: String): Pair<Int, Any?> {
        val current = files[path]
        if (exchange.requestMethod == "GET") {
            val ref = exchange.requestURI.rawQuery?.split('&')?.firstOrNull { it.startsWith("ref=") }?.removePrefix("ref=")
            // Only ref=main is found; GitHub also takes other branches, tags and commit shas.
            if (ref != null && URLDecoder.decode(ref, "UTF-8") != BRANCH) return 404 to null
            // A folder path gives 404 here; GitHub lists a folder's entries as an array.
            return if (current != null) 200 to describe(path, current) else 404 to null
        }
        val request = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        if (request.optString("branch", BRANCH) != BRANCH) return 404 to null
        val sha = request.optString("sha").ifEmpty { null }
        val currentSha = current?.let(::blob)
        when (exchange.requestMethod) {
            "PUT" -> {
                if (current == null && files.keys.any { it.startsWith("$path/") || path.startsWith("$it/") }) return 422 to null
                if (current != null && sha == null) return 422 to JSONObject().put("message", "\"sha\" wasn't supplied.")
                if (sha != currentSha) return 409 to JSONObject().put("message", "$path does not match $sha")
                val content = Base64.getDecoder().decode(request.getString("content"))
                files[path] = content
                // The answer holds only content; GitHub's answer also carries the new commit.
                return (if (current == null) 201 else 200) to JSONObject().put("content", describe(path, content))
            }
            "DELETE" -> {
                if (current == null) return 404 to null
                if (sha == null) return 422 to JSONObject().put("message", "\"sha\" wasn't supplied.")
                if (sha != currentSha) return 409 to JSONObject().put("message", "$path does not match $sha")
                files.remove(path)
                return 200 to JSONObject().put("content", JSONObject.NULL)
            }
        }
        return 404 to null
    }

    private fun describe(path: String, content: ByteArray) = JSONObject().put("type", "file")
        .put("name", path.substringAfterLast('/')).put("path", path).put("sha", blob(content)).put("size", content.size)

    // Git object ids: SHA-1 over "<type> <size>\0" and the content; a tree lists "<mode> <name>\0"
    // and each entry's raw id, sorted by name (a directory's name with a trailing "/").
    private fun blob(content: ByteArray): String = hash("blob", content).also { objects[it] = content }

    private fun tree(files: Map<String, ByteArray>, directory: String): String {
        val prefix = if (directory.isEmpty()) "" else "$directory/"
        val names = files.keys.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }
        val entries = names.map { it.substringBefore('/') }.distinct().map { name ->
            val isTree = names.any { it.startsWith("$name/") }
            val sha = if (isTree) tree(files, prefix + name) else blob(files.getValue(prefix + name))
            JSONObject().put("path", name).put("mode", if (isTree) "040000" else "100644")
                .put("type", if (isTree) "tree" else "blob").put("sha", sha)
        }.sortedBy { it.getString("path") + if (it.getString("type") == "tree") "/" else "" }
        val raw = ByteArrayOutputStream()
        entries.forEach {
            raw.write("${it.getString("mode").trimStart('0')} ${it.getString("path")}\u0000".toByteArray())
            raw.write(it.getString("sha").chunked(2).map { byte -> byte.toInt(16).toByte() }.toByteArray())
        }
        return hash("tree", raw.toByteArray()).also { objects[it] = entries }
    }

    private fun hash(type: String, content: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-1")
        digest.update("$type ${content.size}\u0000".toByteArray())
        return digest.digest(content).joinToString("") { "%02x".format(it) }
    }

    private companion object {
        const val BRANCH = "main"
    }
}
