/*
 * Robolectric tests that drive the overlay settings dialog through its views and then check what
 * was saved, the live preview and the logged analytics event. Before each test, analytics is
 * initialised and the dialog is shown. The helpers flatten the dialog's view tree to find views by
 * text or content description. press clicks a dialog button and then drains the main looper, so
 * work posted by the click runs before the assertions.
 */
package com.solrora.focus

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class OverlaySettingsDialogTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own created, started
     * and resumed activity.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun open() {
        AppAnalytics.initialize(activity)
        OverlaySettingsDialog.show(activity)
    }

    /**
     * Once the colour picker is open, the picker is the latest dialog, so tests fetch this again
     * rather than keep the first result.
     */
    private fun latest() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Depth first, each parent before its children, so a match comes from the first view in tree
     * order.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * first throws when nothing matches, so a missing label fails the test at once.
     */
    private fun find(dialog: AlertDialog, match: (View) -> Boolean) = views(dialog.window!!.decorView).first(match)

    private fun text(dialog: AlertDialog, text: String) = find(dialog) { it is TextView && it.text.toString() == text }

    private fun press(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        // Without idling, anything the button posts to the main looper has not run yet when the
        // test reads the saved settings or the preview.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun choosesStyleSizeAndPresetThenSaves() {
        val dialog = latest()
        text(dialog, "小猫 · 招手").performClick()
        // The chosen style shows 12 dp of left padding in pixels, truncated; at density 1.0 that
        // is 12.
        assertEquals((12 * activity.resources.displayMetrics.density).toInt(), text(dialog, "小猫 · 招手").paddingLeft)
        (find(dialog) { it is SeekBar && it.contentDescription == "小猫大小" } as SeekBar).progress = 100
        text(dialog, "暖黄").performClick()
        press(dialog, AlertDialog.BUTTON_POSITIVE)

        val saved = OverlaySettings.load(activity)
        assertEquals(OverlayStyle.WAVING_CAT, saved.style)
        // The size bar's progress is stored unchanged as dp, so progress 100 saves as 100.
        assertEquals(100, saved.catSizeDp)
        assertEquals(0xFFFFDB5D.toInt(), saved.catAppearance.backgroundColor)
        // getInstance returns the one shared object, which keeps every test's events, so only the
        // last event is checked.
        val (event, parameters) = FirebaseAnalytics.getInstance(activity).events.last()
        assertEquals("overlay_style_save" to "waving_cat", event to parameters?.getString("style"))
        // Saving clears the preview.
        assertNull(OverlaySettingsPreview.getCurrent())
    }

    @Test
    fun previewsWhileOpenAndCancelKeepsSavedSettings() {
        val dialog = latest()
        // While the dialog is open, the preview starts out equal to the saved settings.
        assertEquals(OverlaySettings.load(activity), OverlaySettingsPreview.getCurrent())
        text(dialog, "小青虫 · 爬行").performClick()
        (find(dialog) { it is SeekBar && it.contentDescription == "爬行速度" } as SeekBar).progress = 150
        // The speed change reaches the preview before anything is saved.
        assertEquals(150, OverlaySettingsPreview.getCurrent()!!.caterpillarSpeedPercent)

        press(dialog, AlertDialog.BUTTON_NEGATIVE)
        // Nothing was saved before this test, so cancelling must leave the default settings.
        assertEquals(OverlaySettings(), OverlaySettings.load(activity))
        assertNull(OverlaySettingsPreview.getCurrent())
    }

    @Test
    fun badHexKeepsTheColourAndCancelRestoresIt() {
        val original = OverlaySettings.load(activity).appearance.backgroundColor
        // The custom colour entry's text starts with this label and goes on after it.
        find(latest()) { it is TextView && it.text.startsWith("自定义颜色") }.performClick()
        val picker = latest()
        val hex = find(picker) { it is EditText } as EditText

        // Five digits are rejected: the field shows the error and the preview keeps its colour.
        hex.setText("#12345")
        assertEquals("请输入 6 位十六进制颜色，例如 #294B3D", hex.error)
        assertEquals(original, OverlaySettingsPreview.getCurrent()!!.appearance.backgroundColor)
        hex.setText("#112233")
        // Six digits are applied with full alpha, so #112233 becomes 0xFF112233.
        assertEquals(0xFF112233.toInt(), OverlaySettingsPreview.getCurrent()!!.appearance.backgroundColor)
        // The three bars follow the typed value, one channel each in tree order: 0x11, 0x22, 0x33.
        assertEquals(listOf(0x11, 0x22, 0x33), views(picker.window!!.decorView).filterIsInstance<SeekBar>().map { it.progress })

        press(picker, AlertDialog.BUTTON_NEGATIVE)
        // Cancelling the picker restores the colour from before it opened, and the main dialog's
        // preview stays active.
        assertEquals(original, OverlaySettingsPreview.getCurrent()!!.appearance.backgroundColor)
    }

    @Test
    fun automaticCatTitleColourIsStoredAsNull() {
        // The dialog from open() is closed so that the next show reads the settings saved below.
        latest().dismiss()
        OverlaySettings(style = OverlayStyle.WAVING_CAT, catTaskTextColor = Color.RED).save(activity)
        OverlaySettingsDialog.show(activity)
        val dialog = latest()
        find(dialog) { it.contentDescription == "标题颜色" }.performClick()
        // The neutral button in the title colour picker selects the automatic colour.
        press(latest(), AlertDialog.BUTTON_NEUTRAL)
        // This clicks the main dialog, not the picker, and saves.
        press(dialog, AlertDialog.BUTTON_POSITIVE)
        assertNull(OverlaySettings.load(activity).catTaskTextColor)
    }
}
