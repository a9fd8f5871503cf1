/*
 * Keeps focus sessions in step with a Git repository through GitNotesApi and GitSyncEngine, and
 * exposes progress to UI listeners as an immutable GitSyncSnapshot. The public entry points
 * (entering the foreground, configuration changes, manual sync, local edits, deletions) all lead
 * into start. start marks the snapshot busy under a shared lock and runs the sync on a
 * single-thread executor. A request that arrives while a run is busy is either dropped or
 * remembered and replayed by finishSync. Acknowledgements, legacy SHAs, the target key and the
 * resolved branch are loaded once by ensureInitialized and written back as one JSON string by
 * persist. Listener callbacks are coalesced on the main thread.
 */
package com.solrora.focus

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

internal object GitNotesSyncManager {
    /**
     * Readers such as snapshot read this without the lock, so it is volatile; writers always
     * replace the whole immutable copy instead of mutating it.
     */
    @Volatile
    private var state = GitSyncSnapshot()

    /**
     * Guards the mutable fields below and each read-modify-write of state, such as setting busy
     * only if it is not already set.
     */
    private val lock = Any()
    /**
     * With one thread, a sync and a configuration write never overlap, and queued work runs in
     * submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * A copy-on-write set lets notifyRunnable iterate while listeners are added or removed from
     * other threads.
     */
    private val listeners = CopyOnWriteArraySet<() -> Unit>()
    private var initialized = false
    private var foreground = false
    /**
     * Set when start finds a run busy and queueIfBusy is true; finishSync or writeConfiguration's
     * completion consumes it to run exactly one follow-up sync.
     */
    private var syncRequestedWhileBusy = false
    /**
     * A debounced change callback starts a sync only if this counter still equals the value it
     * captured; any later bump cancels it.
     */
    private var contentChangeGeneration = 0L
    /**
     * Hex SHA-256 of the parsed owner, repo, branch and directory, or empty when not configured; a
     * different key discards all acknowledgements.
     */
    private var targetKey = ""
    private var resolvedBranch = ""
    private val acknowledged = linkedMapOf<String, GitSyncAck>()
    private val legacySeen = linkedMapOf<String, String>()
    /**
     * Live per-path status that the engine reports during the current run; start clears it, so
     * markers from an older run disappear.
     */
    private val progress = linkedMapOf<String, GitSyncFileState>()

    fun addListener(listener: () -> Unit) { listeners.add(listener) }
    fun removeListener(listener: () -> Unit) { listeners.remove(listener) }

    fun onAppForeground(context: Context) {
        // Only the transition from background to foreground starts a sync; repeated foreground
        // calls while already in the foreground do nothing.
        val entering = synchronized(lock) {
            val current = foreground
            foreground = true
            !current
        }
        if (entering) start(context.applicationContext, invalidatePendingChange = true)
    }

    fun onAppBackground() { synchronized(lock) { foreground = false } }

    fun configurationChanged(context: Context) {
        start(context.applicationContext, invalidatePendingChange = true)
    }

    fun synchronize(context: Context) {
        start(
            context = context.applicationContext,
            invalidatePendingChange = true,
            trigger = "manual"
        )
    }

    fun onLocalContentChanged(context: Context) {
        val applicationContext = context.applicationContext
        ensureInitialized(applicationContext)
        // Example: edits at 0, 500 and 1500 ms yield generations 1, 2 and 3. Only the callback
        // posted for 3 still matches at 3500 ms and starts a sync.
        val generation = synchronized(lock) {
            contentChangeGeneration += 1
            contentChangeGeneration
        }
        // Only the latest change within the debounce window triggers a sync.
        main.postDelayed({
            val shouldStart = synchronized(lock) {
                generation == contentChangeGeneration
            }
            // queueIfBusy makes an edit that lands during a running sync trigger one more pass
            // once that sync finishes.
            if (shouldStart) start(applicationContext, queueIfBusy = true)
        }, LOCAL_CHANGE_DEBOUNCE_MS)
        notifyListeners()
    }

