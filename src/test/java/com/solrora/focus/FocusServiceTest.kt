/*
 * Runs FocusService under Robolectric with overlay permission granted and inspects the windows it
 * adds to the window manager. Each test starts a session in FocusStore, starts the service, then
 * advances the main looper to drive ticking, completion, the note editor, deletion and style
 * previews. setUp resets the stores through freshApp and clears any published preview, so no state
 * leaks between tests.
 */
package com.solrora.focus

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.analytics.FirebaseAnalytics
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FocusServiceTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = freshApp()
        // Initialized after freshApp so the store reads the new application's preferences.
        FocusStore.initialize(app)
        OverlaySettingsPreview.publish(null)
        ShadowSettings.setCanDrawOverlays(true)
        // Robolectric marks added windows visible only when asked; the views animate only in a visible one.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true")
    }

    /**
     * Lazy, and tearDown always destroys it, building it there if the test never started the
     * service.
     */
    private val controller by lazy { Robolectric.buildService(FocusService::class.java) }

    /**
     * Starts the service as the system would: create, then one start command with start id 1.
     */
    private fun startService() = controller.create().startCommand(0, 1).get()

    @After
    fun tearDown() {
        controller.destroy()
        System.clearProperty("robolectric.areWindowsMarkedVisible")
    }

    private fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all() } } ?: emptyList())

    private fun View.texts() = all().filterIsInstance<TextView>().map { it.text.toString() }

    private fun View.click(label: String) =
        all().filterIsInstance<TextView>().first { it.text.toString() == label }.performClick()

    @Test
    fun overlayShowsTheChosenStyleTicksAndCompletesAtZero() {
        OverlaySettings(style = OverlayStyle.CAPSULE).save(app)
        // A one-minute session: 10 s of ticks must change the text, and 60 s more passes the
        // deadline.
        val session = FocusStore.start("读书", 1)
        val service = startService()
        val window = windows().single()
        assertTrue(window.all().any { it is CapsuleStatusDotView })
        assertEquals("读书", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        // Rounds the remaining milliseconds up to whole seconds, so 59 001 ms shows 01:00 and 59
        // 000 ms shows 00:59.
        fun shown() = ((FocusStore.remaining(session) + 999) / 1_000).let { listOf("读书", "%02d:%02d".format(it / 60, it % 60)) }
        val before = window.texts()
        assertEquals(shown(), before)
        idle(10)
        assertEquals(shown(), window.texts())
        assertNotEquals(before, window.texts())
        idle(60)
        assertEquals("completed", FocusStore.session(session.id)!!.status)
        assertTrue(FirebaseAnalytics.getInstance(app).events.any { it.first == "focus_complete" })
        // The window stays briefly after completion. Two seconds later it is gone and the service
        // has stopped itself.
        idle(2)
        assertTrue(windows().isEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun aSessionCompletedByTheAppStillEndsWithTheCompletionShake() {
        OverlaySettings(style = OverlayStyle.CAPSULE).save(app)
        FocusStore.start("读书", 1)
        startService()
        val window = windows().single()
        // The app ends the session with nearly all of its minute left, so 00:00 can only come from
        // the shake.
        FocusStore.finish(true)
        idle(3)
        // The shake first shows the timer at zero; a window closed without it keeps the last time.
        assertEquals(listOf("读书", "00:00"), window.texts())
        assertTrue(windows().isEmpty())
    }

    @Test
    fun noteEditorRefusesEmptyTextKeepsTheDraftAndSaves() {
        val session = FocusStore.start("写作", 25)
        startService()
        val overlay = windows().single()
        // Tapping the overlay opens the editor as a second window, and the last window added is
        // the editor.
        overlay.performClick()
        var editor = windows().last()
        editor.click("保存速记")
        // An empty save shows a prompt and keeps both windows open.
        assertTrue(editor.texts().contains("写点什么再保存"))
        assertEquals(2, windows().size)

        editor.all().filterIsInstance<EditText>().single().setText("想到一个点子")
        // Collapsing keeps the draft: reopening shows the typed text, and saving turns it into a
        // session note and clears the stored draft.
        editor.click("收起并保留草稿")
        assertEquals(listOf(overlay), windows())
        overlay.performClick()
        editor = windows().last()
        assertEquals("想到一个点子", editor.all().filterIsInstance<EditText>().single().text.toString())
        editor.click("保存速记")
        assertEquals(listOf("想到一个点子"), FocusStore.session(session.id)!!.notes.map { it.text })
        assertEquals("", NoteEditorDraftStore(app).load(session.id))
        assertEquals(listOf(overlay), windows())
    }

    @Test
    fun deleteSessionOfTheShownSessionClosesTheWindow() {
        val session = FocusStore.start("读书", 25)
        // The stored draft lets the test show that deleting the session also clears its draft.
        NoteEditorDraftStore(app).save(session.id, "草稿")
        val service = startService()
        assertEquals(1, windows().size)
        FocusService.deleteSession(app, session.id)
        // Runs whatever deleteSession posted to the main looper before the checks.
        idle()
        assertTrue(windows().isEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals("", NoteEditorDraftStore(app).load(session.id))
    }

    @Test
    fun aPublishedPreviewSwitchesTheStyleAndNullSwitchesBack() {
        OverlaySettings(style = OverlayStyle.CRAWLING_CATERPILLAR).save(app)
        FocusStore.start("读书", 25)
        startService()
        val window = windows().single() as ViewGroup
        assertTrue(window.getChildAt(0) is CrawlingCaterpillarOverlayView)
        // The caterpillar's window crawls right.
        val x = (window.layoutParams as WindowManager.LayoutParams).x
        idle(1)
        assertTrue((window.layoutParams as WindowManager.LayoutParams).x > x)
        // Publishing swaps the overlay's child view at once, without idling, and null restores the
        // saved style.
        OverlaySettingsPreview.publish(OverlaySettings(style = OverlayStyle.ALARM_CLOCK))
        assertTrue(window.getChildAt(0) is AlarmClockOverlayView)
        OverlaySettingsPreview.publish(null)
        assertTrue(window.getChildAt(0) is CrawlingCaterpillarOverlayView)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theAlarmClockKeepsItsBottomMargin() {
        OverlaySettings(style = OverlayStyle.ALARM_CLOCK).save(app)
        FocusStore.start("读书", 25)
        startService()
        val clock = (windows().single() as ViewGroup).getChildAt(0)
        val bitmap = Bitmap.createBitmap(clock.width, clock.height, Bitmap.Config.ARGB_8888)
        clock.draw(Canvas(bitmap))
        // Scans from the bottom row up for the first row holding any non-transparent pixel, which
        // needs NATIVE graphics mode to draw real pixels. The gap below that row must be at least
        // 5 dp.
        val lowestDrawnRow = (clock.height - 1 downTo 0).first { y -> (0 until clock.width).any { bitmap.getPixel(it, y) != 0 } }
        assertTrue(clock.height - 1 - lowestDrawnRow >= 5 * app.resources.displayMetrics.density)
    }
}
