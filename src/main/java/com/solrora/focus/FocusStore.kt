/*
 * Keeps focus-timer sessions, their notes and post drafts in one SharedPreferences file, with an
 * in-memory copy held by a singleton whose public methods run under its monitor lock. initialize
 * must be called first: it parses and checks the stored JSON, and every later change goes through
 * saveSessions. saveSessions writes the session list and the set of deleted ids in one commit,
 * then swaps the in-memory copies. Local timers keep two deadlines, and a boot-count check decides
 * which one is read. Sync methods turn sessions into GitSyncSession values and merge incoming ones
 * through GitSyncCodec, and deleted ids are remembered so merged data cannot bring those sessions
 * back.
 */
package com.solrora.focus

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object FocusStore {
    /**
     * Set only by initialize; currentBootCount and createDraft read it, so they must not run
     * before initialization.
     */
    private lateinit var applicationContext: Context
    /**
     * A non-null value doubles as the initialized flag that requireInitialized tests.
     */
    private var preferences: SharedPreferences? = null
    /**
     * Mirror of the stored list, replaced whole by saveSessions; start prepends, so local sessions
     * stay newest first.
     */
    private var storedSessions: List<FocusSession> = emptyList()
    /**
     * Ids removed locally or by sync, persisted beside the sessions so that later merges can skip
     * them.
     */
    private var deletedSessionIds: Set<String> = emptySet()

    @Synchronized
    fun initialize(context: Context) {
        // Later calls return at once, so the first context wins and the stored data is read only
        // once.
        if (preferences != null) return
        val app = context.applicationContext
        val sp = app.getSharedPreferences("focus_sessions", Context.MODE_PRIVATE)
        // A malformed JSON string or a bad entry throws here, before any field of the store is
        // assigned.
        val sessions = JSONArray(sp.getString("sessions", "[]") ?: error("本地 sessions 数据不能为 null")).let { array ->
            (0 until array.length()).map { readSession(array.getJSONObject(it)) }
        }
        val deleted = JSONArray(sp.getString("deleted_session_ids", "[]") ?: "[]").let { array ->
            (0 until array.length()).map { array.getString(it) }.toSet()
        }
        require(deleted.all { it.isNotBlank() }) { "本地已删除会话 ID 不能为空" }
        require(sessions.map { it.id }.distinct().size == sessions.size) {
            "本地会话 ID 重复：${sessions.map { it.id }}"
        }
        // At most one local running or paused session may exist; remote sessions are exempt
        // because their status comes from elsewhere.
        val activeSessions = sessions.filter { !it.isRemote && (it.status == "running" || it.status == "paused") }
        require(activeSessions.size <= 1) { "本地存在多个活动会话：${activeSessions.map { it.id }}" }
        // Fields are assigned only after every check passes, with preferences last, so a failed
        // load leaves the store uninitialized.
        applicationContext = app
        storedSessions = sessions
        deletedSessionIds = deleted
        preferences = sp
    }

    @Synchronized
    fun activeSession(): FocusSession? {
        requireInitialized()
        // Remote sessions never count as active, so pause, resume and finish only act on local
        // ones.
        return storedSessions.firstOrNull { !it.isRemote && (it.status == "running" || it.status == "paused") }
    }

    @Synchronized
    fun session(id: String): FocusSession? {
        requireInitialized()
        require(id.isNotBlank()) { "会话 ID 不能为空：'$id'" }
        return storedSessions.firstOrNull { it.id == id }
    }

    @Synchronized
    fun sessions(): List<FocusSession> {
        requireInitialized()
        // Returns a sorted copy; the stored order is untouched.
        return storedSessions.sortedByDescending { it.startedAt }
    }

    @Synchronized
    fun deleteSession(id: String): Boolean {
        requireInitialized()
        require(id.isNotBlank()) { "会话 ID 不能为空：'$id'" }
        if (storedSessions.none { it.id == id }) return false
        // The id becomes a tombstone in the same commit that removes the session, so
        // mergeSyncedSessions later filters it out of incoming data.
        saveSessions(storedSessions.filterNot { it.id == id }, deletedSessionIds + id)
        return true
    }

    @Synchronized
    fun isDeletedSession(id: String): Boolean {
        requireInitialized()
        return id in deletedSessionIds
    }

    @Synchronized
    fun syncDeletedSessionIds(): Set<String> {
        requireInitialized()
        // Returns a new set, so callers see a snapshot rather than later changes.
        return deletedSessionIds.toSet()
    }

    @Synchronized
    fun applySyncedDeletions(ids: Set<String>): Set<String> {
        requireInitialized()
        require(ids.all { it.isNotBlank() }) { "同步删除的会话 ID 不能为空" }
        // An empty set returns before any write.
        if (ids.isEmpty()) return emptySet()
        // Ids not stored locally are not reported as removed, but they still become tombstones.
        val removed = storedSessions.filter { it.id in ids }.mapTo(linkedSetOf()) { it.id }
        val nextDeleted = deletedSessionIds + ids
        // The write is skipped when nothing changes, for example when every id is already a
        // tombstone and no stored session matches.
        if (removed.isNotEmpty() || nextDeleted != deletedSessionIds) {
            saveSessions(storedSessions.filterNot { it.id in ids }, nextDeleted)
        }
        return removed
    }

    @Synchronized
    fun syncSessions(): List<GitSyncSession> {
        requireInitialized()
        // A syncUpdatedAt of 0 falls back to the later of start and end, e.g. started 1000 and
        // ended 5000 gives 5000.
        return storedSessions.map { session ->
            GitSyncSession(
                session.id, session.task, session.durationMinutes, session.isBreak, session.startedAt,
                session.status, session.remainingMillis, session.endedAt,
                session.syncUpdatedAt.takeIf { it > 0L } ?: maxOf(session.startedAt, session.endedAt),
                session.notes.map { GitSyncNote(it.id, it.text, it.createdAt) })
        }
    }

    @Synchronized
    @Throws(GitNotesException::class)
    fun mergeSyncedSessions(incoming: List<GitSyncSession>): Int {
        requireInitialized()
        // Tombstoned ids are dropped before merging, so a deleted session cannot return.
        val acceptedIncoming = incoming.filterNot { it.id in deletedSessionIds }
        if (acceptedIncoming.isEmpty()) return 0
        // This snapshot is both the local side of the merge and the source used to look up legacy
        // sessions below.
        val beforeSync = syncSessions()
        val merged = GitSyncCodec.merge(beforeSync, acceptedIncoming)
        val beforeById = storedSessions.associateBy { it.id }
        val mergedIds = merged.mapTo(hashSetOf()) { it.id }
        // Stored sessions missing from the merge result; only ids with the legacy prefix may
        // disappear, and any other id fails the check.
        val removedLegacySessions = storedSessions.filterNot { it.id in mergedIds }
        // Hand-edited drafts of dropped legacy sessions move to the session that absorbed their note.
        val legacyDraftDestinations = linkedMapOf<String, MutableList<String>>()
        removedLegacySessions.forEach { legacy ->
            check(legacy.id.startsWith("legacy-session:legacy:")) { "同步不能删除专注记录" }
            // A draft that is blank or equal to a freshly generated one is treated as not
            // hand-edited and is not carried over.
            if (legacy.draft.isBlank() || legacy.draft == createDraft(legacy)) return@forEach
            val remote = beforeSync.first { it.id == legacy.id }
            val noteId = GitSyncCodec.legacyDestinationId(remote, merged)
            // When no destination is found, the whole merge stops before anything is saved.
            checkNotNull(noteId) { "旧版文案无法安全迁移，已停止同步" }
            legacyDraftDestinations.getOrPut(noteId) { mutableListOf() }.add(legacy.draft)
        }
        // Each dropped legacy session counts as a change, so a merge that only removes them still
        // saves.
        var changed = removedLegacySessions.size
        val sessions = merged.map { item ->
            val existing = beforeById[item.id]
            val notes = item.notes.map { FocusNote(it.id, it.text, it.createdAt) }
            // A new id becomes a remote session with cleared deadlines, bootCount -1 and a blank
            // draft; a remote session takes all incoming fields, while a local one takes only the
            // notes, so its timer state is kept.
            val next = if (existing == null) FocusSession(
                item.id, item.task, item.durationMinutes, item.isBreak, item.startedAt, item.status, item.remainingMillis,
                0L, 0L, -1, item.endedAt, notes, "", isRemote = true, syncUpdatedAt = item.updatedAt)
                else if (existing.isRemote) existing.copy(
                    task = item.task, durationMinutes = item.durationMinutes, isBreak = item.isBreak,
                    startedAt = item.startedAt, status = item.status, remainingMillis = item.remainingMillis,
                    deadlineElapsed = 0L, deadlineWall = 0L, bootCount = -1, endedAt = item.endedAt, notes = notes,
                    syncUpdatedAt = item.updatedAt) else existing.copy(notes = notes)
            val regenerated = if (next != existing && (existing == null || existing.draft.isBlank() || existing.draft == createDraft(existing))) {
                next.copy(draft = createDraft(next))
            } else next
            val movedDrafts = legacyDraftDestinations[item.id]
            val finalSession = if (movedDrafts == null) regenerated else {
                val sources = if (existing == null || existing.draft.isBlank() || existing.draft == createDraft(existing)) movedDrafts
                    else listOf(regenerated.draft) + movedDrafts
                regenerated.copy(draft = sources.distinct().joinToString("\n\n——\n\n"))
            }
            // The returned count is the sessions that differ plus the dropped legacy ones.
            if (finalSession != existing) changed++
            finalSession
        }
        // All results are written in one commit.
        if (changed > 0) saveSessions(sessions)
        return changed
    }

    @Synchronized
    @Throws(GitNotesException::class)
    fun importLegacyNotes(notes: List<GitNotesNote>): Int {
        requireInitialized()
        if (notes.isEmpty()) return 0
        // Each legacy note becomes a stopped one-minute session whose id adds a prefix to the note
        // id, with start, end and version all set to the note time.
        val legacySessions = notes.map { note ->
            GitSyncSession(
                "legacy-session:${note.id}", note.task, 1, false, note.createdAt,
                "stopped", 60_000L, note.createdAt, note.createdAt,
                listOf(GitSyncNote(note.id, note.text, note.createdAt))
            )
        }.fold(linkedMapOf<String, GitSyncSession>()) { sessions, session ->
            GitSyncCodec.encode(session)
            val key = session.id
            // Sessions sharing an id are combined with GitSyncCodec.merge, and the newer entry is
            // kept when the merge returns null.
            sessions[key] = sessions[key]?.let { GitSyncCodec.merge(it, session) ?: session } ?: session
            sessions
        }.values
        // Pairs each stored note with its session task; the list grows during the loop, so repeats
        // within the import are caught too.
        val existingNotes = storedSessions.flatMap { session ->
            session.notes.map { session.task to GitSyncNote(it.id, it.text, it.createdAt) }
        }.toMutableList()
        val importedSessions = mutableListOf<GitSyncSession>()
        legacySessions.forEach { session ->
            val note = session.notes.single()
            val sameId = existingNotes.filter { it.second.id == note.id }
            // The same note id with a different task or content stops the whole import with
            // CONFLICT before anything is written.
            if (sameId.any { it.first != session.task || it.second != note }) {
                throw GitNotesException(GitNotesErrorKind.CONFLICT, "同一速记存在不同内容，已保留原记录并停止导入。")
            }
            // A note with a matching id, or with the same task, text and time, is treated as
            // already present and is skipped.
            val sameContent = sameId.isNotEmpty() || existingNotes.any {
                it.first == session.task && it.second.text == note.text && it.second.createdAt == note.createdAt
            }
            if (!sameContent) existingNotes += session.task to note
            if (!sameContent) importedSessions += session
        }
        // Merging through mergeSyncedSessions applies the tombstones and returns its change count.
        return mergeSyncedSessions(importedSessions)
    }

    @Synchronized
    fun start(task: String, minutes: Int, isBreak: Boolean = false): FocusSession {
        requireInitialized()
        require(task.isNotBlank()) { "专注事项不能为空：'$task'" }
        // The limit applies to the trimmed text, which is also what gets stored.
        require(task.trim().length <= 80) { "专注事项不能超过 80 字，收到：${task.trim().length} 字" }
        require(minutes in 1..180) { "时长必须为 1 至 180 分钟，收到：$minutes" }
        activeSession()?.let { active -> throw IllegalStateException("已有活动会话：${active.id}，状态：${active.status}") }
        val now = System.currentTimeMillis()
        // Both deadlines are set from the same duration, e.g. 25 minutes gives 1_500_000 ms after
        // now.
        val durationMillis = minutes * 60_000L
        val session = FocusSession(
            UUID.randomUUID().toString(), task.trim(), minutes, isBreak, now, "running",
            durationMillis, SystemClock.elapsedRealtime() + durationMillis, now + durationMillis,
            currentBootCount(), endedAt = 0L, notes = emptyList(), draft = "", syncUpdatedAt = now
        )
        // Prepending keeps the newest session first.
        saveSessions(listOf(session) + storedSessions)
        return session
    }

    @Synchronized
    fun pause(): FocusSession? {
        // Returns null when no session is active; pausing an already paused session changes
        // nothing.
        val session = activeSession() ?: return null
        if (session.status == "paused") return session
        val nextRemaining = remaining(session)
        // If time has already run out, the session is finished as completed rather than paused.
        if (nextRemaining == 0L) return finish(true)
        // The deadlines are cleared and the remaining time is frozen, so remaining() returns the
        // stored value while paused.
        return replaceSession(
            session.copy(
                status = "paused",
                remainingMillis = nextRemaining,
                deadlineElapsed = 0L,
                deadlineWall = 0L,
                syncUpdatedAt = nextSyncVersion(session)
            )
        )
    }

    @Synchronized
    fun resume(): FocusSession? {
        val session = activeSession() ?: return null
        if (session.status == "running") return session
        // A paused session with no time left is finished as completed.
        if (session.remainingMillis == 0L) return finish(true)
        // New deadlines are set from the frozen remaining time, along with the current boot count.
        return replaceSession(
            session.copy(
                status = "running",
                deadlineElapsed = SystemClock.elapsedRealtime() + session.remainingMillis,
                deadlineWall = System.currentTimeMillis() + session.remainingMillis,
                bootCount = currentBootCount(),
                syncUpdatedAt = nextSyncVersion(session)
            )
        )
    }

    @Synchronized
    fun finish(completed: Boolean): FocusSession? {
        val session = activeSession() ?: return null
        val nextRemaining = remaining(session)
        // Stopping after the time has run out is still recorded as completed.
        val reallyCompleted = completed || nextRemaining == 0L
        val finished = session.copy(
            status = when {
                reallyCompleted -> "completed"
                else -> "stopped"
            },
            remainingMillis = if (reallyCompleted) 0L else nextRemaining,
            deadlineElapsed = 0L, deadlineWall = 0L,
            endedAt = System.currentTimeMillis().coerceAtLeast(session.startedAt),
            syncUpdatedAt = nextSyncVersion(session)
        )
        // The draft is built from the finished copy, so it shows the final status and elapsed
        // time.
        return replaceSession(finished.copy(draft = createDraft(finished)))
    }

    @Synchronized
    fun remaining(session: FocusSession): Long {
        requireInitialized()
        // Remote and non-running sessions report the stored value unchanged.
        if (session.isRemote) return session.remainingMillis
        if (session.status != "running") return session.remainingMillis
        // On the same boot, the elapsedRealtime deadline is used because wall-clock changes do not
        // affect it. After a reboot, or with an unknown count of -1, elapsedRealtime has
        // restarted, so the wall-clock deadline is used.
        val (deadline, now) = if (
            session.bootCount >= 0 && session.bootCount == currentBootCount()
        ) session.deadlineElapsed to SystemClock.elapsedRealtime()
            else session.deadlineWall to System.currentTimeMillis()
        // The result is clamped, e.g. a deadline passed 5 s ago gives 0, and a clock set back that
        // yields 700_000 against 600_000 stored gives 600_000.
        return (deadline - now).coerceIn(0L, session.remainingMillis)
    }

    @Synchronized
    fun addNote(sessionId: String, text: String): FocusSession {
        require(text.isNotBlank()) { "速记内容不能为空：'$text'" }
        require(text.trim().length <= 2000) { "速记内容不能超过 2000 字，收到：${text.trim().length} 字" }
        val session = requireSession(sessionId)
        val updated = session.copy(
            notes = session.notes + FocusNote(UUID.randomUUID().toString(), text.trim(), System.currentTimeMillis())
        )
        // Adding a note always rebuilds the draft, which replaces any hand edit.
        return replaceSession(updated.copy(draft = createDraft(updated)))
    }

    @Synchronized
    fun regenerateDraft(sessionId: String): FocusSession {
        val session = requireSession(sessionId)
        return replaceSession(session.copy(draft = createDraft(session)))
    }

    @Synchronized
    fun updateDraft(sessionId: String, text: String): FocusSession {
        require(text.isNotBlank()) { "发帖文案不能为空：'$text'" }
        // Unlike notes, the length check here uses the untrimmed text, which is stored as given.
        require(text.length <= 10000) { "发帖文案不能超过 10000 字，收到：${text.length} 字" }
        val session = requireSession(sessionId)
        // Break sessions always get an empty draft from createDraft, so they are refused here.
        if (session.isBreak) throw IllegalArgumentException("休息会话不能编辑发帖文案：$sessionId")
        return replaceSession(session.copy(draft = text))
    }

    private fun requireInitialized() {
        check(preferences != null) { "FocusStore 尚未初始化，请先调用 initialize(context)" }
    }

    private fun requireSession(id: String): FocusSession {
        // session() also checks initialization and rejects blank ids.
        session(id)?.let { return it }
        // A legacy id may point at a session whose note hashes to the legacy suffix.
        val legacyHash = id.removePrefix("legacy-session:legacy:")
        // The rest of the id after the legacy prefix must be 64 lowercase hex characters.
        if (id.startsWith("legacy-session:legacy:") && legacyHash.matches(Regex("[0-9a-f]{64}"))) {
            // Legacy-prefixed sessions are skipped, and the lowest matching id is returned so that
            // the choice stays stable when several sessions match.
            storedSessions.asSequence()
                .filterNot { it.id.startsWith("legacy-session:legacy:") }
                .filter { session -> session.notes.any { GitSyncCodec.idHash(it.id) == legacyHash } }
                .minByOrNull { it.id }
                ?.let { return it }
        }
        throw IllegalArgumentException("找不到会话：'$id'")
    }

    /**
     * Returns -1 when the setting is absent, which remaining() treats as an unknown boot.
     */
    private fun currentBootCount() = Settings.Global.getInt(
        applicationContext.contentResolver, Settings.Global.BOOT_COUNT, -1
    )

    /**
     * The version always moves ahead of the previous one, even when the clock is behind, e.g. now
     * 1000 and syncUpdatedAt 5000 gives 5001.
     */
    private fun nextSyncVersion(session: FocusSession): Long =
        maxOf(System.currentTimeMillis(), session.startedAt, session.syncUpdatedAt + 1L)

    private fun replaceSession(updated: FocusSession): FocusSession {
        // Throws for an unknown id before anything is written.
        requireSession(updated.id)
        saveSessions(storedSessions.map { if (it.id == updated.id) updated else it })
        return updated
    }

    private fun saveSessions(
        sessions: List<FocusSession>, deletedIds: Set<String> = deletedSessionIds
    ) {
        val array = JSONArray().also { array ->
            sessions.forEach { array.put(writeSession(it)) }
        }
        val deleted = JSONArray().also { array ->
            deletedIds.sorted().forEach { array.put(it) }
        }
        // commit runs synchronously and reports success; on failure this throws before the
        // in-memory fields change, so memory and storage stay in step.
        check(
            preferences!!.edit()
                .putString("sessions", array.toString())
                .putString("deleted_session_ids", deleted.toString())
                .commit()
        ) { "无法保存本地会话，涉及 ID：${sessions.map { it.id }}" }
        storedSessions = sessions
        deletedSessionIds = deletedIds
    }

    private fun createDraft(session: FocusSession): String {
        if (session.isBreak) return ""
        // Elapsed time is planned minus remaining, e.g. 25 minutes with 90_500 ms left gives
        // 1_409_500 ms, which is 23 min 29 s.
        val elapsedMillis = session.durationMinutes * 60_000L - remaining(session)
        val elapsedMinutes = elapsedMillis / 60_000L
        val elapsedSeconds = elapsedMillis / 1000L % 60L
        // The language is read when the draft is built; existing drafts are not rewritten when it
        // changes.
        return when (AppLanguageManager.current(applicationContext)) {
            AppLanguage.CHINESE -> buildDraft(
                session,
                "专注记录｜",
                when (session.status) {
                    "completed" -> "已完成本次专注"
                    "paused" -> "专注进行中，当前已暂停"
                    "stopped" -> "本次专注提前结束"
                    else -> "专注进行中"
                },
                "，累计专注 ${if (elapsedSeconds == 0L) "$elapsedMinutes 分钟" else "$elapsedMinutes 分 $elapsedSeconds 秒"}，计划 ${session.durationMinutes} 分钟。",
                "过程速记：",
                "#番茄钟 #专注记录"
            )
            AppLanguage.ENGLISH -> buildDraft(
                session,
                "Focus log | ",
                when (session.status) {
                    "completed" -> "Focus session completed"
                    "paused" -> "Focus in progress, currently paused"
                    "stopped" -> "Focus session ended early"
                    else -> "Focus in progress"
                },
                ". Focused for ${if (elapsedSeconds == 0L) "$elapsedMinutes min" else "$elapsedMinutes min $elapsedSeconds sec"}; planned ${session.durationMinutes} min.",
                "Notes:",
                "#Pomodoro #FocusLog"
            )
            AppLanguage.JAPANESE -> buildDraft(
                session,
                "集中記録｜",
                when (session.status) {
                    "completed" -> "今回の集中を完了"
                    "paused" -> "集中中（一時停止中）"
                    "stopped" -> "今回の集中を途中終了"
                    else -> "集中中"
                },
                "。累計集中 ${if (elapsedSeconds == 0L) "${elapsedMinutes}分" else "${elapsedMinutes}分${elapsedSeconds}秒"}、予定 ${session.durationMinutes}分。",
                "過程メモ：",
                "#ポモドーロ #集中記録"
            )
        }
    }

    private fun buildDraft(
        session: FocusSession, title: String, status: String,
        time: String, notesTitle: String, tags: String
    ) = buildString {
        append(title)
            .append(session.task)
            .append("\n\n")
            .append(status)
            .append(time)
        if (session.notes.isNotEmpty()) {
            append("\n\n").append(notesTitle)
            // Notes are numbered from 1 in their stored order.
            session.notes.forEachIndexed { index, note ->
                append("\n").append(index + 1).append(". ").append(note.text)
            }
        }
        append("\n\n").append(tags)
    }

    private fun writeSession(session: FocusSession): JSONObject {
        val notes = JSONArray().also { array ->
            session.notes.forEach {
                array.put(
                    JSONObject().put("id", it.id).put("text", it.text).put("createdAt", it.createdAt)
                )
            }
        }
        return JSONObject()
            .put("id", session.id)
            .put("task", session.task)
            .put("durationMinutes", session.durationMinutes)
            .put("isBreak", session.isBreak)
            .put("startedAt", session.startedAt)
            .put("status", session.status)
            .put("remainingMillis", session.remainingMillis)
            .put("deadlineElapsed", session.deadlineElapsed)
            .put("deadlineWall", session.deadlineWall)
            .put("bootCount", session.bootCount)
            .put("endedAt", session.endedAt)
            .put("notes", notes)
            .put("draft", session.draft)
            .put("isRemote", session.isRemote)
            .put("syncUpdatedAt", session.syncUpdatedAt)
    }

    private fun readSession(entry: JSONObject): FocusSession {
        // The getX calls throw on missing keys, while isRemote and syncUpdatedAt have defaults, so
        // entries without those two keys still load.
        val noteArray = entry.getJSONArray("notes")
        val notes = (0 until noteArray.length()).map { index ->
            val noteEntry = noteArray.getJSONObject(index)
            FocusNote(
                noteEntry.getString("id"), noteEntry.getString("text"), noteEntry.getLong("createdAt")
            ).also {
                require(it.id.isNotBlank() && it.text.isNotBlank() && it.createdAt > 0) {
                    "本地速记数据无效：$noteEntry"
                }
            }
        }
        val session = FocusSession(
            entry.getString("id"), entry.getString("task"), entry.getInt("durationMinutes"),
            entry.getBoolean("isBreak"), entry.getLong("startedAt"), entry.getString("status"),
            entry.getLong("remainingMillis"), entry.getLong("deadlineElapsed"), entry.getLong("deadlineWall"),
            entry.getInt("bootCount"), entry.getLong("endedAt"), notes, entry.getString("draft"),
            entry.optBoolean("isRemote", false),
            entry.optLong(
                "syncUpdatedAt",
                maxOf(entry.getLong("startedAt"), entry.getLong("endedAt"))
            )
        )
        require(session.id.isNotBlank()) { "本地会话 ID 不能为空：'${session.id}'" }
        require(session.task.isNotBlank()) { "本地专注事项不能为空，会话：${session.id}" }
        require(session.durationMinutes in 1..180) {
            "本地时长无效：${session.durationMinutes}，会话：${session.id}"
        }
        val allowedStatuses = setOf("running", "paused", "completed", "stopped")
        require(session.status in allowedStatuses) {
            "本地会话状态无效：'${session.status}'，会话：${session.id}"
        }
        val maximumMillis = session.durationMinutes * 60_000L
        // Remaining time must lie between 0 and the planned duration in milliseconds.
        require(session.remainingMillis in 0..maximumMillis) {
            "本地剩余时长无效：${session.remainingMillis}，会话：${session.id}"
        }
        require(
            session.startedAt > 0L &&
                session.endedAt >= 0L &&
                session.deadlineElapsed >= 0L &&
                session.deadlineWall >= 0L &&
                session.bootCount >= -1
        ) {
            "本地会话时间数据无效：$entry"
        }
        // A running local session needs both deadlines, because remaining() may read either one.
        require(
            session.isRemote ||
                session.status != "running" ||
                (session.deadlineElapsed > 0L && session.deadlineWall > 0L)
        ) {
            "运行中的会话截止时间无效：$entry"
        }
        require(session.syncUpdatedAt >= 0L) {
            "本地同步版本时间无效，会话：${session.id}"
        }
        // A completed session must have zero remaining, which matches what finish writes.
        require(session.status != "completed" || session.remainingMillis == 0L) {
            "已完成会话剩余时长必须为 0，收到：${session.remainingMillis}，会话：${session.id}"
        }
        return session
    }
}