    fun recordDeleted(context: Context, id: String) {
        val applicationContext = context.applicationContext
        ensureInitialized(applicationContext)
        synchronized(lock) {
            // Bumping the generation cancels any pending debounced sync, because the start call
            // below already covers this change.
            contentChangeGeneration += 1
            // Removes the deleted session's progress entries so snapshot does not list them as
            // leftover paths.
            progress.entries.removeAll { it.value.id == id }
        }
        persist(applicationContext)
        notifyListeners()
        start(applicationContext, queueIfBusy = true)
    }

    /**
     * Runs operation on the sync executor while holding busy, so it cannot interleave with a sync;
     * if a sync is already busy it returns false without running operation.
     */
    fun writeConfiguration(
        context: Context,
        operation: () -> Unit,
        onComplete: (Boolean) -> Unit
    ): Boolean {
        val applicationContext = context.applicationContext
        ensureInitialized(applicationContext)
        synchronized(lock) {
            if (state.busy) return false
            state = state.copy(busy = true)
        }
        notifyListeners()
        executor.execute {
            // Exceptions are captured rather than thrown, and onComplete reports success or
            // failure on the main thread.
            val error = runCatching(operation).exceptionOrNull()
            val shouldStart = synchronized(lock) {
                state = state.copy(busy = false)
                syncRequestedWhileBusy
            }
            if (error == null) {
                // On success a new sync starts at once, and because start resets the queued flag,
                // this also covers any request made during the write.
                configurationChanged(applicationContext)
            } else {
                notifyListeners()
                if (shouldStart) start(applicationContext)
            }
            main.post { onComplete(error == null) }
        }
        return true
    }

    /**
     * Builds the UI view from sessions, newest first. Status precedence is syncing (only while
     * busy), then failed, then conflict, then synced when the stored fingerprint matches the
     * current one, otherwise pending.
     */
    fun snapshot(context: Context): GitSyncSnapshot {
        val applicationContext = context.applicationContext
        ensureInitialized(applicationContext)
        val base = state
        val target = runCatching {
            GitNotesApi.parseTarget(base.repository, base.branch, base.directory)
        }.getOrNull() ?: return base
        val sessions = runCatching { FocusStore.syncSessions() }.getOrDefault(emptyList())
        val (acknowledgedPaths, progressPaths) = synchronized(lock) {
            acknowledged.toMap() to progress.toMap()
        }
        val currentPaths = sessions.sortedByDescending { it.startedAt }.map { session ->
            val path = GitSyncCodec.path(target, session)
            val active = progressPaths[path]
            val current = runCatching {
                acknowledgedPaths[path]?.fingerprint ==
                    GitSyncCodec.fingerprint(session)
            }.getOrDefault(false)
            val status = if (base.busy && active?.state == "syncing") "syncing" else when {
                active?.state == "failed" -> "failed"
                active?.state == "conflict" -> "conflict"
                current -> "synced"
                else -> "pending"
            }
            GitSyncFileState(
                id = session.id,
                session.task,
                path = path,
                state = status,
                detail = if (status in setOf("failed", "conflict", "syncing")) active?.detail ?: "" else ""
            )
        }
        val currentPathSet = currentPaths.mapTo(linkedSetOf()) { it.path }
        // Progress entries whose path no longer matches a local session are appended, unless that
        // session was deleted locally.
        val noLongerPresent = progressPaths.values.filterNot { item ->
            item.path in currentPathSet || runCatching { FocusStore.isDeletedSession(item.id) }.getOrDefault(false)
        }
        return base.copy(files = currentPaths + noLongerPresent)
    }

