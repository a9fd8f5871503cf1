/*
 * Reconciles a local session store with a remote notes repository reached through GitNotesApi, in
 * one run of fixed phases. Remote deletion markers are read first and applied locally. A marker is
 * then pushed for every deleted id, and remote session files are downloaded and merged, or removed
 * when their id is deleted. After legacy note files are imported, each remaining local session is
 * uploaded with its last-known remote sha as the expected version. Callbacks report per-file
 * progress and acknowledgements, and a byte budget shared through reserve stops the run once
 * handled content grows too large.
 */
package com.solrora.focus

internal class GitSyncEngine(private val api: GitNotesApi) {
    /**
     * Returns counts of uploaded, merged, unchanged and removed sessions. A GitNotesException
     * aborts the run, but acknowledgements already passed to the callbacks stay reported.
     */
    fun run(
        resolved: ResolvedGitNotesTarget,
        local: GitSyncLocalStore,
        acknowledged: Map<String, GitSyncAck>,
        legacySeen: Map<String, String>,
        cancellation: GitNotesCancellation,
        onFile: (GitSyncFileState) -> Unit,
        onAcknowledged: (String, GitSyncAck) -> Unit,
        onRemoved: (String) -> Unit,
        onLegacySeen: (String, String) -> Unit,
    ): GitSyncRunResult {
        val target = resolved.target
        var pending = 0L
        var uploaded = 0
        var unchanged = 0
        var merged = 0
        var removed = 0
        val localSessions = local.sessions().associateBy { it.id }
        // Every local session is charged to the byte budget up front, so a large local store can
        // stop the run before any network call.
        localSessions.values.forEach { pending = reserve(pending, GitSyncCodec.encode(it).size) }
        val remoteDeletions = api.listDeletionFiles(resolved, cancellation).associateBy { it.path }
        val deletedIds = linkedSetOf<String>()
        remoteDeletions.values.forEach { file ->
            cancellation.throwIfCancelled()
            // A stored acknowledgement is reused only when its sha matches the listed file, it
            // carries the deletion fingerprint, and its id still maps to this exact path;
            // otherwise the marker is downloaded and its size charged to the budget.
            var deletedId = acknowledged[file.path]
                ?.takeIf { it.sha == file.sha && it.fingerprint == DELETED_FINGERPRINT }
                ?.id
                ?.takeIf { GitSyncCodec.deletionPath(target, it) == file.path }
            if (deletedId == null) {
                deletedId = api.readDeletion(resolved, file, cancellation)
                pending = reserve(pending, GitSyncCodec.encodeDeletion(deletedId).size)
            }
            deletedIds.add(deletedId)
            val ack = GitSyncAck(deletedId, DELETED_FINGERPRINT, file.sha)
            // Reports the acknowledgement only when it differs from the stored one.
            if (acknowledged[file.path] != ack) onAcknowledged(file.path, ack)
        }
        // Remote markers take precedence over local copies: those sessions are deleted before any
        // upload, and only the number actually deleted is added to removed.
        removed += local.deleteSessions(deletedIds).size
        // The union of local and remote deletions, sorted so markers are pushed in a stable order;
        // an id present in both appears once.
        val deletionIds = (local.deletedSessionIds() + deletedIds).toSortedSet()
        deletionIds.forEach { deletionId ->
            cancellation.throwIfCancelled()
            val deletionPath = GitSyncCodec.deletionPath(target, deletionId)
            val remoteDeletion = remoteDeletions[deletionPath]
            val deletionSha = GitNotesApi.blobSha(GitSyncCodec.encodeDeletion(deletionId))
            val verifiedSha = if (remoteDeletion != null) {
                // When the sha differs, the marker is read and accepted only if it names the same
                // id; any other content stops the whole run with a conflict.
                if (remoteDeletion.sha == deletionSha || api.readDeletion(resolved, remoteDeletion, cancellation) == deletionId) {
                    remoteDeletion.sha
                } else {
                    throw GitNotesException(GitNotesErrorKind.CONFLICT, "删除标记存在冲突，已停止同步；本机删除状态已保留。")
                }
            } else {
                try {
                    // No marker was listed, so it is written with no expected sha and counted as
                    // an upload.
                    api.putDeletion(resolved, deletionId, null, cancellation).also { uploaded += 1 }
                } catch (error: GitNotesException) {
                    // A conflict here is accepted only if a fresh listing shows a marker at this
                    // path naming this id; otherwise the original error is rethrown.
                    if (error.kind != GitNotesErrorKind.CONFLICT) throw error
                    val current = api.listDeletionFiles(resolved, cancellation).firstOrNull { it.path == deletionPath }
                        ?: throw error
                    if (api.readDeletion(resolved, current, cancellation) != deletionId) throw error
                    current.sha
                }
            }
            val ack = GitSyncAck(deletionId, DELETED_FINGERPRINT, verifiedSha)
            if (acknowledged[deletionPath] != ack) onAcknowledged(deletionPath, ack)
        }
        val remoteSessions = api.listSessionFiles(resolved, cancellation).associateBy { it.path }
        val remoteContent = linkedMapOf<String, GitSyncSession>()
        val inserted = mutableListOf<GitSyncSession>()
        remoteSessions.values.forEach { file ->
            cancellation.throwIfCancelled()
            // The acknowledgement is trusted only if its sha equals the listed file's sha, that
            // is, if the remote file is unchanged since it was last acknowledged.
            val acknowledgedId = acknowledged[file.path]?.takeIf { it.sha == file.sha }?.id
            val localCopy = acknowledgedId?.let(localSessions::get)?.takeIf { GitSyncCodec.path(target, it) == file.path }
            // Checking the acknowledged id first lets a deleted session's remote file be removed
            // without downloading it.
            if (acknowledgedId != null && acknowledgedId in deletionIds) {
                deleteRemote(resolved, file, acknowledgedId, localCopy?.task.orEmpty(), cancellation, onFile, onRemoved)
                removed += 1
                return@forEach
            }
            val session = localCopy ?: run {
                onFile(GitSyncFileState("remote:${file.path}", file.path.substringAfterLast('/'), file.path, "syncing", "正在下载"))
                api.readSession(resolved, file, cancellation).also {
                    pending = reserve(pending, GitSyncCodec.encode(it).size)
                }
            }
            // Downloaded sessions are checked again, which covers files that had no matching
            // acknowledgement.
            if (session.id in deletionIds) {
                deleteRemote(resolved, file, session.id, session.task, cancellation, onFile, onRemoved)
                removed += 1
                return@forEach
            }
            // remoteContent keeps what the remote held, so the upload phase can merge against it
            // without re-reading.
            remoteContent[file.path] = session
            if (localCopy == null) {
                inserted.add(session)
                onFile(GitSyncFileState(session.id, session.task, file.path, "syncing", "正在合并"))
            }
        }
        if (inserted.isNotEmpty()) merged += local.merge(inserted)
        val localNotes = local.sessions()
            .flatMap { session -> session.notes.map { GitNotesNote(it.id, it.text, it.createdAt, session.task) } }
        val legacyFiles = api.listLegacyFiles(resolved, cancellation)
        val notes = mutableListOf<GitNotesNote>()
        val legacyAcknowledgements = mutableListOf<GitSyncRemoteFile>()
        legacyFiles.forEach { file ->
            cancellation.throwIfCancelled()
            // A legacy file whose sha matches the recorded one is skipped entirely, and its
            // acknowledgement is not reported again.
            if (legacySeen[file.path] == file.sha) return@forEach
            val localNote = localNotes.firstOrNull { GitNotesApi.notePath(target, it.id) == file.path }
            // If a local note at the same path renders to exactly these bytes, the download is
            // skipped but the file is still acknowledged.
            val sameLocalContent = localNote?.let { GitNotesApi.blobSha(GitNotesApi.markdown(it)) == file.sha } == true
            if (!sameLocalContent) {
                val note = api.readLegacyNote(resolved, file, cancellation)
                pending = reserve(pending, GitNotesApi.markdown(note).size)
                notes.add(note)
            }
            legacyAcknowledgements.add(file)
        }
        if (notes.isNotEmpty()) merged += local.importLegacy(notes)
        // Legacy files are marked seen only after importLegacy returns, so a failed import leaves
        // them to be read again on the next run.
        legacyAcknowledgements.forEach { onLegacySeen(it.path, it.sha) }

        // The order is startedAt, with id as tie-breaker. The list is read after the merges above,
        // so downloaded sessions are included.
        val pendingIds = local.sessions()
            .filter { it.id !in deletionIds }
            .sortedWith(compareBy<GitSyncSession> { it.startedAt }.thenBy { it.id })
            .map { it.id }
        val pendingIdSet = pendingIds.toSet()
        // Remote sessions not among the upload candidates are reported as merged here, because the
        // loop below never visits them.
        remoteContent.forEach { (path, session) ->
            if (session.id !in pendingIdSet) onFile(GitSyncFileState(session.id, session.task, path, "synced", "已合并到原始记录"))
        }
        pendingIds.forEach { id ->
            cancellation.throwIfCancelled()
            // Each session is re-read because earlier uploads or conflict handling may have
            // changed or deleted it.
            val localSession = local.sessions().firstOrNull { it.id == id } ?: return@forEach
            val path = GitSyncCodec.path(target, localSession)
            // expectedSha is the version the upload must replace; it is null when no file exists
            // at this path.
            var expectedSha = remoteSessions[path]?.sha
            var remote = remoteContent[path]
            onFile(GitSyncFileState(id, localSession.task, path, "syncing"))
            // Retry on write conflicts, re-reading the remote file before each new attempt.
            repeat(3) {
                cancellation.throwIfCancelled()
                // Stops this session quietly if it was deleted locally while the run was in
                // progress.
                if (id in local.deletedSessionIds()) return@forEach
                val current = local.sessions().firstOrNull { it.id == id } ?: return@forEach
                // Merging with the remote copy before encoding keeps edits made remotely; with no
                // remote copy, the local session is sent as is.
                val next = remote?.let { GitSyncCodec.merge(current, it) } ?: current
                val bytes = GitSyncCodec.encode(next)
                val nextSha = GitNotesApi.blobSha(bytes)
                try {
                    // The remote already holds these exact bytes, so nothing is uploaded and the
                    // session counts as unchanged.
                    if (nextSha == expectedSha) {
                        unchanged += 1
                    } else {
                        val confirmedSha = api.putSession(resolved, next, expectedSha, cancellation)
                        // The write is accepted only if the server reports the same sha that was
                        // computed locally from the bytes.
                        if (confirmedSha != nextSha) throw GitNotesException(GitNotesErrorKind.INVALID_RESPONSE, "GitHub 文件校验失败，请重试。")
                        uploaded += 1
                    }
                    // Writing the merged result back makes both sides hold the same session, and
                    // the acknowledged sha lets the next run reuse the local copy instead of
                    // downloading it.
                    local.merge(listOf(next))
                    onAcknowledged(path, GitSyncAck(id, GitSyncCodec.fingerprint(next), nextSha))
                    onFile(GitSyncFileState(id, next.task, path, "synced"))
                    return@forEach
                } catch (error: GitNotesException) {
                    // it is the zero-based attempt index. Conflicts on attempts 0 and 1 lead to
                    // retries, while a conflict on attempt 2, or any other error, marks the file
                    // and ends the run.
                    if (error.kind != GitNotesErrorKind.CONFLICT || it == 2) {
                        onFile(GitSyncFileState(id, current.task, path, if (error.kind == GitNotesErrorKind.CONFLICT) "conflict" else "failed", error.message.orEmpty()))
                        throw error
                    }
                    // A conflict may come from the session being deleted elsewhere, so a marker
                    // naming this id makes the deletion win over the upload.
                    val currentDeletionPath = GitSyncCodec.deletionPath(target, id)
                    val currentDeletion = api.listDeletionFiles(resolved, cancellation)
                        .firstOrNull { it.path == currentDeletionPath }
                    if (currentDeletion != null && api.readDeletion(resolved, currentDeletion, cancellation) == id) {
                        local.deleteSessions(setOf(id))
                        api.listSessionFiles(resolved, cancellation).firstOrNull { it.path == path }?.let { conflicted ->
                            deleteRemote(resolved, conflicted, id, current.task, cancellation, onFile, onRemoved)
                            removed += 1
                        }
                        return@forEach
                    }
                    // Otherwise the newer remote file becomes both the expected sha and the merge
                    // base for the next attempt, and it is merged locally at once. If the file is
                    // gone, both are null and the next attempt writes with no expected sha.
                    val conflicted = api.listSessionFiles(resolved, cancellation).firstOrNull { it.path == path }
                    expectedSha = conflicted?.sha
                    remote = conflicted?.let { api.readSession(resolved, it, cancellation) }
                    remote?.let {
                        pending = reserve(pending, GitSyncCodec.encode(it).size)
                        merged += local.merge(listOf(it))
                    }
                }
            }
            throw IllegalStateException("Check failed.")
        }
        return GitSyncRunResult(uploaded, merged, unchanged, removed)
    }

