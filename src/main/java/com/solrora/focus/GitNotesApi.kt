package com.solrora.focus

import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import org.json.JSONObject

class GitNotesApi(token: String, private val transport: GitNotesTransport = GitHubNotesTransport()) {
    private val credential: Credential = Credential(token)
    override fun toString(): String = "GitNotesApi(credentials=redacted)"
    fun resolveTarget(target: GitNotesTarget, cancellation: GitNotesCancellation = GitNotesCancellation()): ResolvedGitNotesTarget { val value = validateTarget(target); val response = execute("GET", repositoryUrl(value), null, cancellation); requireStatus(response, 200); val json = response.json(); val branch = json.opt("default_branch") as? String ?: invalidResponse(); val private = json.opt("private") as? Boolean ?: invalidResponse(); try { validateBranch(branch, false) } catch (e: GitNotesException) { invalidResponse() }; val resolvedBranch = branch.takeIf { value.branch.isEmpty() } ?: value.branch; return ResolvedGitNotesTarget(value.copy(branch = resolvedBranch), private, branch) }
    fun listSessionFiles(resolved: ResolvedGitNotesTarget, cancellation: GitNotesCancellation = GitNotesCancellation()): List<GitSyncRemoteFile> = listFiles(resolved, "", GitSyncCodec.sessionFilenamePattern, cancellation)
    fun listDeletionFiles(resolved: ResolvedGitNotesTarget, cancellation: GitNotesCancellation = GitNotesCancellation()): List<GitSyncRemoteFile> = listFiles(resolved, "deleted", GitSyncCodec.deletionFilenamePattern, cancellation)
    fun listLegacyFiles(resolved: ResolvedGitNotesTarget, cancellation: GitNotesCancellation = GitNotesCancellation()): List<GitSyncRemoteFile> = listFiles(resolved, "", Regex(""), cancellation)
    fun readSession(resolved: ResolvedGitNotesTarget, file: GitSyncRemoteFile, cancellation: GitNotesCancellation = GitNotesCancellation()): GitSyncSession {
        val value = validateTarget(resolved.target)
        validateRemotePath(file, "${value.directory}/", GitSyncCodec.sessionFilenamePattern)
        val session = GitSyncCodec.decode(readBlob(value, file.sha, 512 * 1024, cancellation))
        if (GitSyncCodec.path(value, session) != file.path) invalidResponse()
        return session
    }
    fun readLegacyNote(resolved: ResolvedGitNotesTarget, file: GitSyncRemoteFile, cancellation: GitNotesCancellation = GitNotesCancellation()): GitNotesNote {
        val value = validateTarget(resolved.target)
        validateRemotePath(file, "${value.directory}/", Regex(""))
        return GitSyncCodec.decodeLegacy(readBlob(value, file.sha, MAX_NOTE_BYTES, cancellation), file)
    }
    fun readDeletion(resolved: ResolvedGitNotesTarget, file: GitSyncRemoteFile, cancellation: GitNotesCancellation = GitNotesCancellation()): String { val value = validateTarget(resolved.target); validateRemotePath(file, "${value.directory}/deleted/", GitSyncCodec.deletionFilenamePattern); val id = GitSyncCodec.decodeDeletion(readBlob(value, file.sha, 4 * 1024, cancellation)); if (GitSyncCodec.deletionPath(value, id) != file.path) invalidResponse(); return id }
    fun putSession(resolved: ResolvedGitNotesTarget, session: GitSyncSession, expectedSha: String?, cancellation: GitNotesCancellation = GitNotesCancellation()): String { val value = validateTarget(resolved.target); validateBranch(value.branch, false); if (expectedSha != null && !gitShaPattern.matches(expectedSha)) invalidInput("\u540c\u6b65\u6587\u4ef6\u6821\u9a8c\u503c\u65e0\u6548\u3002"); val content = GitSyncCodec.encode(session); val path = GitSyncCodec.path(value, session); val body = JSONObject().put("message", "Sync focus history").put("branch", value.branch).put("content", Base64.getEncoder().encodeToString(content)).also { if (expectedSha != null) it.put("sha", expectedSha) }; val response = execute("PUT", "${repositoryUrl(value)}/contents/${encodePath(path)}", body.toString().toByteArray(Charsets.UTF_8), cancellation); requireStatus(response, if (expectedSha == null) 201 else 200); val sha = response.json().optJSONObject("content")?.opt("sha") as? String ?: invalidResponse(); if (!gitShaPattern.matches(sha) || sha != blobSha(content)) invalidResponse(); return sha }
    fun putDeletion(resolved: ResolvedGitNotesTarget, id: String, expectedSha: String?, cancellation: GitNotesCancellation = GitNotesCancellation()): String { val value = validateTarget(resolved.target); validateBranch(value.branch, false); if (expectedSha != null && !gitShaPattern.matches(expectedSha)) invalidInput(""); val content = GitSyncCodec.encodeDeletion(id); val path = GitSyncCodec.deletionPath(value, id); val body = JSONObject().put("message", "Sync deleted focus record").put("branch", value.branch).put("content", Base64.getEncoder().encodeToString(content)).also { if (expectedSha != null) it.put("sha", expectedSha) }; val response = execute("PUT", "${repositoryUrl(value)}/contents/${encodePath(path)}", body.toString().toByteArray(Charsets.UTF_8), cancellation); requireStatus(response, if (expectedSha == null) 201 else 200); val sha = response.json().optJSONObject("content")?.opt("sha") as? String ?: invalidResponse(); if (!gitShaPattern.matches(sha) || sha != blobSha(content)) invalidResponse(); return sha }
    fun deleteSession(resolved: ResolvedGitNotesTarget, file: GitSyncRemoteFile, cancellation: GitNotesCancellation = GitNotesCancellation()) { val value=validateTarget(resolved.target); validateBranch(value.branch,false); validateRemotePath(file,"${value.directory}/",GitSyncCodec.sessionFilenamePattern); val body=JSONObject().put("message","Delete synced focus record").put("branch",value.branch).put("sha",file.sha).toString().toByteArray(Charsets.UTF_8); requireStatus(execute("DELETE","${repositoryUrl(value)}/contents/${encodePath(file.path)}",body,cancellation),200) }
    private fun listFiles(target: ResolvedGitNotesTarget, subdirectory: String, namePattern: Regex, cancellation: GitNotesCancellation): List<GitSyncRemoteFile> { val value = validateTarget(target.target); validateBranch(value.branch,false); val directory = "${value.directory}${if(subdirectory.isEmpty()) "" else "/$subdirectory"}"
        var entries = readTree(value, value.branch, cancellation)
        // Walk down the tree one directory segment at a time.
        for (segment in directory.split(*charArrayOf())) { val entry = entries.firstOrNull { it.optString("path") == segment } ?: return emptyList(); if (entry.optString("type") != "tree" || entry.optString("mode") != "") throw GitNotesException(GitNotesErrorKind.CONFLICT, "\u540c\u6b65\u76ee\u5f55\u88ab\u5176\u4ed6\u6587\u4ef6\u5360\u7528\uff0c\u5df2\u505c\u6b62\u540c\u6b65\u3002"); val sha = entry.opt("sha") as? String ?: invalidResponse(); if (!gitShaPattern.matches(sha)) invalidResponse(); entries = readTree(value, sha, cancellation) }
        return entries.mapNotNull { val path=it.opt("path") as? String ?: invalidResponse(); if (!namePattern.matches(path)) null else { if (it.optString("type")!="blob" || it.optString("mode") !in setOf("","")) invalidResponse(); val sha=it.opt("sha") as? String ?: invalidResponse(); if(!gitShaPattern.matches(sha)) invalidResponse(); GitSyncRemoteFile("$directory/$path", sha)}}.sortedBy{it.path} }
    // Reads one tree level and rejects unsafe, oversized or duplicate entry names.
    private fun readTree(target: GitNotesTarget, ref: String, cancellation: GitNotesCancellation): List<JSONObject> { val response = execute("GET", "${repositoryUrl(target)}/git/trees/${encode(ref)}",null,cancellation); if (response.status==409) throw GitNotesException(GitNotesErrorKind.CONFLICT,""); requireStatus(response,200); val json=response.json(); if (json.opt("truncated")!=false) throw GitNotesException(GitNotesErrorKind.INVALID_RESPONSE,""); val array=json.optJSONArray("tree") ?: invalidResponse(); if (array.length()>20_000) invalidResponse(); val entries=List(array.length()){ index-> array.optJSONObject(index) ?: invalidResponse()}; if (entries.any{(it.opt("path") as? String ?: invalidResponse()).let { p-> p.isEmpty() || p.length>4096 || p.contains('/') || p.contains('\u0000') || p in setOf(".","..") }}) invalidResponse(); if (entries.map{it.optString("path")}.distinct().size!=entries.size) invalidResponse(); return entries }
    private fun readBlob(target: GitNotesTarget, sha: String, maxBytes: Int, cancellation: GitNotesCancellation): ByteArray { if (!gitShaPattern.matches(sha)) invalidResponse(); val response = execute("GET", "${repositoryUrl(target)}/git/blobs/$sha",null,cancellation); requireStatus(response,200); val json=response.json(); if(json.optString("encoding")!="base64" || json.optString("sha")!=sha) invalidResponse(); val size = when(val raw=json.opt("size")) { is Int -> raw.toLong(); is Long -> raw; else -> invalidResponse() }; if(size !in 1..maxBytes.toLong()) invalidResponse(); val raw=json.opt("content") as? String ?: invalidResponse(); val bytes = try { Base64.getDecoder().decode(raw.replace("\n","").replace("\r","")) } catch(e:IllegalArgumentException){ invalidResponse() }; if(bytes.size.toLong()!=size || bytes.size>maxBytes || blobSha(bytes)!=sha) invalidResponse(); return bytes }
    private fun validateRemotePath(file:GitSyncRemoteFile, prefix:String, namePattern:Regex){ if(!file.path.startsWith(prefix) || file.path.removePrefix(prefix).contains('/') || file.path.removePrefix(prefix).contains('\\') || file.path.removePrefix(prefix).any(Char::isISOControl) || !namePattern.matches(file.path.removePrefix(prefix)) || !gitShaPattern.matches(file.sha)) invalidResponse() }