    /**
     * Loads the saved state only once. If parsing fails, the target and maps are reset, so the
     * next start sees a changed key and begins afresh.
     */
    private fun ensureInitialized(context: Context) {
        synchronized(lock) {
            if (initialized) return
            FocusStore.initialize(context)
            val preferences = context.getSharedPreferences(StateName, Context.MODE_PRIVATE)
            try {
                val root = JSONObject(preferences.getString(StateKey, "{}") ?: "{}")
                targetKey = root.optString("target")
                resolvedBranch = root.optString("resolvedBranch")
                val acknowledgedItems = root.optJSONArray("acknowledged") ?: JSONArray()
                for (index in 0 until acknowledgedItems.length()) {
                    val item = acknowledgedItems.getJSONObject(index)
                    acknowledged[item.getString("path")] = GitSyncAck(
                        item.getString("id"),
                        item.getString("fingerprint"),
                        item.getString("sha")
                    )
                }
                root.optJSONObject("legacy")?.let { legacy ->
                    legacy.keys().forEach { key -> legacySeen[key] = legacy.getString(key) }
                }
                state = GitSyncSnapshot(
                    lastSuccessAt = root.optLong("lastSuccessAt"),
                    lastAttemptAt = root.optLong("lastAttemptAt"),
                    failed = root.optBoolean("failed")
                )
            } catch (error: Exception) {
                targetKey = ""
                acknowledged.clear()
                legacySeen.clear()
            }
            // Set even after a parse failure, so the bad data is not read again on later calls.
            initialized = true
        }
    }