    // Caps the total number of bytes handled during one sync run.
    private fun reserve(total: Long, bytes: Int): Long {
        // Example: with 8,388,000 bytes already reserved, a 1,000-byte file gives 8,389,000, which
        // is over the 8 MiB limit, so it throws. The sum is checked before it is returned, so a
        // returned total never exceeds the limit.
        val next = total + bytes
        if (next > 8_388_608L) {
            throw GitNotesException(GitNotesErrorKind.INVALID_RESPONSE, "同步内容超过安全容量，已停止；本机记录未丢失。")
        }
        return next
    }

    private fun deleteRemote(
        resolved: ResolvedGitNotesTarget,
        file: GitSyncRemoteFile,
        sessionId: String,
        task: String,
        cancellation: GitNotesCancellation,
        onFile: (GitSyncFileState) -> Unit,
        onRemoved: (String) -> Unit,
    ) {
        // Blank tasks get a placeholder label so that progress entries always show some text.
        val displayTask = task.ifBlank { "已删除记录" }
        onFile(GitSyncFileState(sessionId, displayTask, file.path, "syncing", "正在删除远端记录"))
        // onRemoved runs only after the delete call returns, so a failed delete leaves the path
        // unreported.
        api.deleteSession(resolved, file, cancellation)
        onRemoved(file.path)
        onFile(GitSyncFileState(sessionId, displayTask, file.path, "synced", "已从 GitHub 删除"))
    }

    private companion object {
        /**
         * Deletion markers are acknowledged with this fingerprint, which is how the first phase
         * tells them apart from session acknowledgements.
         */
        const val DELETED_FINGERPRINT = "deleted"
    }
}