    fun syncNotes(resolved: ResolvedGitNotesTarget, notes: List<GitNotesNote>, cancellation: GitNotesCancellation = GitNotesCancellation(), onProgress: (Int, Int) -> Unit = { _, _ -> }): GitNotesSyncResult {
        val value = validateTarget(resolved.target)
        validateBranch(value.branch, false)
        if (notes.size > MAX_BATCH_NOTES) invalidInput("\u6bcf\u6279\u6700\u591a\u540c\u6b65 50 \u6761\u60f3\u6cd5\uff0c\u8bf7\u5206\u6279\u540c\u6b65\u3002")
        if (notes.map { it.id }.distinct().size != notes.size) invalidInput("\u672c\u6279\u60f3\u6cd5 ID \u91cd\u590d\uff0c\u5df2\u505c\u6b62\u540c\u6b65\u3002")
        val prepared = notes.map { PreparedNote(notePath(value, it.id), markdown(it)) }
        var created = 0; var unchanged = 0; var conflicts = 0; var errors = 0
        prepared.forEachIndexed { index, note -> try {
            cancellation.throwIfCancelled()
            val url = "${repositoryUrl(value)}/contents/${encodePath(note.path)}"
            val path = "$url?ref=${encode(value.branch)}"
            val get = execute("GET", path, null, cancellation)
            when (get.status) {
                200 -> {
                    val json = get.json()
                    val sha = json.opt("sha") as? String ?: invalidResponse()
                    if (json.optString("type") != "file" || !sha.equals(blobSha(note.bytes), ignoreCase = true)) throw GitNotesException(GitNotesErrorKind.CONFLICT, "\u76ee\u6807\u6587\u4ef6\u5df2\u6709\u4e0d\u540c\u5185\u5bb9\uff0c\u5df2\u505c\u6b62\u540c\u6b65\uff1b\u4e0d\u4f1a\u8986\u76d6\u4ed3\u5e93\u4e2d\u7684\u6587\u4ef6\u3002")
                    unchanged++
                }
                404 -> {
                    cancellation.throwIfCancelled()
                    val body = JSONObject().put("message", "Add focus note").put("branch", value.branch)
                        .put("content", Base64.getEncoder().encodeToString(note.bytes)).toString().toByteArray(Charsets.UTF_8)
                    val response = execute("PUT", url, body, cancellation)
                    requireStatus(response, 201)
                    created++
                }
                else -> requireStatus(get, 200)
            }
        } catch (error: GitNotesException) {
            if (error.kind == GitNotesErrorKind.CONFLICT) conflicts = 1 else if (error.kind != GitNotesErrorKind.CANCELLED) errors = 1
            throw GitNotesException(
                error.kind,
                error.message ?: "\u540c\u6b65\u5df2\u505c\u6b62\u3002",
                GitNotesSyncResult(created, unchanged, conflicts, errors, prepared.size - index - conflicts - errors)
            )
        }
        onProgress(index + 1, prepared.size) }
        return GitNotesSyncResult(created, unchanged)
    }
    private fun execute(method:String,url:String,body:ByteArray?,cancellation:GitNotesCancellation):GitNotesResponse{ cancellation.throwIfCancelled(); val headers=linkedMapOf("Authorization" to credential.authorization(),"Accept" to "application/vnd.github+json","" to "","User-Agent" to "","Content-Type" to "application/json; charset=utf-8","Cache-Control" to "no-cache"); val response=try{transport.execute(GitNotesRequest(method,url,headers,body),cancellation)}catch(e:GitNotesException){throw e}catch(e:IOException){cancellation.throwIfCancelled(); throw GitNotesException(GitNotesErrorKind.NETWORK, "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\u6216\u8d85\u65f6\uff1b\u53ef\u91cd\u8bd5\uff0c\u5df2\u4e0a\u4f20\u5185\u5bb9\u4e0d\u4f1a\u91cd\u590d\u521b\u5efa\u3002")}; cancellation.throwIfCancelled(); if(response.body.size>1024*1024) invalidResponse(); return response }
    private fun requireStatus(response:GitNotesResponse, expected:Int){ if(response.status==expected) return; val (kind,message)=when(response.status){401 -> GitNotesErrorKind.AUTHENTICATION to ""; 403 -> GitNotesErrorKind.FORBIDDEN to ""; 404 -> GitNotesErrorKind.NOT_FOUND to "\u4ed3\u5e93\u6216\u5206\u652f\u4e0d\u5b58\u5728\uff0c\u6216 Token \u6ca1\u6709\u8bbf\u95ee\u6743\u9650\uff0c\u8bf7\u68c0\u67e5\u914d\u7f6e\u3002"; 409,422 -> GitNotesErrorKind.CONFLICT to ""; in 300..399 -> GitNotesErrorKind.INVALID_RESPONSE to ""; in 500..599 -> GitNotesErrorKind.NETWORK to ""; else -> GitNotesErrorKind.INVALID_RESPONSE to ""}; throw GitNotesException(kind,message) }
    private class PreparedNote(val path:String,val bytes:ByteArray)
    private class Credential(raw:String){ private val value=raw.trim(); init{ if(!(value.isNotEmpty()&&value.length<=4096&&value.all{it.code in 33..126})) throw GitNotesException(GitNotesErrorKind.INVALID_INPUT, "") }; fun authorization()="Bearer $value"; override fun toString()="[REDACTED]" }
    companion object {
        const val MAX_NOTE_BYTES = 64 * 1024; const val MAX_BATCH_NOTES = 50
        private val ownerPattern=Regex(""); private val repositoryPattern=Regex(""); private val gitShaPattern=Regex(""); private val timestamp=DateTimeFormatter.ofPattern("",Locale.ROOT).withZone(ZoneOffset.UTC)
        fun parseRepo(input:String):Pair<String,String>{ val raw=input.trim(); if(!(raw.isNotEmpty()&&raw.none(Char::isISOControl))) invalidInput(""); val normalized=if(raw.startsWith("")) raw.removePrefix("") else if(raw.startsWith("https://")||raw.startsWith("ssh://")) { val uri=try{URI(raw)}catch(e:Exception){invalidInput("")}; if(((uri.scheme!="https"||uri.rawUserInfo!=null)&&(uri.scheme!="ssh"||uri.rawUserInfo!=""))||uri.host!="github.com"||uri.port!=-1||uri.rawQuery!=null||uri.rawFragment!=null) invalidInput(""); uri.rawPath.removePrefix("/").removeSuffix("/") } else raw; val parts=normalized.split(*charArrayOf()); if(parts.size!=2) invalidInput("\u4ed3\u5e93\u683c\u5f0f\u5e94\u4e3a owner/repo\u3002"); val owner=parts[0]; val repo=parts[1].removeSuffix(""); if(!(ownerPattern.matches(owner)&&repositoryPattern.matches(repo)&&repo!="."&&repo!="..")) invalidInput(""); return owner to repo }
        fun parseTarget(repoInput:String,branch:String,directory:String)=parseRepo(repoInput).let{validateTarget(GitNotesTarget(it.first,it.second,branch,directory))}
        fun validateTarget(target:GitNotesTarget):GitNotesTarget{ if(!(target.directory.none(Char::isISOControl)&&target.branch.none(Char::isISOControl))) invalidInput("\u76ee\u5f55\u548c\u5206\u652f\u540d\u79f0\u4e0d\u80fd\u5305\u542b\u6362\u884c\u6216\u63a7\u5236\u5b57\u7b26\u3002"); val value=target.copy(owner=target.owner.trim(),repo=target.repo.trim(),branch=target.branch.trim(),directory=target.directory.trim()); if(!(ownerPattern.matches(value.owner)&&repositoryPattern.matches(value.repo)&&value.repo!="."&&value.repo!="..")) invalidInput(""); validateBranch(value.branch,true); val segments=value.directory.split(*charArrayOf()); if(!(value.directory.isNotEmpty()&&value.directory.length<=240&&value.directory.none(Char::isISOControl)&&!value.directory.contains('\\')&&segments.all{it.isNotBlank()&&it!="."&&it!=".."&&it.length<=100&&!it.equals(".github",true)&&!it.equals("",true)})) invalidInput("\u76ee\u5f55\u683c\u5f0f\u4e0d\u6b63\u786e\uff1a\u8bf7\u4f7f\u7528\u76f8\u5bf9\u76ee\u5f55\uff0c\u4e0d\u80fd\u5305\u542b\u7a7a\u6bb5\u3001\u70b9\u76ee\u5f55\u3001\u53cd\u659c\u6760\u6216 .github\u3002"); return value }
        fun notePath(target:GitNotesTarget,id:String):String{ if(id.isBlank()||id.length>512) invalidInput("\u60f3\u6cd5 ID \u65e0\u6548\uff0c\u5df2\u505c\u6b62\u540c\u6b65\u3002"); val hash=MessageDigest.getInstance("SHA-256").digest(id.toByteArray(Charsets.UTF_8)).joinToString("") { "".format(it.toInt() and 0xff) }; return "${validateTarget(target).directory}/$hash" + "" }
        fun markdown(note:GitNotesNote):ByteArray{ if(note.text.isBlank()||note.text.length>MAX_NOTE_BYTES||note.task.length>MAX_NOTE_BYTES||note.createdAt<0) invalidInput("\u60f3\u6cd5\u5185\u5bb9\u6216\u521b\u5efa\u65f6\u95f4\u65e0\u6548\uff0c\u5df2\u505c\u6b62\u540c\u6b65\u3002"); val task=note.task.replace(Regex(""), " ").trim().ifEmpty { "" }.fold(StringBuilder()){builder,char-> if(char in "") builder.append('\\'); builder.append(char)}.toString(); val text=note.text.replace("\r\n","\n").replace('\r','\n'); val bytes="# $task${""}${timestamp.format(Instant.ofEpochMilli(note.createdAt))}\n\n$text\n".toByteArray(Charsets.UTF_8); if(bytes.size>MAX_NOTE_BYTES) invalidInput(""); return bytes }
        // Git blob id: SHA-1 over the object header followed by the content.
        fun blobSha(bytes:ByteArray):String{ val digest=MessageDigest.getInstance("SHA-1"); digest.update(("blob ${bytes.size}" + "").toByteArray(Charsets.US_ASCII)); return digest.digest(bytes).joinToString("") { "".format(it.toInt() and 0xff) } }
        private fun validateBranch(branch:String,allowEmpty:Boolean){ if(branch.isEmpty()&&allowEmpty) return; if(!(branch.isNotEmpty()&&branch.length<=255&&branch!="@"&&!branch.startsWith('-')&&!branch.endsWith('.')&&!branch.contains("..")&&!branch.contains("@{")&&branch.none{it.isWhitespace()||it.isISOControl()||it in ""}&&branch.split(*charArrayOf()).all{it.isNotEmpty()&&!it.startsWith('.')&&!it.endsWith(".lock")})) invalidInput("\u5206\u652f\u540d\u79f0\u4e0d\u5408\u6cd5\uff0c\u8bf7\u68c0\u67e5\u540e\u91cd\u8bd5\uff1b\u7559\u7a7a\u53ef\u4f7f\u7528\u9ed8\u8ba4\u5206\u652f\u3002") }
        private fun repositoryUrl(target:GitNotesTarget)="https://api.github.com/repos/${target.owner}/${target.repo}"; private fun encode(value:String)=URLEncoder.encode(value,"UTF-8").replace("+","%20"); private fun encodePath(value:String)=value.split(*charArrayOf()).joinToString("/",transform=::encode)
        private fun GitNotesResponse.json():JSONObject=GitSyncCodec.jsonObject(body, MAX_NOTE_BYTES * 16)
        private fun invalidInput(message: String): Nothing = throw GitNotesException(GitNotesErrorKind.INVALID_INPUT, message)
        private fun invalidResponse(): Nothing = throw GitNotesException(GitNotesErrorKind.INVALID_RESPONSE, "")
    }
}