    /**
     * The callers choose the options: queueIfBusy remembers the request when a run is busy, and
     * invalidatePendingChange cancels pending debounced change syncs.
     */
    private fun start(
        context: Context,
        queueIfBusy: Boolean = false,
        invalidatePendingChange: Boolean = false,
        trigger: String = "automatic"
    ) {
        ensureInitialized(context)
        synchronized(lock) {
            // When busy, the request is either recorded for a later pass or dropped entirely.
            if (state.busy) {
                if (queueIfBusy) syncRequestedWhileBusy = true
                return
            }
            if (invalidatePendingChange) contentChangeGeneration += 1
            syncRequestedWhileBusy = false
            state = state.copy(busy = true, failed = false, message = "正在检查同步配置")
            progress.clear()
        }
        notifyListeners()

        executor.execute {
            var changedLocal = false
            // Saved so that a failed run can restore lastSuccessAt after the target or branch
            // checks have zeroed it.
            var restoredLastSuccessAt = state.lastSuccessAt
            var started = false
            var succeeded = false
            var errorKind: String? = null
            try {
                val config = GitNotesSecureStore(context).load()
                val configured = config.repository.isNotBlank() && config.token.isNotBlank()
                // Loading or parsing the configuration can throw before started is set, and the
                // catch block then classifies the error as a configuration error.
                val loadedTargetKey = if (configured) targetKey(config) else ""
                synchronized(lock) {
                    // A switch of repository, branch or directory invalidates acknowledgements and
                    // timestamps, because they describe another remote.
                    if (targetKey != loadedTargetKey) {
                        targetKey = loadedTargetKey
                        resolvedBranch = ""
                        acknowledged.clear()
                        legacySeen.clear()
                        state = state.copy(lastSuccessAt = 0, lastAttemptAt = 0)
                    }
                    state = state.copy(
                        configured = configured,
                        repository = config.repository,
                        branch = config.branch,
                        directory = config.directory
                    )
                    restoredLastSuccessAt = state.lastSuccessAt
                }
                // The finally block still runs on this early return; because started is false and
                // errorKind is null, no analytics event is sent.
                if (!configured) {
                    state = state.copy(message = "配置 GitHub 后即可同步")
                    persist(context)
                    return@execute
                }
                started = true

                state = state.copy(lastAttemptAt = System.currentTimeMillis(), message = "正在检查远端文件")
                notifyListeners()
                val cancellation = GitNotesCancellation()
                val api = GitNotesApi(config.token)
                val resolved = api.resolveTarget(
                    GitNotesApi.parseTarget(config.repository, config.branch, config.directory),
                    cancellation
                )
                synchronized(lock) {
                    // If the branch the remote resolves to differs from last time, the old
                    // acknowledgements no longer apply; on a first run with an empty
                    // resolvedBranch they are kept.
                    if (resolvedBranch.isNotEmpty() && resolvedBranch != resolved.target.branch) {
                        acknowledged.clear()
                        legacySeen.clear()
                        state = state.copy(lastSuccessAt = 0)
                    }
                    resolvedBranch = resolved.target.branch
                }
                // The engine gets copies, while its callbacks update the live maps and persist
                // after each change, so acknowledgements already written are kept if the run later
                // fails.
                val (acknowledgedSnapshot, legacySnapshot) = synchronized(lock) {
                    acknowledged.toMap() to legacySeen.toMap()
                }
                restoredLastSuccessAt = state.lastSuccessAt
                val result = GitSyncEngine(api).run(
                    resolved = resolved,
                    local = object : GitSyncLocalStore {
                        override fun sessions(): List<GitSyncSession> = FocusStore.syncSessions()
                        override fun deletedSessionIds(): Set<String> = FocusStore.syncDeletedSessionIds()
                        // These callbacks run on the executor thread and set changedLocal, which
                        // finishSync reads in the finally block to decide on the broadcast.
                        override fun deleteSessions(ids: Set<String>): Set<String> {
                            val deleted = FocusStore.applySyncedDeletions(ids)
                            if (deleted.isNotEmpty()) {
                                changedLocal = true
                                deleted.forEach { deletedId ->
                                    FocusService.deleteSession(context, deletedId)
                                }
                            }
                            return deleted
                        }

                        @Throws(GitNotesException::class)
                        override fun merge(sessions: List<GitSyncSession>): Int {
                            val merged = FocusStore.mergeSyncedSessions(sessions)
                            if (merged > 0) changedLocal = true
                            return merged
                        }

                        @Throws(GitNotesException::class)
                        override fun importLegacy(notes: List<GitNotesNote>): Int {
                            val imported = FocusStore.importLegacyNotes(notes)
                            if (imported > 0) changedLocal = true
                            return imported
                        }
                    },
                    acknowledged = acknowledgedSnapshot,
                    legacySeen = legacySnapshot,
                    cancellation = cancellation,
                    onFile = { item -> synchronized(lock) { progress[item.path] = item }; notifyListeners() },
                    onAcknowledged = { path, ack -> synchronized(lock) { acknowledged[path] = ack }; persist(context) },
                    onRemoved = { path -> synchronized(lock) { acknowledged.remove(path); progress.remove(path) }; persist(context) },
                    onLegacySeen = { path, sha -> synchronized(lock) { legacySeen[path] = sha }; persist(context) }
                )
                state = state.copy(
                    lastSuccessAt = System.currentTimeMillis(),
                    failed = false,
                    message = "同步完成：上传 ${result.uploaded} 项，下载 ${result.downloaded} 项，删除 ${result.deleted} 项"
                )
                persist(context)
                succeeded = true
            } catch (error: Exception) {
                // The error kind is the GitNotesException kind name. Any other exception is
                // "configuration" before started is set and "unexpected" after.
                errorKind = if (error is GitNotesException) {
                    error.kind.name
                } else if (started) {
                    "unexpected"
                } else {
                    "configuration"
                }
                val message = if (error is GitNotesException) {
                    error.message ?: "同步未完成，请重试"
                } else if (!started) {
                    "无法读取加密配置，请重新配置"
                } else {
                    "同步未完成，本机内容已保留，请重试"
                }
                synchronized(lock) {
                    // Files that were still syncing when the error hit become conflict or failed
                    // with the message; files that already finished keep their state.
                    progress.replaceAll { _, item ->
                        if (item.state == "syncing") {
                            item.copy(
                                state = if (
                                    error is GitNotesException &&
                                    error.kind == GitNotesErrorKind.CONFLICT
                                ) "conflict" else "failed",
                                detail = message
                            )
                        } else {
                            item
                        }
                    }
                    state = state.copy(
                        failed = true,
                        message = message,
                        lastSuccessAt = restoredLastSuccessAt
                    )
                }
                // Wrapped so that a failing persist inside the catch block cannot skip the
                // analytics and restart logic in finally.
                runCatching { persist(context) }
            } finally {
                val shouldStart = finishSync(context, changedLocal)
                // Analytics is skipped only on the unconfigured early return.
                if (started || errorKind != null) {
                    AppAnalytics.syncFinished(trigger, succeeded, errorKind)
                }
                // The queued follow-up is submitted from the executor thread and runs after this
                // task returns.
                if (shouldStart) start(context)
            }
        }
    }

