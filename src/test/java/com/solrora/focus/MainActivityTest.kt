/*
 * Robolectric tests drive MainActivity through its visible labels. setUp initializes FocusStore on
 * a new application and clears the events held by FirebaseAnalytics, so each test can assert the
 * exact sequence of events logged. Helpers find TextViews by their exact text in a depth-first
 * walk of the window. They click them and then idle the main looper, so posted UI updates land
 * before the next assertion. Dialogs are reached as the latest AlertDialog. After each step, tests
 * check FocusStore state, toasts, the clipboard, started services and event parameters.
 */
package com.solrora.focus

import android.app.AlertDialog
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.analytics.FirebaseAnalytics
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = freshApp()
        FocusStore.initialize(app)
        // Events from earlier work would otherwise appear in the lists asserted below.
        FirebaseAnalytics.getInstance(app).events.clear()
    }

    @Test
    fun startsOnHomeAndSwitchesScreens() {
        // The controller is kept so that a new intent can be delivered later.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertNotNull(activity.find("浮番"))
        assertNotNull(activity.find("现在，想专注做什么？"))
        assertNotNull(activity.find("开启悬浮时钟"))
        activity.click("专注统计")
        assertNull(activity.find("现在，想专注做什么？"))
        // The intent brings the same activity back to the home screen.
        controller.newIntent(Intent(ACTION_OPEN_HOME))
        assertNotNull(activity.find("现在，想专注做什么？"))
        // Each screen change logs screen_view with its screen_name, including the return to home.
        assertEquals(listOf("home", "statistics", "home"), events("screen_view").map { it!!.getString("screen_name") })
    }

    @Test
    fun focusSessionRunsFromItsButtons() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The first EditText in the window is the task field.
        activity.views<EditText>().first().setText("写周报")
        activity.click("50分钟")
        activity.click("开始专注  ↗")
        assertEquals("写周报", FocusStore.activeSession()!!.task)
        assertEquals(50, FocusStore.activeSession()!!.durationMinutes)
        // Starting a focus session starts FocusService.
        assertEquals(FocusService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        assertNotNull(activity.find("进行中"))
        // The repeat button is absent while a session runs.
        assertNull(activity.find("重复"))
        activity.click("暂停")
        assertEquals("paused", FocusStore.activeSession()!!.status)
        assertNotNull(activity.find("已暂停"))
        activity.click("继续")
        assertEquals("running", FocusStore.activeSession()!!.status)
        // Resuming starts the service again.
        assertNotNull(shadowOf(activity).nextStartedService)
        activity.click("结束本次专注")
        assertNull(FocusStore.activeSession())
        assertEquals("stopped", FocusStore.sessions().single().status)

        // Repeat starts the same task again; at zero the ticking screen completes it.
        activity.click("重复")
        assertEquals("写周报", FocusStore.activeSession()!!.task)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(50))
        // One second of looper time lets the ticking screen see that time has run out, and it
        // completes the session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(FocusStore.activeSession())
        // The newest session is listed first.
        assertEquals("completed", FocusStore.sessions().first().status)
        // Tapping a preset label fills in the task, which is then started as a break.
        activity.click("刷短视频")
        activity.click("短暂休息")
        assertEquals(true, FocusStore.activeSession()!!.isBreak)
        assertEquals("刷短视频", FocusStore.activeSession()!!.task)
        assertNotNull(activity.find("休息中"))
        // The repeat logs focus_start before focus_repeat, and the break logs a focus_start too.
        assertEquals(
            listOf("focus_start", "focus_pause", "focus_resume", "focus_stop", "focus_start", "focus_repeat", "focus_complete", "focus_start"),
            FirebaseAnalytics.getInstance(app).events.map { it.first }.filter { it.startsWith("focus_") }
        )
    }

    @Test
    fun noteSavedFromTheNotesScreenKeepsItsDraftUntilSaved() {
        val session = FocusStore.start("读书", 25)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.click("速记")
        activity.click("＋ 补记")
        dialog().views<EditText>().single().setText("第三章的论证")
        // Cancelling keeps the typed text as a draft, and reopening the editor restores it.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        activity.click("＋ 补记")
        assertEquals("第三章的论证", dialog().views<EditText>().single().text.toString())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(listOf("第三章的论证"), FocusStore.session(session.id)!!.notes.map { it.text })
        // Once the note is saved, its stored draft is cleared to empty.
        assertEquals("", NoteEditorDraftStore(app).load(session.id))
        assertEquals("速记已保存", ShadowToast.getTextOfLatestToast())
        assertNotNull(activity.find("第三章的论证"))
        // A note saved in the app is logged with source app.
        assertEquals("app", events("note_save").single()!!.getString("source"))
    }

    @Test
    fun draftEditedAndCopied() {
        val session = FocusStore.start("读书", 25)
        FocusStore.finish(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.click("文案")
        // The draft screen shows the stored draft text unchanged.
        assertNotNull(activity.find(FocusStore.session(session.id)!!.draft))
        activity.click("编辑")
        dialog().views<EditText>().single().setText(" ")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A blank draft is refused, and the same dialog stays usable for the next edit.
        assertEquals("文案不能为空", ShadowToast.getTextOfLatestToast())
        dialog().views<EditText>().single().setText("读完了第三章")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("读完了第三章", FocusStore.session(session.id)!!.draft)
        activity.click("复制文案")
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        // The edited draft, not the generated one, goes to the clipboard.
        assertEquals("读完了第三章", clip.getItemAt(0).text.toString())
        assertEquals("文案已复制", ShadowToast.getTextOfLatestToast())
        assertEquals(1, events("draft_copy").size)
    }

    @Test
    fun deletingTheActiveSessionEndsItAfterConfirming() {
        val session = FocusStore.start("读书", 25)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.click("删除")
        // For an active session, the confirmation warns that the current focus session will end
        // too.
        assertNotNull(dialog().views<TextView>().firstOrNull { it.text.startsWith("当前专注会同时结束") })
        // Nothing is deleted before the deletion is confirmed.
        assertNotNull(FocusStore.session(session.id))
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertNull(FocusStore.session(session.id))
        assertTrue(FocusStore.isDeletedSession(session.id))
        // Deleting the active session stops it first, so focus_stop is logged before
        // session_delete.
        assertEquals(listOf("focus_stop", "session_delete"), FirebaseAnalytics.getInstance(app).events.map { it.first }.filter { it != "screen_view" })
        // was_active is 1 because the deleted session was running.
        assertEquals(1L, events("session_delete").single()!!.getLong("was_active"))
        assertNotNull(activity.find("还没有专注记录。开始一次专注，随时记录想法。"))
    }

    @Test
    fun statisticsShowTodaysMinutesAndTotals() {
        // finish(true) completes the session with no clock time passing.
        FocusStore.addNote(FocusStore.start("读书", 25).id, "一个想法")
        FocusStore.finish(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.click("专注统计")
        // The single completed 25-minute session is counted as 25 minutes and one pomodoro today.
        assertNotNull(activity.find("今日专注 25 分钟 · 完成 1 次番茄"))
        val totals = activity.views<TextView>().map { it.text.toString() }
        // Each total is the view right after its label in walk order: 25 minutes, 1 completed
        // pomodoro and 1 note.
        assertEquals(listOf("25", "1", "1"), listOf("累计专注", "完成番茄", "捕捉灵感").map { totals[totals.indexOf(it) + 1] })
    }

    @Test
    fun refusesAnEmptyTaskOutOfRangeMinutesAndAnEmptyNote() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.click("开始专注  ↗")
        assertEquals("先写下这次要专注的事情", ShadowToast.getTextOfLatestToast())
        // An empty task starts nothing.
        assertNull(FocusStore.activeSession())
        for (minutes in listOf("0", "181")) {
            activity.click("自定")
            dialog().views<EditText>().single().setText(minutes)
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertEquals("请输入 1～180 之间的分钟数", ShadowToast.getTextOfLatestToast())
            // Out-of-range minutes leave the custom dialog open. The test dismisses it before the
            // next case.
            assertTrue(dialog().isShowing)
            dialog().dismiss()
        }
        activity.click("读书")
        activity.click("开始专注  ↗")
        // The preset fills only the task, so the default of 25 minutes applies.
        assertEquals(25, FocusStore.activeSession()!!.durationMinutes)
        activity.click("＋  写一条速记")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("写点什么再保存", ShadowToast.getTextOfLatestToast())
        // An empty note is refused, and nothing is added to the session.
        assertTrue(FocusStore.activeSession()!!.notes.isEmpty())
    }

    private fun events(name: String) =
        FirebaseAnalytics.getInstance(app).events.filter { it.first == name }.map { it.second }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun MainActivity.find(text: String) = views<TextView>().firstOrNull { it.text.toString() == text }

    private fun MainActivity.click(text: String) {
        // The idle runs work posted by the click before the caller asserts.
        checkNotNull(find(text)) { "no view shows '$text'" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private inline fun <reified T : View> MainActivity.views() = window.decorView.all().filterIsInstance<T>()

    private inline fun <reified T : View> AlertDialog.views() = window!!.decorView.all().filterIsInstance<T>()

    private fun View.all(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()
}
