package com.solrora.focus

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.text.TextPaint
import android.util.TypedValue
import android.view.View
import java.util.Locale
import kotlin.math.sin
import kotlin.math.sqrt

class HourglassOverlayView(context: Context) : View(context) {

    private val titleMarquee = OverlayTitleMarquee(this)
    private val density: Float get() = resources.displayMetrics.density

    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glassPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = density * 0.85f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val sandPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val streamPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = density * 0.5f
        strokeCap = Paint.Cap.ROUND
    }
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
    private val glass = Path()
    private val upperChamber = Path()
    private val lowerChamber = Path()
    private val lowerSand = Path()
    private val chamberAreas = FloatArray(97)

    private var appearance = OverlayAppearance(opacity = 65, taskTextSp = 9, timerTextSp = 7)
    private var hourglassSizeDp = 40
    private var glassUnit = density
    private var centerX = 0f
    private var motionAllowed = false
    private var flowEnabled = true
    private var running = false
    private var isBreak = false
    private var animating = false

    private var task = ""
    private var formattedTime = "00:00"
    private var displayedSeconds = -1L
    private var totalMillis = 1L
    private var remainingSnapshot = 0L
    private var snapshotElapsed = 0L

    private var titleBaseline = 0f
    private var timerBaseline = 0f
    private var glassTop = 0f
    private var glassBottom = 0f
    private var neckY = 0f
    private var chamberTop = 0f
    private var chamberControlY = 0f
    private var chamberBottom = 0f
    private var chamberHalfWidth = 0f
    private var neckHalfWidth = 0f
    private var upperNeck = 0f
    private var lowerNeck = 0f
    private var chamberArea = 0f

    private val animationFrame = object : Runnable {
        override fun run() {
            // One last invalidate after stopping redraws the frame without the falling stream.
            if (!canAnimate()) {
                animating = false
                invalidate()
                return
            }
            invalidate()
            postDelayed(this, FRAME_DELAY_MS)
        }
    }

    init {
        updatePaints()
    }

    fun configure(settings: OverlaySettings) {
        val nextAppearance = settings.hourglassAppearance.normalized()
        // Out-of-range sizes are clamped, not rejected; geometry is rebuilt only when size or
        // appearance actually changed.
        val nextSize = settings.hourglassSizeDp.coerceIn(24, 96)
        val geometryChanged = appearance != nextAppearance || hourglassSizeDp != nextSize
        appearance = nextAppearance
        hourglassSizeDp = nextSize
        flowEnabled = settings.hourglassFlow
        if (geometryChanged) {
            updatePaints()
            rebuildGeometry()
            requestLayout()
            invalidate()
        }
        updateAnimation()
    }

    fun updateTimer(task: String, remainingMillis: Long, totalMillis: Long, running: Boolean, isBreak: Boolean) {
        this.task = task
        // Clamped to at least 1 so the progress division in onDraw never divides by zero.
        this.totalMillis = totalMillis.coerceAtLeast(1L)
        remainingSnapshot = remainingMillis.coerceIn(0L, this.totalMillis)
        snapshotElapsed = SystemClock.elapsedRealtime()
        // A finished timer is treated as stopped, so no frames are scheduled for it.
        this.running = running && remainingSnapshot > 0L
        this.isBreak = isBreak
        // Forced because the task or status may change while the whole-second value stays the
        // same.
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
        // Pending frame callbacks are removed before detaching so none run against a detached
        // view.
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

    private fun canAnimate(): Boolean {
        return motionAllowed &&
            flowEnabled &&
            running &&
            isAttachedToWindow &&
            windowVisibility == VISIBLE &&
            isShown &&
            ValueAnimator.areAnimatorsEnabled() &&
            remainingNow(SystemClock.elapsedRealtime()) > 0L
    }

    private fun updateAnimation() {
        val shouldAnimate = canAnimate()
        // Returning when nothing changed keeps a second frame callback from being posted alongside
        // a pending one.
        if (shouldAnimate == animating) return
        stopAnimation()
        if (shouldAnimate) {
            animating = true
            post(animationFrame)
        }
        invalidate()
    }

    private fun stopAnimation() {
        removeCallbacks(animationFrame)
        animating = false
    }

    private fun remainingNow(nowElapsed: Long): Long {
        return if (running) {
            (remainingSnapshot - (nowElapsed - snapshotElapsed).coerceAtLeast(0L)).coerceAtLeast(0L)
        } else {
            remainingSnapshot
        }
    }

    private fun updatePaints() {
        backgroundPaint.color = appearance.backgroundArgb
        val foreground = appearance.foregroundColor
        titlePaint.color = foreground
        timerPaint.color = foreground
        titlePaint.textSize = sp(appearance.taskTextSp)
        timerPaint.textSize = sp(appearance.timerTextSp)
        // The shadow is only used on translucent backgrounds; fully opaque ones get radius 0.
        val shadowRadius = if (appearance.opacity < 100) density else 0f
        titlePaint.setShadowLayer(shadowRadius, 0f, 0f, appearance.textShadowColor)
        timerPaint.setShadowLayer(shadowRadius, 0f, 0f, appearance.textShadowColor)

        glassPaint.color = foreground
        glassPaint.alpha = 172
        glassPaint.strokeWidth = density * 0.85f

        // Dark text gets a darker sand color and light text a lighter one.
        val darkForeground = Color.luminance(foreground) < 0.5f
        sandPaint.color = if (darkForeground) Color.rgb(163, 104, 29) else Color.rgb(239, 198, 111)
        streamPaint.color = sandPaint.color
        streamPaint.alpha = 210
        streamPaint.strokeWidth = density * 0.5f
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
        // Until the first layout there is nothing to size; onSizeChanged calls this again later.
        if (width <= 0 || height <= 0) return
        // Resets text sizes first, so the timer shrink below always starts from the configured
        // size.
        updatePaints()
        centerX = width / 2f
        backgroundRect.set(0f, 0f, width.toFloat(), height.toFloat())
        timerPaint.textSize = sp(appearance.timerTextSp)
        val maxTimerWidth = (width - 12 * density).coerceAtLeast(density)
        // A three-digit-minute sample is measured so wide values still fit. For example, 60px
        // measured against 48px allowed scales the size by 0.8.
        val measuredTimerWidth = timerPaint.measureText("888:88")
        if (measuredTimerWidth > maxTimerWidth) {
            timerPaint.textSize *= maxTimerWidth / measuredTimerWidth
        }
        titlePaint.getFontMetrics(titleMetrics)
        timerPaint.getFontMetrics(timerMetrics)

        val verticalPadding = 5f * density
        val textGap = 3f * density
        titleBaseline = verticalPadding - titleMetrics.ascent
        timerBaseline = height - verticalPadding - timerMetrics.descent
        val topZoneBottom = titleBaseline + titleMetrics.descent + textGap
        val bottomZoneTop = timerBaseline + timerMetrics.ascent - textGap
        // The glass is 40 units tall and 28 wide (rim half-width 14). The unit is the smallest of
        // the configured size, the free height and the free width, so a 40dp setting gives 1dp per
        // unit when space allows.
        val maxByHeight = (bottomZoneTop - topZoneBottom).coerceAtLeast(4 * density) / 40f
        val maxByWidth = (width / 2f - 7 * density).coerceAtLeast(density) / 14f
        val preferredUnit = hourglassSizeDp * density / 40f
        glassUnit = minOf(preferredUnit, maxByHeight, maxByWidth)

        val glassHeight = 40f * glassUnit
        glassTop = (topZoneBottom + bottomZoneTop - glassHeight) / 2f
        glassBottom = glassTop + glassHeight
        neckY = (glassTop + glassBottom) / 2f
        val rimHalf = 14f * glassUnit
        val rimOpening = 2f * glassUnit
        val bodyHalf = rimHalf - rimOpening
        val neckHalf = 1.55f * glassUnit
        val wallStroke = 0.85f * glassUnit
        val streamWidth = 0.5f * glassUnit
        // Strokes scale with the unit here, replacing the density-based widths set in
        // updatePaints.
        glassPaint.strokeWidth = wallStroke
        streamPaint.strokeWidth = streamWidth

        val curve = 10f * glassUnit
        glass.rewind()
        glass.moveTo(centerX - bodyHalf, glassTop + rimOpening)
        glass.lineTo(centerX + bodyHalf, glassTop + rimOpening)
        glass.quadTo(centerX + bodyHalf, glassTop + curve, centerX + neckHalf, neckY - glassUnit)
        glass.quadTo(centerX + glassUnit, neckY, centerX + neckHalf, neckY + glassUnit)
        glass.quadTo(centerX + bodyHalf, glassBottom - curve, centerX + bodyHalf, glassBottom - rimOpening)
        glass.lineTo(centerX - bodyHalf, glassBottom - rimOpening)
        glass.quadTo(centerX - bodyHalf, glassBottom - curve, centerX - neckHalf, neckY + glassUnit)
        glass.quadTo(centerX - glassUnit, neckY, centerX - neckHalf, neckY - glassUnit)
        glass.quadTo(centerX - bodyHalf, curve + glassTop, centerX - bodyHalf, glassTop + rimOpening)
        glass.close()

        // At least one unit wide, so a tiny glass still has a fillable chamber.
        chamberHalfWidth = (bodyHalf - 1.25f * glassUnit).coerceAtLeast(glassUnit)
        // The chamber neck is exactly as wide as the stream line.
        neckHalfWidth = streamWidth
        chamberTop = glassTop + 3.5f * glassUnit
        chamberBottom = glassBottom - 3.5f * glassUnit
        upperNeck = neckY - 0.7f * glassUnit
        lowerNeck = neckY + 0.7f * glassUnit
        chamberControlY = glassTop + 11f * glassUnit

        upperChamber.rewind()
        upperChamber.moveTo(centerX - chamberHalfWidth, chamberTop)
        upperChamber.lineTo(centerX + chamberHalfWidth, chamberTop)
        upperChamber.quadTo(centerX + chamberHalfWidth, chamberControlY, centerX + neckHalfWidth, upperNeck)
        upperChamber.lineTo(centerX - neckHalfWidth, upperNeck)
        upperChamber.quadTo(centerX - chamberHalfWidth, chamberControlY, centerX - chamberHalfWidth, chamberTop)
        upperChamber.close()

        lowerChamber.rewind()
        lowerChamber.moveTo(centerX - neckHalfWidth, lowerNeck)
        lowerChamber.lineTo(centerX + neckHalfWidth, lowerNeck)
        // Mirrored about the neck. With chamberTop and chamberBottom also symmetric, the lower
        // chamber is the upper one flipped.
        val lowerControlY = glassTop + glassBottom - chamberControlY
        lowerChamber.quadTo(centerX + chamberHalfWidth, lowerControlY, centerX + chamberHalfWidth, chamberBottom)
        lowerChamber.lineTo(centerX - chamberHalfWidth, chamberBottom)
        lowerChamber.quadTo(centerX - chamberHalfWidth, lowerControlY, centerX - neckHalfWidth, lowerNeck)
        lowerChamber.close()

        rebuildAreaTable()
    }

    // Inverts the upper chamber's quadratic edge to find the curve parameter at y.
    private fun halfWidthAt(y: Float): Float {
        val offset = (y - chamberTop).coerceAtLeast(0f)
        val controlSpan = (chamberControlY - chamberTop) * 2f
        // This is the rationalized root of a·t² + b·t = offset. It stays finite when a is zero and
        // the edge is straight.
        val denominator = controlSpan + sqrt(
            (controlSpan * controlSpan +
                (upperNeck - chamberControlY * 2f + chamberTop) * 4f * offset).coerceAtLeast(0f)
        )
        val t = if (denominator > 0f) (offset * 2f / denominator).coerceIn(0f, 1f) else 0f
        // Both start and control points sit at chamberHalfWidth, so x(t) reduces to c + (n −
        // c)·t².
        return chamberHalfWidth + (neckHalfWidth - chamberHalfWidth) * t * t
    }

    private fun rebuildAreaTable() {
        val lastIndex = chamberAreas.lastIndex
        // 97 samples give 96 slices between the chamber top and the neck.
        val step = (upperNeck - chamberTop) / lastIndex
        chamberAreas[0] = 0f
        var previousHalfWidth = chamberHalfWidth
        for (index in 1..lastIndex) {
            val halfWidth = halfWidthAt(chamberTop + index * step)
            // (left + right half-width) · step is a trapezoid slice of the full width, so the last
            // entry is the whole chamber's area.
            chamberAreas[index] = chamberAreas[index - 1] + (previousHalfWidth + halfWidth) * step
            previousHalfWidth = halfWidth
        }
        chamberArea = chamberAreas[lastIndex]
    }

    private fun upperSurface(emptyFraction: Float): Float {
        if (emptyFraction <= 0f) return chamberTop
        if (emptyFraction >= 1f) return upperNeck
        val targetArea = emptyFraction * chamberArea
        var low = 0
        var high = chamberAreas.lastIndex
        // Keeps chamberAreas[low] < targetArea ≤ chamberAreas[high] until the two indices are
        // adjacent.
        while (high - low > 1) {
            val middle = (low + high) / 2
            if (chamberAreas[middle] < targetArea) low = middle else high = middle
        }
        val segmentArea = chamberAreas[high] - chamberAreas[low]
        val segmentProgress = if (segmentArea > 0f) {
            (targetArea - chamberAreas[low]) / segmentArea
        } else {
            0f
        }
        // Returns the y above which emptyFraction of the area has drained. For example, 0.5 gives
        // the level that splits the area in half, not the midpoint height.
        return chamberTop + (upperNeck - chamberTop) * (low + segmentProgress) / chamberAreas.lastIndex
    }

    private fun updateTimerText(remaining: Long, force: Boolean = false) {
        // Rounds up, so 1001 ms shows 00:02 and only exactly 0 shows 00:00. Minutes are not capped
        // at 99.
        val seconds = (remaining + 999L) / 1_000L
        if (!force && displayedSeconds == seconds) return
        displayedSeconds = seconds
        formattedTime = "%02d:%02d".format(Locale.ROOT, seconds / 60L, seconds % 60L)
        // An ended timer reads as ended even if paused; pause outranks the break state.
        val status = when {
            remaining == 0L -> "已结束"
            !running -> "已暂停"
            isBreak -> "休息中"
            else -> "专注中"
        }
        contentDescription = context.localized("$task，$status，剩余 $formattedTime")
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) return
        val now = SystemClock.elapsedRealtime()
        val remaining = remainingNow(now)
        updateTimerText(remaining)
        val progress = (remaining.toDouble() / totalMillis).coerceIn(0.0, 1.0).toFloat()
        val emptyFraction = 1f - progress

        canvas.drawRoundRect(backgroundRect, 14f * density, 14f * density, backgroundPaint)
        titleMarquee.draw(
            canvas = canvas,
            text = task,
            paint = titlePaint,
            left = 6f * density,
            right = width - 6f * density,
            baseline = titleBaseline
        )
        canvas.drawText(formattedTime, centerX, timerBaseline, timerPaint)

        val upperSurfaceY = upperSurface(emptyFraction)
        if (progress > 0f) {
            val save = canvas.save()
            canvas.clipPath(upperChamber)
            canvas.drawRect(
                centerX - chamberHalfWidth,
                upperSurfaceY,
                centerX + chamberHalfWidth,
                upperNeck,
                sandPaint
            )
            canvas.restoreToCount(save)
        }

        // The lower chamber mirrors the upper one, so reflecting the surface fills the same area
        // that drained above.
        val lowerFillTop = chamberTop + chamberBottom - upperSurfaceY
        var lowerSurfaceY = chamberBottom
        if (emptyFraction > 0f) {
            // The mound height is 0 when empty and when full, and peaks at 1.6 units halfway
            // through.
            val moundHeight = 1.6f * glassUnit * sin(emptyFraction * Math.PI).toFloat()
            // The mound tip is kept from rising past the lower neck.
            lowerSurfaceY = (lowerFillTop - moundHeight).coerceAtLeast(lowerNeck)
            lowerSand.rewind()
            lowerSand.moveTo(centerX - chamberHalfWidth, lowerFillTop)
            val bulge = chamberHalfWidth * 0.38f
            lowerSand.quadTo(centerX - bulge, lowerFillTop, centerX, lowerSurfaceY)
            lowerSand.quadTo(centerX + bulge, lowerFillTop, centerX + chamberHalfWidth, lowerFillTop)
            lowerSand.lineTo(centerX + chamberHalfWidth, chamberBottom)
            lowerSand.lineTo(centerX - chamberHalfWidth, chamberBottom)
            lowerSand.close()
            val save = canvas.save()
            canvas.clipPath(lowerChamber)
            canvas.drawPath(lowerSand, sandPaint)
            canvas.restoreToCount(save)
        }

        // The stream is drawn only while frames are running and the pile is still below the neck.
        if (animating && progress > 0f && lowerSurfaceY > lowerNeck) {
            val streamBottom = lowerSurfaceY.coerceAtMost(chamberBottom)
            canvas.drawLine(centerX, upperNeck, centerX, streamBottom, streamPaint)
            // Two grains share an 850 ms cycle, half a cycle apart.
            val phase = (now % 850L) / 850f
            val travel = streamBottom - lowerNeck
            canvas.drawCircle(centerX, lowerNeck + travel * phase, 0.48f * glassUnit, sandPaint)
            canvas.drawCircle(centerX, lowerNeck + travel * ((phase + 0.50f) % 1f), 0.40f * glassUnit, sandPaint)
        }

        canvas.drawPath(glass, glassPaint)
        val capHalfWidth = chamberHalfWidth + 2.25f * glassUnit
        glassPaint.strokeWidth = 1.15f * glassUnit
        canvas.drawLine(centerX - capHalfWidth, glassTop, centerX + capHalfWidth, glassTop, glassPaint)
        canvas.drawLine(centerX - capHalfWidth, glassBottom, centerX + capHalfWidth, glassBottom, glassPaint)
        // Restores the wall width, because the next frame strokes the glass path with this paint.
        glassPaint.strokeWidth = 0.85f * glassUnit
    }

    private fun sp(value: Int): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            value.toFloat(),
            resources.displayMetrics
        )
    }

    companion object {
        private const val FRAME_DELAY_MS = 33L
    }
}