    /**
     * Clears busy and the queued flag together under the lock, and returns whether a sync was
     * requested meanwhile.
     */
    private fun finishSync(context: Context, changedLocal: Boolean): Boolean {
        val shouldStart = synchronized(lock) {
            state = state.copy(busy = false)
            val shouldStart = syncRequestedWhileBusy
            syncRequestedWhileBusy = false
            shouldStart
        }
        if (changedLocal) {
            // This broadcast, limited to the app's own package, tells other components that
            // sessions were changed by the sync.
            context.sendBroadcast(Intent("com.solrora.focus.CHANGED").setPackage(context.packageName))
        }
        notifyListeners()
        return shouldStart
    }

    /**
     * Serializes under the lock so the saved fields are consistent with each other. commit writes
     * synchronously, and check throws if the write fails; during a run, that error ends in the
     * sync's catch block.
     */
    private fun persist(context: Context) {
        val serialized = synchronized(lock) {
            JSONObject()
                .put("target", targetKey)
                .put("resolvedBranch", resolvedBranch)
                .put("lastSuccessAt", state.lastSuccessAt)
                .put("lastAttemptAt", state.lastAttemptAt)
                .put("failed", state.failed)
                .put("acknowledged", JSONArray().apply {
                    acknowledged.forEach { (path, ack) ->
                        put(
                            JSONObject()
                                .put("path", path)
                                .put("id", ack.id)
                                .put("fingerprint", ack.fingerprint)
                                .put("sha", ack.sha)
                        )
                    }
                })
                .put("legacy", JSONObject(legacySeen.toMap()))
                .toString()
        }
        check(
            context.getSharedPreferences(StateName, Context.MODE_PRIVATE)
                .edit()
                .putString(StateKey, serialized)
                .commit()
        )
    }

    /**
     * Owner and repo are lowercased but branch and directory are not, so "Owner/Repo" and
     * "owner/repo" on the same branch and directory give the same key.
     */
    private fun targetKey(config: GitNotesConfig): String {
        val target = GitNotesApi.parseTarget(config.repository, config.branch, config.directory)
        val identity = "${target.owner.lowercase(Locale.ROOT)}/" +
            "${target.repo.lowercase(Locale.ROOT)}\n" +
            "${target.branch}\n${target.directory}"
        val digest = MessageDigest.getInstance("SHA-256").digest(identity.toByteArray())
        // The 32 digest bytes become 64 hex characters; the 0xff mask makes negative bytes print
        // as two digits.
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * Each call resets an 80 ms timer, so a burst of updates runs the listeners once on the main
     * thread after the last one.
     */
    private fun notifyListeners() {
        main.removeCallbacks(notifyRunnable)
        main.postDelayed(notifyRunnable, 80)
    }

    private const val LOCAL_CHANGE_DEBOUNCE_MS = 2_000L
    private const val StateName = "git_notes_sync_state"
    private const val StateKey = "state"
    private val notifyRunnable = Runnable { listeners.forEach { it() } }
}
