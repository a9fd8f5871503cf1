package com.solrora.focus

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.text.TextPaint
import android.util.TypedValue
import android.view.View
import java.util.Locale

/**
 * Floating overlay that shows the task title at the top, a caterpillar crawling through six sprite
 * frames, and a countdown timer at the bottom. The view itself stays in place: it reports each
 * crawl step's distance so the overlay window can carry it across the screen.
 */
class CrawlingCaterpillarOverlayView(context: Context) : View(context) {

    private val atlas = CaterpillarSprites.load(resources)
    private val spritePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }
    private val timerPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = CrawlingCaterpillarMetrics.timerTypeface
    }
    private val titleMetrics = Paint.FontMetrics()
    private val timerMetrics = Paint.FontMetrics()
    private val backgroundRect = RectF()
    private val spriteRect = RectF()

    private var appearance = OverlaySettings().caterpillarAppearance
    private var caterpillarSizeDp = 80
    private var speedPercent = 100
    private var animationEnabled = true
    private var motionAllowed = false
    private var crawlListener: ((Float) -> Unit)? = null
    private var title = ""
    private var formattedTime = "00:00"
    private var displayedSeconds = -1L
    private var remainingSnapshot = 0L
    private var snapshotElapsed = 0L
    private var running = false
    private var isBreak = false
    private var phaseMillis = 0.0
    private var frameIndex = 0
    private var lastFrameAt = 0L
    private var animating = false
    private var titleBaseline = 0f
    private var timerBaseline = 0f
    private var centerX = 0f

    private val titleMarquee = OverlayTitleMarquee(this)

    private val nextFrame = object : Runnable {
        override fun run() {
            if (!canAnimate()) {
                animating = false
                invalidate()
                return
            }
            // The step follows the real time since the last frame, so a late frame crawls further
            // instead of slowing the caterpillar down.
            val now = SystemClock.uptimeMillis()
            val step = CaterpillarMotion.advance(phaseMillis, now - lastFrameAt, speedPercent)
            lastFrameAt = now
            phaseMillis = step.phaseMillis
            frameIndex = step.frameIndex
            val distance = step.distanceInBodyWidths * spriteRect.width()
            if (distance > 0f) crawlListener?.invoke(distance)
            invalidate()
            postDelayed(this, FRAME_DELAY_MS)
        }
    }

    init {
        updatePaints()
    }

    fun configure(settings: OverlaySettings) {
        val nextAppearance = settings.caterpillarAppearance.normalized()
        val nextSize = settings.caterpillarSizeDp.coerceIn(48, 144)
        // Paints and geometry are rebuilt only when a visible setting changed. Animation and speed
        // are applied on every call.
        if (appearance != nextAppearance || caterpillarSizeDp != nextSize) {
            appearance = nextAppearance
            caterpillarSizeDp = nextSize
            updatePaints()
            rebuildGeometry()
            requestLayout()
            invalidate()
        }
        animationEnabled = settings.caterpillarAnimation
        speedPercent = settings.caterpillarSpeedPercent.coerceIn(25, 200)
        updateAnimation()
    }

    fun updateTimer(task: String, remainingMillis: Long, running: Boolean, isBreak: Boolean) {
        title = task
        remainingSnapshot = remainingMillis.coerceAtLeast(0L)
        snapshotElapsed = SystemClock.elapsedRealtime()
        // A timer with nothing left never counts as running, so it cannot start the crawl.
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

    /** The listener gets each crawl step's distance in pixels. */
    fun setOnCrawlListener(listener: ((Float) -> Unit)?) {
        crawlListener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            resolveSize(CrawlingCaterpillarMetrics.widthPx(context, appearance, caterpillarSizeDp), widthMeasureSpec),
            resolveSize(CrawlingCaterpillarMetrics.heightPx(context, appearance, caterpillarSizeDp), heightMeasureSpec),
        )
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
     * Because remaining time is part of this check, the crawl stops itself when the countdown
     * reaches zero. The phase is kept, so the caterpillar holds its pose and resumes from it.
     */
    private fun canAnimate(): Boolean =
        motionAllowed && animationEnabled && running && isAttachedToWindow &&
            windowVisibility == VISIBLE && isShown && ValueAnimator.areAnimatorsEnabled() &&
            remainingNow(SystemClock.elapsedRealtime()) > 0L

    private fun updateAnimation() {
        val shouldAnimate = canAnimate()
        // Returning early when nothing changed avoids posting a second frame callback on top of a
        // pending one.
        if (shouldAnimate == animating) return
        stopAnimation()
        if (shouldAnimate) {
            animating = true
            // Time spent stopped is not crawled: the first step measures from now.
            lastFrameAt = SystemClock.uptimeMillis()
            postDelayed(nextFrame, FRAME_DELAY_MS)
        }
        invalidate()
    }

    private fun stopAnimation() {
        removeCallbacks(nextFrame)
        animating = false
    }

    private fun remainingNow(now: Long): Long =
        if (running) (remainingSnapshot - (now - snapshotElapsed).coerceAtLeast(0L)).coerceAtLeast(0L)
        else remainingSnapshot

    private fun updatePaints() {
        backgroundPaint.color = appearance.backgroundArgb
        titlePaint.color = appearance.foregroundColor
        timerPaint.color = appearance.foregroundColor
        titlePaint.textSize = sp(appearance.taskTextSp)
        timerPaint.textSize = sp(appearance.timerTextSp)
        // The shadow is 1 dp and appears only when the background is not fully opaque.
        val shadowRadius = if (appearance.opacity < 100) density else 0f
        titlePaint.setShadowLayer(shadowRadius, 0f, 0f, appearance.textShadowColor)
        timerPaint.setShadowLayer(shadowRadius, 0f, 0f, appearance.textShadowColor)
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
        // Text sizes are reset first, so the shrink below never compounds across calls.
        updatePaints()
        centerX = width / 2f
        backgroundRect.set(0f, 0f, width.toFloat(), height.toFloat())

        val textWidth = (width - 12f * density).coerceAtLeast(density)
        // "888:88" is the widest timer CrawlingCaterpillarMetrics allows for; a narrower view
        // scales the timer text down proportionally.
        val timerWidth = timerPaint.measureText("888:88")
        if (timerWidth > textWidth) {
            timerPaint.textSize *= textWidth / timerWidth
        }

        titlePaint.getFontMetrics(titleMetrics)
        timerPaint.getFontMetrics(timerMetrics)
        // 3 dp margins and 1.5 dp gaps make up the 9 dp in CrawlingCaterpillarMetrics.heightPx.
        titleBaseline = 3f * density - titleMetrics.ascent
        timerBaseline = height - 3f * density - timerMetrics.descent
        val artworkTop = titleBaseline + titleMetrics.descent + 1.5f * density
        val artworkBottom = timerBaseline + timerMetrics.ascent - 1.5f * density

        // The artwork box is the configured size at ASPECT, limited by the text width and the gap
        // between title and timer.
        val boxWidth = (caterpillarSizeDp * density)
            .coerceAtMost(textWidth)
            .coerceAtMost((artworkBottom - artworkTop).coerceAtLeast(0f) / CrawlingCaterpillarMetrics.ASPECT)
        val boxHeight = boxWidth * CrawlingCaterpillarMetrics.ASPECT
        // The frames are flatter than the box, so the sprite keeps its own proportions and stands
        // on the box's bottom edge, just above the timer.
        val frame = atlas.frames[0]
        val scale = minOf(boxWidth / frame.width(), boxHeight / frame.height())
        val spriteWidth = frame.width() * scale
        spriteRect.set(centerX - spriteWidth / 2f, artworkBottom - frame.height() * scale,
            centerX + spriteWidth / 2f, artworkBottom)
    }

    private fun updateTimerText(remaining: Long, force: Boolean = false) {
        // Seconds round up, so 00:00 appears only at exactly zero.
        val nextDisplayedSeconds = (remaining / 1000L) + if (remaining % 1000L == 0L) 0L else 1L
        if (!force && displayedSeconds == nextDisplayedSeconds) return
        displayedSeconds = nextDisplayedSeconds
        // Locale.ROOT keeps ASCII digits. Minutes are not capped.
        formattedTime = String.format(Locale.ROOT, "%02d:%02d", nextDisplayedSeconds / 60L, nextDisplayedSeconds % 60L)
        val state = when {
            remaining == 0L -> "已结束"
            !running -> "已暂停"
            isBreak -> "休息中"
            else -> "专注中"
        }
        contentDescription = context.localized("${title}，小青虫，$state，剩余 $formattedTime")
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) return
        updateTimerText(remainingNow(SystemClock.elapsedRealtime()))
        if (appearance.opacity > 0) {
            canvas.drawRoundRect(backgroundRect, 14f * density, 14f * density, backgroundPaint)
        }
        titleMarquee.draw(canvas, title, titlePaint, 6f * density, width - 6f * density, titleBaseline)
        canvas.drawBitmap(atlas.bitmap, atlas.frames[frameIndex], spriteRect, spritePaint)
        canvas.drawText(formattedTime, centerX, timerBaseline, timerPaint)
    }

    private fun sp(value: Int): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value.toFloat(), resources.displayMetrics)

    private val density: Float
        get() = resources.displayMetrics.density

    companion object {
        private const val FRAME_DELAY_MS = 16L
    }
}
