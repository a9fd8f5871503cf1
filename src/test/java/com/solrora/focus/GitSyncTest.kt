/*
 * Robolectric tests of session sync through GitHub, with several devices simulated in one process.
 * switchTo saves the current device's three preference files into a map. It restores or clears
 * those of the next device, initializes FocusStore again and, for a new device, saves the
 * repository config. sync starts GitNotesSyncManager.synchronize and polls its snapshot until busy
 * clears. It returns the final snapshot, with its message and per-file states. Other tests call
 * GitNotesApi, GitSyncEngine and GitSyncCodec directly, with a wrapped transport or an in-memory
 * GitSyncLocalStore. They check races, repository parsing, encoding and manual note upload against
 * a GitHubStub served by StubServer.
 */
package com.solrora.focus

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AndroidKeyStoreStub
import stubs.GitHubStub
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class GitSyncTest {
    private val context = RuntimeEnvironment.getApplication()
    private val github = GitHubStub(TOKEN, REPO)
    /**
     * This maps device name to preference file to that file's key/value snapshot.
     */
    private val devices = mutableMapOf<String, Map<String, Map<String, *>>>()
    /**
     * The name of the current device. It is empty only before the first switch.
     */
    private var device = ""

    @Before
    fun setUp() {
        AndroidKeyStoreStub.install()
        StubServer.start(mapOf("api.github.com" to github))
        github.write(REPO, "README.md", "notes\n".toByteArray())
        // Every test starts as device A, which already has a saved config.
        switchTo("A")
    }

    @After
    fun tearDown() = StubServer.stop()

    @Test
    fun twoDevicesConvergeThroughGitHub() {
        val report = session("写周报", "先列提纲")
        val reading = session("读书", "第三章")
        assertEquals("同步完成：上传 2 项，下载 0 项，删除 0 项", sync().message)
        val onA = FocusStore.syncSessions()
        // Every remote file except the README decodes to the local session stored at that path, so
        // the repository mirrors A.
        assertEquals(onA.associateBy { GitSyncCodec.path(TARGET, it) }, github.files(REPO).minus("README.md").mapValues { GitSyncCodec.decode(it.value) })

        switchTo("B")
        val snapshot = sync()
        assertEquals("同步完成：上传 0 项，下载 2 项，删除 0 项", snapshot.message)
        // B starts with only a config, so both sessions are downloaded and each file ends in the
        // synced state.
        assertEquals(listOf("synced", "synced"), snapshot.files.map { it.state })
        // The sessions are compared as sets, so order on B does not matter.
        assertEquals(onA.toSet(), FocusStore.syncSessions().toSet())
        FocusStore.deleteSession(report.id)
        // Recording the deletion starts background work. awaitIdle waits for it to finish before
        // the repository is checked.
        GitNotesSyncManager.recordDeleted(context, report.id)
        awaitIdle()
        // The deleted session's file is replaced by a deletion marker at deletionPath, and the
        // other session's file stays.
        assertEquals(setOf(GitSyncCodec.deletionPath(TARGET, report.id), GitSyncCodec.path(TARGET, onA.single { it.id == reading.id }), "README.md"), github.files(REPO).keys)

        switchTo("A")
        // On A, the marker removes the local copy and counts as one deletion.
        assertEquals("同步完成：上传 0 项，下载 0 项，删除 1 项", sync().message)
        assertEquals(listOf(reading.id), FocusStore.sessions().map { it.id })
    }

    @Test
    fun aRemoteFileEditedByHandStopsTheRunAndKeepsLocalRecords() {
        session("写周报", "先列提纲")
        sync()
        val path = github.files(REPO).keys.first { it.startsWith("fufan-notes/") }
        // Appending text makes the file differ from what the codec wrote.
        github.write(REPO, path, github.files(REPO).getValue(path) + "手改\n".toByteArray())
        val before = FocusStore.syncSessions()
        val failed = sync()
        assertTrue(failed.failed)
        assertEquals("同步文件可能已被手工修改，或格式、大小不符合要求；已停止同步，本机记录未被覆盖。", failed.message)
        // A failed run must leave the local sessions exactly as they were.
        assertEquals(before, FocusStore.syncSessions())
    }

    @Test
    fun aStaleShaOnUploadIsRetriedAgainstTheFreshFile() {
        val path = GitSyncCodec.path(TARGET, SAMPLE)
        // The remote file holds SAMPLE with only its first note, while the local store holds both
        // notes.
        github.write(REPO, path, GitSyncCodec.encode(SAMPLE.copy(notes = SAMPLE.notes.take(1))))
        // Another device's version adds a third note, n-3.
        val other = SAMPLE.copy(notes = SAMPLE.notes.take(1) + GitSyncNote("n-3", "第三条", 1_700_000_200_000))
        var raced = false
        // Another device replaces the file between this run's listing and its upload.
        val api = GitNotesApi(TOKEN, object : GitNotesTransport {
            override fun execute(request: GitNotesRequest, cancellation: GitNotesCancellation): GitNotesResponse {
                // Only the first PUT triggers the overwrite, so that the upload carries a stale
                // sha once and its retry can succeed.
                if (request.method == "PUT" && !raced) {
                    raced = true
                    github.write(REPO, path, GitSyncCodec.encode(other))
                }
                return GitHubNotesTransport().execute(request, cancellation)
            }
        })
        val store = object : GitSyncLocalStore {
            var sessions = listOf(SAMPLE)
            override fun sessions() = sessions
            override fun deletedSessionIds() = emptySet<String>()
            // merge swaps in the codec's merge of the stored and incoming sessions and reports one
            // change. Deletion and legacy import do nothing here.
            override fun merge(sessions: List<GitSyncSession>) = 1.also { this.sessions = GitSyncCodec.merge(this.sessions, sessions) }
            override fun deleteSessions(ids: Set<String>) = emptySet<String>()
            override fun importLegacy(notes: List<GitNotesNote>) = 0
        }
        // The target is resolved against the stub. The other arguments are empty maps, a new
        // cancellation and no-op callbacks.
        val result = GitSyncEngine(api).run(api.resolveTarget(TARGET), store, emptyMap(), emptyMap(), GitNotesCancellation(), {}, { _, _ -> }, {}, { _, _ -> })
        assertEquals(1, result.uploaded)
        assertEquals(listOf("n-1", "n-2", "n-3"), GitSyncCodec.decode(github.files(REPO).getValue(path)).notes.map { it.id })
        // After the retry, the remote file holds all three notes and equals the local session. The
        // fresh file was merged in before the upload was repeated.
        assertEquals(store.sessions.single(), GitSyncCodec.decode(github.files(REPO).getValue(path)))
    }

    @Test
    fun aBadTokenGivesAuthenticationWithTheTablesSentence() {
        val error = assertThrows(GitNotesException::class.java) { GitNotesApi("wrong").resolveTarget(TARGET) }
        assertEquals(GitNotesErrorKind.AUTHENTICATION, error.kind)
        // The exception message goes through AppLanguageManager.text, which gives the English
        // sentence for it.
        assertEquals("Your GitHub token is invalid or has expired. Update it in sync settings.", AppLanguageManager.text(AppLanguage.ENGLISH, error.message!!))
    }

    @Test
    fun parseRepoTakesGitHubFormsAndRejectsOthers() {
        // Plain owner/repo, an https URL with .git and surrounding spaces, an ssh URL and the
        // scp-like form all parse to owner and notes. The input is used as the assertion message.
        listOf("owner/notes", " https://github.com/owner/notes.git ", "ssh://git@github.com/owner/notes", "git@github.com:owner/notes.git")
            .forEach { assertEquals(it, "owner" to "notes", GitNotesApi.parseRepo(it)) }
        // The cases are another host, a name that starts with a hyphen, an extra path segment and
        // blank input. Each gives its own message.
        mapOf(
            "https://gitlab.com/owner/notes" to "仅支持 github.com 仓库，不支持其他服务器或附加参数。",
            "-owner/notes" to "GitHub 仓库名称不合法，请检查 owner/repo。",
            "owner/notes/extra" to "仓库格式应为 owner/repo。",
            " " to "请输入 GitHub 仓库地址或 owner/repo。"
        ).forEach { (input, message) ->
            assertEquals(input, message, assertThrows(GitNotesException::class.java) { GitNotesApi.parseRepo(input) }.message)
        }
    }

    @Test
    fun sessionsRoundTripAndALegacyNoteMergesIntoItsSessionOnce() {
        assertEquals(SAMPLE, GitSyncCodec.decode(GitSyncCodec.encode(SAMPLE)))
        // A deletion marker decodes back to the id alone.
        assertEquals(SAMPLE.id, GitSyncCodec.decodeDeletion(GitSyncCodec.encodeDeletion(SAMPLE.id)))

        // An earlier version uploaded this note by hand; the device holding its session syncs later.
        val created = session("写周报", "先列提纲")
        val note = FocusStore.session(created.id)!!.notes.single()
        val api = GitNotesApi(TOKEN)
        // The note goes up through the per-note upload, so the repository gets a loose note file
        // but no session file.
        api.syncNotes(api.resolveTarget(TARGET), listOf(GitNotesNote(note.id, note.text, note.createdAt, created.task)))
        switchTo("B")
        sync()
        // B has no session for the note, so it imports the note into a placeholder session whose
        // id ends in idHash of the note id.
        assertEquals(listOf("legacy-session:legacy:" + GitSyncCodec.idHash(note.id)), FocusStore.sessions().map { it.id })
        switchTo("A")
        // A uploads the real session that owns the note.
        sync()
        switchTo("B")
        sync()
        // On B, the real session replaces the placeholder, and the note appears once.
        assertEquals(listOf(created.id to listOf(note.text)), FocusStore.sessions().map { it.id to it.notes.map(FocusNote::text) })
        // A further sync finds nothing left to move.
        assertEquals("同步完成：上传 0 项，下载 0 项，删除 0 项", sync().message)
    }

    @Test
    fun notesUploadByHandCreateSkipAndStopOnAChangedFile() {
        val api = GitNotesApi(TOKEN)
        val resolved = api.resolveTarget(TARGET)
        val notes = (1..3).map { GitNotesNote("n$it", "第 $it 条", 1_700_000_000_000 + it, "写周报") }
        val progress = mutableListOf<Int>()
        assertEquals(GitNotesSyncResult(created = 2), api.syncNotes(resolved, notes.take(2)) { done, _ -> progress += done })
        // The progress callback reports the running count of notes done: 1, then 2.
        assertEquals(listOf(1, 2), progress)
        val first = GitNotesApi.notePath(TARGET, "n1")
        // The file holds the task as a heading, createdAt formatted in UTC to the second and the
        // note text.
        assertEquals("# 写周报\n\n时间：2023-11-14 22:13:20 UTC\n\n第 1 条\n", github.files(REPO).getValue(first).decodeToString())
        // Unchanged notes that are already present are skipped rather than rewritten.
        assertEquals(GitNotesSyncResult(skipped = 2), api.syncNotes(resolved, notes.take(2)))

        // A hand edit makes n2 differ from what the upload would write.
        github.write(REPO, GitNotesApi.notePath(TARGET, "n2"), "改过\n".toByteArray())
        val error = assertThrows(GitNotesException::class.java) { api.syncNotes(resolved, notes) }
        assertEquals(GitNotesErrorKind.CONFLICT, error.kind)
        // n1 is skipped and n2 conflicts, which stops the run, so n3 stays remaining. The counts
        // travel on the exception.
        assertEquals(GitNotesSyncResult(skipped = 1, conflicts = 1, remaining = 1), error.partialResult)
    }

    private fun session(task: String, note: String): FocusSession {
        val session = FocusStore.start(task, 25)
        FocusStore.addNote(session.id, note)
        return FocusStore.finish(true)!!
    }

    private fun sync(): GitSyncSnapshot {
        GitNotesSyncManager.synchronize(context)
        return awaitIdle()
    }

    private fun awaitIdle(): GitSyncSnapshot {
        // A 20-second limit turns a sync that never ends into a failure.
        val deadline = System.currentTimeMillis() + 20_000
        while (GitNotesSyncManager.snapshot(context).busy) {
            check(System.currentTimeMillis() < deadline) { "sync did not finish" }
            Thread.sleep(10)
        }
        return GitNotesSyncManager.snapshot(context)
    }

    // A device is its app data: the preferences of FocusStore, the sync state and the secure store.
    private fun switchTo(name: String) {
        // The current device's three files are captured before they are cleared.
        if (device.isNotEmpty()) devices[device] = PREFERENCES.associateWith { context.getSharedPreferences(it, 0).all }
        PREFERENCES.forEach { file ->
            context.getSharedPreferences(file, 0).edit().clear().apply {
                // Restored values are cast to String, so these files may hold only string entries.
                // commit writes them synchronously before FocusStore is initialized again.
                devices[name]?.get(file)?.forEach { (key, value) -> putString(key, value as String) }
            }.commit()
        }
        device = name
        FocusStore.initialize(freshApp())
        // Only a new device gets the config. A returning device keeps its restored secure store.
        if (name !in devices) GitNotesSecureStore(context).save(GitNotesConfig("owner/notes", "", "fufan-notes", TOKEN))
    }

    private companion object {
        const val TOKEN = "github_pat_test"
        const val REPO = "owner/notes"
        val TARGET = GitNotesTarget("owner", "notes", "main", "fufan-notes")
        /**
         * The task has markdown-like characters, and one note spans two lines. The round-trip test
         * uses this value.
         */
        val SAMPLE = GitSyncSession(
            "id-1", "读 *Kotlin* [第 2 版] #3", 25, true, 1_700_000_000_123, "stopped", 60_000, 1_700_000_900_000, 1_700_000_900_000,
            listOf(GitSyncNote("n-1", "第一条 _x_", 1_700_000_050_456), GitSyncNote("n-2", "第二条\n多行", 1_700_000_100_000))
        )
        /**
         * Together, these preference files are the data that makes up one device.
         */
        val PREFERENCES = listOf("focus_sessions", "git_notes_sync_state", "git_notes_secure")
    }
}
