package com.solrora.focus

import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CrawlingCaterpillarOverlayViewTest {
    private lateinit var activity: Activity
    private lateinit var view: CrawlingCaterpillarOverlayView
    private var crawled = 0f

    private fun show(settings: OverlaySettings) {
        // Robolectric reports every window as GONE unless told windows are shown, as the overlay's
        // window is on a device; the view animates only in a shown window.
        System.setProperty(WINDOWS_VISIBLE, "true")
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        view = CrawlingCaterpillarOverlayView(activity)
        view.configure(settings)
        view.setMotionEnabled(true)
        view.setOnCrawlListener { crawled += it }
        activity.setContentView(FrameLayout(activity).apply { addView(view, WRAP_CONTENT, WRAP_CONTENT) })
        idle(100)
    }

    @After
    fun restoreWindows() {
        System.clearProperty(WINDOWS_VISIBLE)
    }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** The source rect of the sprite frame drawn, as the canvas records it. */
    private fun drawnFrame(): String {
        val canvas = Canvas()
        view.draw(canvas)
        return shadowOf(canvas).description.substringAfter("taken from ").lineSequence().first()
    }

    @Test
    fun crawlsAtTheChosenSpeedOnlyWhileRunningWithAnimationOn() {
        // The view honours the system animator scale; Robolectric's is the default 1, so it is on.
        assertTrue(ValueAnimator.areAnimatorsEnabled())
        show(OverlaySettings(caterpillarSpeedPercent = 200))
        val firstFrame = drawnFrame()
        view.updateTimer("写周报", 600_000L, running = true, isBreak = false)
        idle(300)
        assertNotEquals(firstFrame, drawnFrame())
        // 2320 ms at 200 % is four 1160 ms cycles of 0.28 body widths (80 dp), give or take the
        // last frame.
        idle(2_020)
        val bodyWidth = 80 * activity.resources.displayMetrics.density
        assertEquals(4 * 0.28f * bodyWidth, crawled, 1f)

        view.updateTimer("写周报", 590_000L, running = false, isBreak = false)
        val pausedAt = crawled to drawnFrame()
        idle(500)
        assertEquals(pausedAt, crawled to drawnFrame())

        view.configure(OverlaySettings(caterpillarAnimation = false))
        view.updateTimer("写周报", 590_000L, running = true, isBreak = false)
        idle(500)
        assertEquals(pausedAt, crawled to drawnFrame())
    }

    @Test
    fun measuresWithCrawlingCaterpillarMetrics() {
        val appearance = OverlayAppearance(taskTextSp = 14, timerTextSp = 16)
        show(OverlaySettings(caterpillarAppearance = appearance, caterpillarSizeDp = 120))
        assertEquals(CrawlingCaterpillarMetrics.widthPx(activity, appearance, 120), view.width)
        assertEquals(CrawlingCaterpillarMetrics.heightPx(activity, appearance, 120), view.height)
    }

    private companion object {
        const val WINDOWS_VISIBLE = "robolectric.areWindowsMarkedVisible"
    }
}
