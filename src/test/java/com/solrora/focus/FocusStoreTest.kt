/*
 * Robolectric tests drive the FocusStore singleton directly, with ShadowSystemClock moving time so
 * that the remaining-time arithmetic can be checked in exact minutes. Each test calls initialize
 * on a new context. Then it calls start, pause, resume, finish, addNote or regenerateDraft in
 * order. start refuses a second session while one is active, so a test starts another only after
 * finish. The last test shows that a failed initialize leaves the store unusable.
 */
package com.solrora.focus

import android.content.Context
import android.os.SystemClock
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class FocusStoreTest {
    private lateinit var app: Context

    @Before
    fun setUp() {
        app = freshApp()
    }

    @Test
    fun startRejectsBadInputAndASecondActiveSession() {
        FocusStore.initialize(app)
        // Together with the accepted call below, these calls set the bounds. The task is trimmed
        // before its length is checked, so 80 characters with surrounding spaces pass and 81 fail.
        // Minutes must lie in 1..180.
        assertThrows(IllegalArgumentException::class.java) { FocusStore.start("  ", 25) }
        assertThrows(IllegalArgumentException::class.java) { FocusStore.start("字".repeat(81), 25) }
        assertThrows(IllegalArgumentException::class.java) { FocusStore.start("读书", 0) }
        assertThrows(IllegalArgumentException::class.java) { FocusStore.start("读书", 181) }
        val session = FocusStore.start(" " + "字".repeat(80) + " ", 180)
        assertEquals("字".repeat(80), session.task)
        // A break is still a session, so it is refused while the first one is active.
        assertThrows(IllegalStateException::class.java) { FocusStore.start("写作", 25, isBreak = true) }
    }

    @Test
    fun pauseResumeAndFinishKeepTheRemainingTime() {
        FocusStore.initialize(app)
        FocusStore.start("读书", 25)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        val paused = FocusStore.pause()!!
        assertEquals("paused", paused.status)
        // 25 planned minutes less 1 elapsed minute freezes 1,440,000 ms at pause.
        assertEquals(24 * 60_000L, paused.remainingMillis)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        // Clock time that passes while paused is not counted.
        assertEquals(24 * 60_000L, FocusStore.remaining(FocusStore.activeSession()!!))
        val resumed = FocusStore.resume()!!
        assertEquals("running", resumed.status)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        // remaining works from the clock for a running session: 24 minutes less 2 more minutes
        // gives 22.
        assertEquals(22 * 60_000L, FocusStore.remaining(resumed))
        val stopped = FocusStore.finish(false)!!
        assertEquals("stopped", stopped.status)
        // An early stop keeps the remaining time. The focused time is therefore 25 − 22 = 3
        // minutes, which the draft reports.
        assertEquals(22 * 60_000L, stopped.remainingMillis)
        assertEquals(null, FocusStore.activeSession())
        assertTrue(stopped.draft, stopped.draft.startsWith("专注记录｜读书\n\n本次专注提前结束，累计专注 3 分钟，计划 25 分钟。"))

        // Time running out completes the session even when a stop is asked for.
        FocusStore.start("写作", 1)
        // 61 seconds exhaust a 1-minute plan.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        assertEquals("completed", FocusStore.finish(false)!!.status)
    }

    @Test
    fun draftIsWrittenInTheAppLanguage() {
        FocusStore.initialize(app)
        // The language is saved before start, and it decides the wording of the draft.
        AppLanguageManager.save(app, AppLanguage.ENGLISH)
        val session = FocusStore.start("Reading", 25)
        // The note is stored trimmed.
        FocusStore.addNote(session.id, "  chapter one  ")
        ShadowSystemClock.advanceBy(Duration.ofSeconds(90))
        // The session is still running, so the draft says it is in progress. 90 seconds is shown
        // as 1 min 30 sec.
        assertEquals(
            "Focus log | Reading\n\nFocus in progress. Focused for 1 min 30 sec; planned 25 min." +
                "\n\nNotes:\n1. chapter one\n\n#Pomodoro #FocusLog",
            FocusStore.regenerateDraft(session.id).draft
        )
        FocusStore.finish(true)
        FocusStore.start("休息", 5, isBreak = true)
        // A break session gets an empty draft.
        assertEquals("", FocusStore.finish(true)!!.draft)
    }

    @Test
    fun aMalformedStoredSessionFailsInitialize() {
        // The stored record has durationMinutes 0, a value that start would refuse. commit writes
        // it synchronously, before initialize reads it.
        app.getSharedPreferences("focus_sessions", Context.MODE_PRIVATE).edit().putString(
            "sessions",
            """[{"id":"a","task":"读书","durationMinutes":0,"isBreak":false,"startedAt":1,"status":"completed",
               "remainingMillis":0,"deadlineElapsed":0,"deadlineWall":0,"bootCount":1,"endedAt":2,"notes":[],"draft":""}]"""
        ).commit()
        assertThrows(IllegalArgumentException::class.java) { FocusStore.initialize(app) }
        // After the failed initialize, reads throw instead of returning partial data.
        assertThrows(IllegalStateException::class.java) { FocusStore.sessions() }
    }
}
