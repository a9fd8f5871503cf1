/*
 * Draws an alarm clock shape with a task title above it and a countdown in its face. configure
 * sets the size and colours, and updateTimer sets the task, time and state. onMeasure takes its
 * size from AlarmClockMetrics. Once the real size is known, rebuildGeometry works out the clock
 * scale, position and baselines. fitTimer then shrinks the timer text to fit the face, and onDraw
 * only reads these cached values.
 */
package com.solrora.focus

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.text.TextPaint
import android.util.TypedValue
import android.view.View
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class AlarmClockOverlayView(context: Context) : View(context) {
    private var task = ""
    private var formattedTime = "00:00"
    private var running = false
    private var isBreak = false
    /**
     * Used until configure supplies settings.
     */
    private var appearance = OverlayAppearance(Color.rgb(255, 219, 93), 90, 9, 11)
    private var alarmSizeDp = 72
    /**
     * Starts at -1, which a rounded count never equals, so the first updateTimer always formats
     * the time.
     */
    private var displayedSeconds = -1L

    private val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val facePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT
    }
    private val titleMarquee = OverlayTitleMarquee(this)
    private val timerPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = AlarmClockMetrics.timerTypeface
    }
    private val titleMetrics = Paint.FontMetrics()
    private val timerMetrics = Paint.FontMetrics()

    // Bells and rim ring, drawn in a 72 x 66 unit clock space and scaled on draw.
    private val leftBell = Path().apply {
        moveTo(7f, 16f)
        cubicTo(3.8f, 8f, 9f, 3.3f, 14.5f, 2.5f)
        cubicTo(20.2f, 1.5f, 25.4f, 4.4f, 28f, 10f)
        close()
    }
    private val rightBell = Path().apply {
        moveTo(44f, 10f)
        cubicTo(46.6f, 4.4f, 51.8f, 1.5f, 57.5f, 2.5f)
        cubicTo(63f, 3.3f, 68.2f, 8f, 65f, 16f)
        close()
    }
    private val rim = Path().apply {
        fillType = Path.FillType.EVEN_ODD
        addCircle(36f, 35f, 25f, Path.Direction.CW)
        addCircle(36f, 35f, 21.6f, Path.Direction.CW)
    }
    /**
     * Stays 0 until the view has a size, and both fitTimer and onDraw skip the clock while it is
     * 0.
     */
    private var clockScale = 0f
    private var clockLeft = 0f
    private var clockTop = 0f
    private var centerX = 0f
    private var titleBaseline = 0f
    private var timerBaseline = 0f

    private val density: Float
        get() = resources.displayMetrics.density

    /**
     * Width is still 0 here, so only the paints are set, and the geometry waits for onSizeChanged.
     */
    init {
        updatePaints()
    }

    fun configure(settings: OverlaySettings) {
        val normalizedAppearance = settings.alarmAppearance.normalized()
        val normalizedSize = settings.alarmSizeDp.coerceIn(48, 144)
        // This compares normalized values, so settings that normalize to the current state cause
        // no relayout.
        if (appearance == normalizedAppearance && alarmSizeDp == normalizedSize) return
        appearance = normalizedAppearance
        alarmSizeDp = normalizedSize
        updatePaints()
        rebuildGeometry()
        requestLayout()
        invalidate()
    }

    fun updateTimer(
        task: String,
        remainingMillis: Long,
        running: Boolean,
        isBreak: Boolean,
    ) {
        // Seconds round up: 1500 ms shows 2 and 1 ms shows 1, so 00:00 appears only at zero or
        // below.
        val safeRemaining = remainingMillis.coerceAtLeast(0L)
        val displayedSeconds = safeRemaining / 1_000L +
            if (safeRemaining % 1_000L == 0L) 0L else 1L
        val taskChanged = this.task != task
        val stateChanged = this.running != running || this.isBreak != isBreak
        val secondChanged = this.displayedSeconds != displayedSeconds
        // Returns without redrawing when neither the task, the state nor the shown second changed.
        if (!taskChanged && !stateChanged && !secondChanged) return

        this.task = task
        this.running = running
        this.isBreak = isBreak

        if (secondChanged) {
            this.displayedSeconds = displayedSeconds
            // Minutes are not wrapped into hours, so 6000 s formats as "100:00".
            formattedTime = String.format(
                Locale.ROOT,
                "%02d:%02d",
                displayedSeconds / 60L,
                displayedSeconds % 60L,
            )
            // The text width may change with the digits, so the size is refitted.
            fitTimer()
        }

        // The first matching case wins: a finished timer overrides paused, and paused overrides
        // break.
        val state = when {
            safeRemaining == 0L -> "已结束"
            !running -> "已暂停"
            isBreak -> "休息中"
            else -> "专注中"
        }
        contentDescription = context.localized(
            "$task，闹钟，$state，剩余 $formattedTime",
        )
        invalidate()
    }

    fun setTitleScrollingEnabled(enabled: Boolean) {
        titleMarquee.setEnabled(enabled)
    }

    /**
     * resolveSize lets the parent's constraints override the computed metrics.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            resolveSize(
                AlarmClockMetrics.widthPx(context, appearance, alarmSizeDp),
                widthMeasureSpec,
            ),
            resolveSize(
                AlarmClockMetrics.heightPx(context, appearance, alarmSizeDp),
                heightMeasureSpec,
            ),
        )
    }

    /**
     * The layout can differ from the measured size, so the geometry follows the actual size.
     */
    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        rebuildGeometry()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updatePaints()
        rebuildGeometry()
        requestLayout()
        invalidate()
    }

    /**
     * This resets the timer text to its configured size, which fitTimer may shrink later.
     */
    private fun updatePaints() {
        bodyPaint.color = appearance.backgroundArgb
        facePaint.color = appearance.backgroundArgb
        outlinePaint.color = appearance.foregroundColor
        detailPaint.color = appearance.foregroundColor
        titlePaint.color = appearance.foregroundColor
        timerPaint.color = appearance.foregroundColor
        titlePaint.textSize = sp(appearance.taskTextSp)
        timerPaint.textSize = sp(appearance.timerTextSp)
        titlePaint.setShadowLayer(
            density,
            0f,
            0f,
            appearance.textShadowColor,
        )
        // A zero radius clears the timer shadow, so it appears only when opacity is below 100.
        timerPaint.setShadowLayer(
            if (appearance.opacity < 100) density else 0f,
            0f,
            0f,
            appearance.textShadowColor,
        )
    }

    private fun rebuildGeometry() {
        // Before layout there is no size to fit, and clockScale keeps its previous value.
        if (width <= 0 || height <= 0) return
        // Refreshes the paints so that fitTimer starts from the unshrunk timer size.
        updatePaints()
        centerX = width / 2f
        titlePaint.getFontMetrics(titleMetrics)
        val top = 3f * density
        titleBaseline = top - titleMetrics.ascent
        val titleBottom = titleBaseline + titleMetrics.descent
        val gap = 3f * density
        val bottomMargin = 5f * density
        val clockAvailableHeight = (height - titleBottom - gap - bottomMargin)
            .coerceAtLeast(0f)
        // The scale is the smallest of the requested size, the width fit and the height fit. For
        // example, at density 2 with a 144 px width and 120 px of free height: min(2, 2, 1.82) =
        // 1.82.
        clockScale = min(
            alarmSizeDp * density / 72f,
            min(
                width / 72f,
                clockAvailableHeight / 66f,
            ),
        )
        // Centres the 72-unit-wide clock space horizontally.
        clockLeft = centerX - 36f * clockScale
        // The 3dp top inset, the 3dp gap and the 5dp bottom margin make up the 11dp in
        // AlarmClockMetrics.heightPx.
        clockTop = titleBottom + gap +
            (clockAvailableHeight - 66f * clockScale) / 2f
        if (clockScale > 0f) {
            // Strokes are drawn inside the scaled canvas, so dividing by the scale keeps them at
            // 1.5 dp and 0.75 dp on screen.
            outlinePaint.strokeWidth = 1.5f * density / clockScale
            detailPaint.strokeWidth = 0.75f * density / clockScale
        }
        fitTimer()
    }

    private fun fitTimer() {
        if (clockScale <= 0f) return
        timerPaint.textSize = sp(appearance.timerTextSp)
        timerPaint.getFontMetrics(timerMetrics)
        // Measuring "888:88" reserves room for wide digits and three-digit minutes, so the text
        // size stays steady as the time changes.
        val glyphWidth = max(
            timerPaint.measureText("888:88"),
            timerPaint.measureText(formattedTime),
        )
        val halfWidth = glyphWidth / 2f
        val halfHeight =
            (timerMetrics.descent - timerMetrics.ascent) / 2f
        // The half-diagonal is the radius of the circle around the text box, so fitting it keeps
        // the corners inside the face.
        val halfDiagonal = sqrt(halfWidth * halfWidth + halfHeight * halfHeight)
        // This is the face's inner radius of 21.6 units in pixels, less 2 dp of padding.
        val maximumRadius = (21.6f * clockScale - 2f * density).coerceAtLeast(0f)
        if (halfDiagonal > maximumRadius && halfDiagonal > 0f) {
            // Scales the text size by the ratio of the radii: a half-diagonal of 50 px against a
            // 40 px limit multiplies the size by 0.8.
            timerPaint.textSize *= maximumRadius / halfDiagonal
            timerPaint.getFontMetrics(timerMetrics)
        }
        // Ascent is negative, so subtracting the mean of ascent and descent centres the glyphs on
        // the face centre at y = 35 units.
        timerBaseline = clockTop + 35f * clockScale -
            (timerMetrics.ascent + timerMetrics.descent) / 2f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val horizontalInset = 4f * density
        // The title is drawn even before the clock has a scale, inset by 4 dp on each side.
        titleMarquee.draw(
            canvas,
            task,
            titlePaint,
            horizontalInset,
            width - horizontalInset,
            titleBaseline,
        )
        if (clockScale <= 0f) return

        // Saving and restoring the canvas keeps the clock's translate and scale off the timer text
        // drawn afterwards.
        val save = canvas.save()
        canvas.translate(clockLeft, clockTop)
        canvas.scale(clockScale, clockScale)

        // Feet at the bottom, then the struts that join the bells to the body.
        canvas.drawLine(22f, 55.5f, 18f, 63.5f, outlinePaint)
        canvas.drawLine(50f, 55.5f, 54f, 63.5f, outlinePaint)
        canvas.drawLine(20f, 13f, 23f, 19f, outlinePaint)
        canvas.drawLine(52f, 13f, 49f, 19f, outlinePaint)

        // The stem and handle on top.
        canvas.drawLine(36f, 10f, 36f, 5f, outlinePaint)
        canvas.drawLine(33.7f, 4.5f, 38.3f, 4.5f, outlinePaint)
        // Each bell is filled before it is outlined, so the outline stays visible.
        canvas.drawPath(leftBell, bodyPaint)
        canvas.drawPath(rightBell, bodyPaint)
        canvas.drawPath(leftBell, outlinePaint)
        canvas.drawPath(rightBell, outlinePaint)
        // The even-odd fill paints only the ring between radii 25 and 21.6.
        canvas.drawPath(rim, bodyPaint)
        canvas.drawCircle(36f, 35f, 21.6f, facePaint)
        canvas.drawCircle(36f, 35f, 25f, outlinePaint)
        canvas.drawCircle(36f, 35f, 21.6f, detailPaint)
        // Tick marks at the 12 and 6 positions.
        canvas.drawLine(36f, 17.5f, 36f, 19f, detailPaint)
        canvas.drawLine(36f, 51f, 36f, 52.5f, detailPaint)
        canvas.restoreToCount(save)

        // The timer's size and baseline are already in pixels, so it is drawn on the unscaled
        // canvas.
        canvas.drawText(formattedTime, centerX, timerBaseline, timerPaint)
    }

    private fun sp(value: Int): Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP,
        value.toFloat(),
        resources.displayMetrics,
    )
}
