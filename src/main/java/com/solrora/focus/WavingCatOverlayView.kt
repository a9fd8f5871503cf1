/*
 * Draws a floating countdown card: a rounded background, a marquee title, a six-frame cat sprite
 * and an mm:ss timer. configure sets appearance, size and text colors, and updateTimer stores the
 * remaining time together with an elapsedRealtime timestamp. onDraw works out the live remaining
 * time from that pair, so the timer text changes only when the view is redrawn. Within this view,
 * redraws come from configure, updateTimer, lifecycle hooks and the self-reposting nextFrame
 * runnable. canAnimate gathers every condition for that loop, and each hook calls updateAnimation
 * to start or stop it. rebuildGeometry derives baselines and the cat rectangle from the current
 * size and paints.
 */
package com.solrora.focus

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.text.TextPaint
import android.util.TypedValue
import android.view.View
import androidx.core.graphics.withTranslation
import java.util.Locale

class WavingCatOverlayView(context: Context) : View(context) {

    /**
     * Shared, cached sprite sheets; onDraw picks the sheet with frameIndex / 3 and the cell within
     * it with frameIndex % 3.
     */
    private val atlases = WavingCatSprites.load(resources)
    private val spritePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }
    private val timerPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
    }
    private val titleMetrics = Paint.FontMetrics()
    private val timerMetrics = Paint.FontMetrics()
    private val backgroundRect = RectF()
    private val catRect = RectF()

    private var appearance = OverlaySettings().catAppearance
    private var catSizeDp = 60
    private var animationEnabled = true
    private var motionAllowed = false
    private var taskTextColor: Int? = null
    private var timerTextColor: Int? = null
    private var title = ""
    private var formattedTime = "00:00"
    /**
     * Starts at -1, which no computed second count can equal, so the first unforced update also
     * rebuilds the text.
     */
    private var displayedSeconds = -1L
    /**
     * remainingSnapshot and snapshotElapsed together define the countdown; remainingNow subtracts
     * the time passed since snapshotElapsed.
     */
    private var remainingSnapshot = 0L
    private var snapshotElapsed = 0L
    private var running = false
    private var isBreak = false
    private var frameIndex = 0
    private var animating = false
    private var titleBaseline = 0f
    private var timerBaseline = 0f
    private var centerX = 0f

    private val titleMarquee = OverlayTitleMarquee(this)

    /**
     * Cycles frameIndex 0..5 and reposts itself with the delay for the new frame. Once canAnimate
     * is false it clears animating and redraws once, leaving frameIndex on whatever frame it
     * reached.
     */
    private val nextFrame = object : Runnable {
        override fun run() {
            if (!canAnimate()) {
                animating = false
                invalidate()
                return
            }
            frameIndex = (frameIndex + 1) % FRAME_COUNT
            invalidate()
            postDelayed(this, frameDuration())
        }
    }

    init {
        updatePaints()
    }

    fun configure(settings: OverlaySettings) {
        // Size is clamped to 32..120 dp. Custom colors are forced opaque by OR-ing in a full alpha
        // byte, so 0x00FF0000 becomes 0xFFFF0000. Layout and paints are rebuilt only when
        // something visible changed.
        val nextAppearance = settings.catAppearance.normalized()
        val nextSize = settings.catSizeDp.coerceIn(32, 120)
        val nextTaskTextColor = settings.catTaskTextColor?.let { it or 0xFF000000.toInt() }
        val nextTimerTextColor = settings.catTimerTextColor?.let { it or 0xFF000000.toInt() }
        if (appearance != nextAppearance || catSizeDp != nextSize ||
            taskTextColor != nextTaskTextColor || timerTextColor != nextTimerTextColor
        ) {
            appearance = nextAppearance
            catSizeDp = nextSize
            taskTextColor = nextTaskTextColor
            timerTextColor = nextTimerTextColor
            updatePaints()
            rebuildGeometry()
            requestLayout()
            invalidate()
        }
        // Applied on every call, even when nothing else changed, so toggling animation alone still
        // starts or stops the loop.
        animationEnabled = settings.catAnimation
        updateAnimation()
    }

    fun updateTimer(task: String, remainingMillis: Long, running: Boolean, isBreak: Boolean) {
        title = task
        remainingSnapshot = remainingMillis.coerceAtLeast(0L)
        snapshotElapsed = SystemClock.elapsedRealtime()
        // A countdown at zero or below is never treated as running, which keeps canAnimate false
        // and stops the frame loop.
        this.running = running && remainingSnapshot > 0L
        this.isBreak = isBreak
        updateTimerText(remainingSnapshot, force = true)
        updateAnimation()
        invalidate()
    }

    fun setMotionEnabled(enabled: Boolean) {
        motionAllowed = enabled
        updateAnimation()
    }

    fun setTitleScrollingEnabled(enabled: Boolean) {
        titleMarquee.setEnabled(enabled)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateAnimation()
    }

    override fun onDetachedFromWindow() {
        stopAnimation()
        super.onDetachedFromWindow()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        updateAnimation()
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        updateAnimation()
    }

    /**
     * Also false when system animator scaling is off, and once the live remaining time reaches
     * zero, so the loop ends itself at expiry.
     */
    private fun canAnimate(): Boolean =
        motionAllowed && animationEnabled && running && isAttachedToWindow &&
            windowVisibility == VISIBLE && isShown && ValueAnimator.areAnimatorsEnabled() &&
            remainingNow(SystemClock.elapsedRealtime()) > 0L

    private fun updateAnimation() {
        val shouldAnimate = canAnimate()
        // Returning when the state is unchanged avoids restarting the loop, which would reset the
        // delay of the frame currently shown.
        if (shouldAnimate == animating) return
        stopAnimation()
        if (shouldAnimate) {
            animating = true
            postDelayed(nextFrame, frameDuration())
        }
        invalidate()
    }

    private fun stopAnimation() {
        removeCallbacks(nextFrame)
        animating = false
    }

    /**
     * The last frame is held 420 ms and the others 180 ms, so one full cycle takes 5 × 180 + 420 =
     * 1320 ms.
     */
    private fun frameDuration(): Long = if (frameIndex == 5) 420L else 180L

    /**
     * Example: a snapshot of 10000 ms taken at 1000 with now = 3500 gives 7500. Negative elapsed
     * time is treated as zero, and the result never drops below zero. While paused the snapshot is
     * returned unchanged.
     */
    private fun remainingNow(now: Long): Long =
        if (running) (remainingSnapshot - (now - snapshotElapsed).coerceAtLeast(0L)).coerceAtLeast(0L)
        else remainingSnapshot

    private fun updatePaints() {
        backgroundPaint.color = appearance.backgroundArgb
        titlePaint.color = taskTextColor ?: appearance.foregroundColor
        timerPaint.color = timerTextColor ?: appearance.foregroundColor
        titlePaint.textSize = sp(appearance.taskTextSp)
        timerPaint.textSize = sp(appearance.timerTextSp)
        // A 1 dp shadow is added only when the background is not fully opaque.
        val shadowRadius = if (appearance.opacity < 100) density else 0f
        titlePaint.setShadowLayer(shadowRadius, 0f, 0f, textShadowColor(titlePaint.color))
        timerPaint.setShadowLayer(shadowRadius, 0f, 0f, textShadowColor(timerPaint.color))
    }

    private fun textShadowColor(color: Int): Int {
        // Light text (luminance above 0.5) gets a black shadow and dark text a white one, both at
        // alpha 140.
        val value = if (Color.luminance(color) > 0.5f) 0 else 255
        return Color.argb(140, value, value, value)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        rebuildGeometry()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updatePaints()
        rebuildGeometry()
        requestLayout()
        invalidate()
    }

    private fun rebuildGeometry() {
        if (width <= 0 || height <= 0) return
        // Resets the timer size from the appearance first, because a previous pass may have shrunk
        // it below.
        updatePaints()
        centerX = width / 2f
        backgroundRect.set(0f, 0f, width.toFloat(), height.toFloat())

        val horizontalPadding = 12f * density
        val textWidth = (width - horizontalPadding).coerceAtLeast(density)
        // A three-digit-minute sample sets the widest expected text. Example: 250 px measured
        // against 200 px of room scales the size by 0.8.
        val timerWidth = timerPaint.measureText("888:88")
        if (timerWidth > textWidth) {
            timerPaint.textSize *= textWidth / timerWidth
        }

        titlePaint.getFontMetrics(titleMetrics)
        timerPaint.getFontMetrics(timerMetrics)
        // The title sits 3 dp below the top edge and the timer 3 dp above the bottom edge; the cat
        // fills the gap between them with 1.5 dp margins.
        titleBaseline = 3f * density - titleMetrics.ascent
        timerBaseline = height - 3f * density - timerMetrics.descent

        val catTop = titleBaseline + titleMetrics.descent + 1.5f * density
        val catBottom = timerBaseline + timerMetrics.ascent - 1.5f * density
        // The cat is a square whose side is the smallest of the configured size, the text width
        // and the free gap. It is bottom-aligned to catBottom. Example: 60 dp at density 2 is 120
        // px, but a 100 px gap limits it to 100.
        val catHeight = (catSizeDp * density)
            .coerceAtMost(textWidth)
            .coerceAtMost((catBottom - catTop).coerceAtLeast(0f))
        catRect.set(centerX - catHeight / 2f, catBottom - catHeight, centerX + catHeight / 2f, catBottom)

    }

    private fun updateTimerText(remaining: Long, force: Boolean = false) {
        // Rounds up to whole seconds: 1001 ms shows as 2 and 1000 ms as 1, so 00:00 appears only
        // at exactly zero. Minutes are not capped, so 6000 s gives 100:00.
        val nextDisplayedSeconds = (remaining / 1000L) + if (remaining % 1000L == 0L) 0L else 1L
        if (!force && displayedSeconds == nextDisplayedSeconds) return
        displayedSeconds = nextDisplayedSeconds
        formattedTime = String.format(Locale.ROOT, "%02d:%02d", nextDisplayedSeconds / 60L, nextDisplayedSeconds % 60L)
        // The checks run in order: an ended countdown outranks paused, and paused outranks break.
        val state = when {
            remaining == 0L -> "已结束"
            !running -> "已暂停"
            isBreak -> "休息中"
            else -> "专注中"
        }
        contentDescription = context.localized("${title}，$state，剩余 $formattedTime")
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) return
        // Uses the live remaining time; the text and description are rebuilt only when the
        // whole-second value changes.
        updateTimerText(remainingNow(SystemClock.elapsedRealtime()))
        if (appearance.opacity > 0) {
            canvas.drawRoundRect(backgroundRect, 14f * density, 14f * density, backgroundPaint)
        }
        titleMarquee.draw(canvas, title, titlePaint, 6f * density, width - 6f * density, titleBaseline)
        val atlas = atlases[frameIndex / 3]
        // Each cell is shifted up by its offset times the cat height before drawing into catRect.
        canvas.withTranslation(y = -catRect.height() * atlas.baselineOffsets[frameIndex % 3]) {
            canvas.drawBitmap(atlas.bitmap, atlas.frames[frameIndex % 3], catRect, spritePaint)
        }
        canvas.drawText(formattedTime, centerX, timerBaseline, timerPaint)
    }

    private fun sp(value: Int): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value.toFloat(), resources.displayMetrics)

    private val density: Float
        get() = resources.displayMetrics.density

    companion object {
        private const val FRAME_COUNT = 6
    }
}
