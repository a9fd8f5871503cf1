/*
 * Robolectric UI tests run MainActivity against a stub of the GitHub API. setUp installs a
 * keystore stub and initializes FocusStore. It also starts StubServer with api.github.com routed
 * to a GitHubStub and writes a README into the repository. Tests create finished sessions through
 * FocusStore, then click views found by their visible text and press AlertDialog buttons. await
 * loops let the main looper run until the result of background sync or upload work appears. One
 * test swaps in a handler that holds requests on a CountDownLatch. tearDown always releases that
 * latch, so a server thread is not left waiting.
 */
package com.solrora.focus

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpHandler
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.AndroidKeyStoreStub
import stubs.GitHubStub
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class GitHubScreensTest {
    private val github = GitHubStub(TOKEN, REPO)
    private val app = freshApp()
    /**
     * The latch is released once, by the stop test or by tearDown, whichever comes first.
     */
    private val gate = CountDownLatch(1)

    @Before
    fun setUp() {
        AndroidKeyStoreStub.install()
        FocusStore.initialize(app)
        StubServer.start(mapOf("api.github.com" to github))
        github.write(REPO, "README.md", "notes\n".toByteArray())
    }

    @After
    fun tearDown() {
        gate.countDown()
        StubServer.stop()
    }

    @Test
    fun githubScreenConfiguresARepositoryAndSyncs() {
        session("写周报", "先列提纲")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.click("GitHub 同步")
        // The config button is polled until it is enabled instead of being clicked at once.
        await { activity.find("配置")?.isEnabled == true }
        activity.click("配置")
        await { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val config = dialog()
        // The first and fourth EditText of the config dialog are the repository field and the
        // token field.
        val (repository, _, _, token) = config.views<EditText>()
        repository.setText("owner/notes/extra")
        token.setText(TOKEN)
        config.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The three-segment repository opens a second dialog with the owner/repo format message,
        // while the config dialog keeps its fields for correction.
        assertEquals("仓库格式应为 owner/repo。", dialog().views<TextView>().single { it.id == android.R.id.message }.text.toString())
        dialog().dismiss()
        repository.setText("owner/notes")
        config.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Saving a valid config starts a sync, and the test waits for the synced label.
        await { activity.find("已同步") != null }
        session("读书", "第三章")
        activity.click("立即同步")
        activity.find("同步详情")!!.parentAsView().performClick()
        // The second session is synced by hand, and the details view is opened. Then three views
        // must show the synced label.
        await { activity.views<TextView>().count { it.text == "已同步" } == 3 }
        // The README is left out by the directory prefix, so only the two session files count.
        assertEquals(2, github.files(REPO).keys.count { it.startsWith("fufan-notes/") })
    }

    @Test
    fun savedNotesUploadByHandAndAgainAreSkipped() {
        val activity = notesScreen()
        activity.click("GitHub 上传速记")
        // With no saved note, upload stops at a toast that says no network request was made.
        assertEquals("先在专注过程中保存一条速记，再来上传。本次没有联网。", ShadowToast.getTextOfLatestToast())
        val notes = session("写周报", "先列提纲", "再写正文").notes
        // The same upload runs twice. The first run creates both notes, and the second finds them
        // already present and skips both.
        for (result in listOf("新上传 2 · 跳过 0 · 冲突 0", "新上传 0 · 跳过 2 · 冲突 0")) {
            val upload = checkTarget(activity)
            upload.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // The positive button changes to the done label when the upload ends.
            await { upload.getButton(AlertDialog.BUTTON_POSITIVE).text == "知道了" }
            assertEquals(result, upload.status())
            // Pressing the button again closes the dialog.
            upload.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // Each note has exactly one file at its notePath, besides the README.
        assertEquals(notes.map { GitNotesApi.notePath(TARGET, it.id) }.toSet(), github.files(REPO).keys - "README.md")
    }

    @Test
    fun stoppingAnUploadMidwayKeepsThePartialCount() {
        // The second note's check waits at the server until the person has pressed stop.
        StubServer.start(mapOf("api.github.com" to HttpHandler { exchange ->
            if (exchange.requestMethod == "GET" && github.files(REPO).size > 1) gate.await(30, TimeUnit.SECONDS)
            // Every request, held or not, is finally served by the normal stub.
            github.handle(exchange)
        }))
        val activity = notesScreen()
        session("写周报", "一", "二", "三")
        val upload = checkTarget(activity)
        upload.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { upload.status().startsWith("正在上传 1 / 3\n停止后已上传的文件仍会保留") }
        // Pressing the positive button during the upload asks it to stop. Its label changes to the
        // stopping text while the held request is still pending.
        upload.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("正在停止，请稍候……", upload.getButton(AlertDialog.BUTTON_POSITIVE).text)
        // Releasing the held request lets the cancellation take effect.
        gate.countDown()
        await { upload.getButton(AlertDialog.BUTTON_POSITIVE).text == "知道了" }
        // One note was uploaded before the stop, none failed and two remain.
        assertEquals("同步已取消；可稍后重试，已上传内容不会重复创建。\n新上传 1 · 跳过 0 · 冲突 0\n失败 0 · 剩余 2", upload.status())
        // The two files are the README and the single uploaded note.
        assertEquals(2, github.files(REPO).size)
    }

    private fun notesScreen(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The test waits until the sync manager is no longer busy. Then it writes the config
        // straight into the secure store, without the config dialog.
        await { !GitNotesSyncManager.snapshot(app).busy }
        GitNotesSecureStore(app).save(GitNotesConfig(REPO, "", "fufan-notes", TOKEN))
        activity.click("速记")
        return activity
    }

    /**
     * The first positive press checks the target. The second, made by the caller, confirms the
     * upload.
     */
    private fun checkTarget(activity: MainActivity): AlertDialog {
        activity.click("GitHub 上传速记")
        val upload = dialog()
        upload.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { upload.getButton(AlertDialog.BUTTON_POSITIVE).text == "确认上传" }
        // The summary shows the repository, branch, directory and visibility. It also shows the
        // note count summed over all stored sessions.
        assertEquals("仓库：owner/notes\n分支：main\n目录：fufan-notes\n可见性：私有仓库（有仓库访问权限的人可见）\n${FocusStore.sessions().sumOf { it.notes.size }}条速记", upload.status())
        return upload
    }

    /**
     * finish(true) returns the finished session with the notes that were added.
     */
    private fun session(task: String, vararg notes: String): FocusSession {
        val session = FocusStore.start(task, 25)
        notes.forEach { FocusStore.addNote(session.id, it) }
        return FocusStore.finish(true)!!
    }

    // Background work posts back to the main looper; it is idled until the condition holds.
    private fun await(condition: () -> Boolean) {
        // The 30-second limit turns a hang into a failure. Each sleep lets background threads run,
        // and each idleFor moves the looper clock 100 ms so that delayed posts run too.
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /**
     * This runs the tasks that are due on the main looper without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * This is the newest dialog, which can be an error dialog shown over the config dialog.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /**
     * Button extends TextView, so buttons must be excluded to reach the message text.
     */
    private fun AlertDialog.status() = views<TextView>().last { it !is Button }.text.toString()

    private fun View.parentAsView() = parent as View

    /**
     * The text must match in full, and the first match in walk order wins.
     */
    private fun MainActivity.find(text: String) = views<TextView>().firstOrNull { it.text.toString() == text }

    private fun MainActivity.click(text: String) {
        // The check names the missing text. Idling afterwards lets work posted by the click
        // handler run.
        checkNotNull(find(text)) { "no view shows '$text'" }.performClick()
        idle()
    }

    private inline fun <reified T : View> MainActivity.views() = window.decorView.all().filterIsInstance<T>()

    private inline fun <reified T : View> AlertDialog.views() = window!!.decorView.all().filterIsInstance<T>()

    /**
     * This is a depth-first pre-order walk that includes the view itself.
     */
    private fun View.all(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

    private companion object {
        const val TOKEN = "github_pat_test"
        const val REPO = "owner/notes"
        // The same repository as REPO, on branch main, with the directory used in the saved
        // config.
        val TARGET = GitNotesTarget("owner", "notes", "main", "fufan-notes")
    }
}
