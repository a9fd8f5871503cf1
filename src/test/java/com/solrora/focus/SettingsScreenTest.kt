/*
 * Robolectric tests that tap through MainActivity by its visible texts and check the language
 * switch and the analytics consent. find takes the first TextView in the window's view tree whose
 * text matches exactly. click climbs from that label to the nearest ancestor with a click
 * listener, taps it and idles the main looper. setUp clears the shared analytics events, so each
 * test sees only its own.
 */
package com.solrora.focus

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private lateinit var analytics: FirebaseAnalytics

    @Before
    fun setUp() {
        // getInstance hands out one shared object, so the events of earlier tests must be cleared
        // here.
        analytics = FirebaseAnalytics.getInstance(freshApp())
        analytics.events.clear()
    }

    @Test
    fun englishChosenInSettingsTurnsTheWholeAppToEnglish() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().click("设置")
        controller.get().click("English")
        // Idling lets the language switch finish before the activity is read again below.
        shadowOf(Looper.getMainLooper()).idle()
        val activity = controller.get()
        // Each text is passed as the failure message, so a missing one is named.
        listOf("Focus", "Notes", "Settings", "Make focus work your way.", "Usage analytics", "Version 1.0.7")
            .forEach { assertNotNull(it, activity.find(it)) }
        // single fails if language_change was logged zero times or more than once.
        assertEquals("en", analytics.events.single { it.first == "language_change" }.second!!.getString("language"))
        activity.click("Focus")
        assertNotNull(activity.find("What would you like to focus on?"))
        assertNotNull(activity.find("Recent focus"))
    }

    @Test
    fun declinedAnalyticsSendNothingUntilAllowedAgain() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.click("设置")
        activity.click("不允许")
        assertNotNull(activity.find("使用统计已关闭"))
        activity.click("专注")
        // The choice is kept: a new start still sends nothing.
        Robolectric.buildActivity(MainActivity::class.java).setup().get().click("专注统计")
        assertTrue(analytics.events.isEmpty())
        activity.click("设置")
        activity.click("允许")
        assertNotNull(activity.find("使用统计已开启"))
        activity.click("专注")
        // After consent is given again, only the screen view for home is logged, so nothing logged
        // earlier was kept.
        assertEquals(listOf("home"), analytics.events.map { it.second!!.getString("screen_name") })
    }

    /**
     * Gives null when no TextView matches, so callers decide whether that is a failure.
     */
    private fun Activity.find(text: String) = views(window.decorView).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }

    // A settings entry is a card around its texts: the tap goes to what holds the listener.
    private fun Activity.click(text: String) {
        val label = checkNotNull(find(text)) { "no view shows '$text'" }
        // The sequence stops at the first parent that is not a View, so first throws if no
        // ancestor has a listener.
        generateSequence<View>(label) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
}
