// Stand-in for the app's update server (updates.example), holding only the calls AppUpdateController
// makes: GET /api/updates/<package> answers {"latest": the newest release filed for that package, or
// null}, and GET /api/download/<uuid> serves that release's apk. It reads the folder it is given on
// every request: <folder>/<package>/<release>.json is a release as the server keeps it (packageName,
// versionName, versionCode, minSdk, notes, and notes_en/notes_ja if any), <release>.apk beside it is
// the file, whose sha256 and size are computed from it. A release's uuid comes from its package and
// file name, so its links stay the same from one request to the next.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

class UpdateStub(private val folder: File) : HttpHandler {
    private class Release(val json: JSONObject, val apk: File, val uuid: String)

    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val (status, type, body) = when {
            exchange.requestMethod != "GET" -> Triple(405, null, null)
            path.startsWith(UPDATES) -> {
                val latest = releases(path.removePrefix(UPDATES)).maxByOrNull { it.json.getLong("versionCode") }
                Triple(200, "application/json; charset=utf-8", JSONObject().put("latest", latest?.json ?: JSONObject.NULL).toString().toByteArray())
            }
            path.startsWith(DOWNLOAD) -> {
                val uuid = path.removePrefix(DOWNLOAD)
                val release = folder.listFiles().orEmpty().flatMap { releases(it.name) }.firstOrNull { it.uuid == uuid }
                if (release == null) Triple(404, null, null) else Triple(200, "application/vnd.android.package-archive", release.apk.readBytes())
            }
            else -> Triple(404, null, null)
        }
        type?.let { exchange.responseHeaders.add("Content-Type", it) }
        exchange.sendResponseHeaders(status, body?.size?.toLong() ?: -1)
        exchange.responseBody.use { out -> body?.let { out.write(it) } }
    }

    private fun releases(packageName: String): List<Release> =
        File(folder, packageName).listFiles { file -> file.name.endsWith(".json") }.orEmpty().map { descriptor ->
            val apk = File(descriptor.parentFile, descriptor.name.removeSuffix(".json") + ".apk")
            val uuid = UUID.nameUUIDFromBytes("$packageName/${apk.name}".toByteArray()).toString()
            val sha256 = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
            val json = JSONObject(descriptor.readText()).put("sha256", sha256).put("size", apk.length())
                .put("apkUrl", "https://updates.example$DOWNLOAD$uuid").put("downloadPageUrl", "https://updates.example/d/$uuid")
            Release(json, apk, uuid)
        }

    private companion object {
        const val UPDATES = "/api/updates/"
        const val DOWNLOAD = "/api/download/"
    }
}
