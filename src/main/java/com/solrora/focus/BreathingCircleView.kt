/*
 * Draws a round overlay badge: a translucent filled circle with a faint ring, the elapsed time on
 * top and the task title below it. configure supplies the appearance and side, updateTime supplies
 * the text, and both trigger a redraw. A ValueAnimator pulses a multiplier between 0.94 and 1 that
 * scales the alpha of the fill and the ring. The pulse runs only while motion is allowed, the view
 * is attached and visible, and system animators are enabled, and this is checked again on each of
 * those events. The time line shrinks to fit the circle's chord, while the task line goes through
 * OverlayTitleMarquee.
 */
package com.solrora.focus

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.util.TypedValue
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import kotlin.math.abs
import kotlin.math.sqrt

class BreathingCircleView(
    context: Context
) : View(context) {
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
    }
    private val timeTypeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
    private val taskTypeface = Typeface.create("sans-serif", Typeface.NORMAL)
    private val titleMarquee = OverlayTitleMarquee(this)
    private var animator: ValueAnimator? = null
    private var motionAllowed = false
    /**
     * Multiplies the fill and ring alpha; it rests at 1 whenever the animation is stopped.
     */
    private var pulse = 1f
    private var appearance = OverlayAppearance(opacity = 45, timerTextSp = 9, taskTextSp = 11)
    /**
     * When true the circle is centred at x = radius, against the view's left edge; when false it
     * sits against the right edge.
     */
    private var dockRight = true
    private var task = ""
    private var elapsed = "00:00"

    fun configure(settings: OverlaySettings, dockRight: Boolean) {
        // Skips the redraw when nothing changed, which relies on OverlayAppearance's equality.
        if (appearance == settings.circleAppearance && this.dockRight == dockRight) {
            return
        }
        appearance = settings.circleAppearance
        this.dockRight = dockRight
        invalidate()
    }

    fun updateTime(task: String, elapsed: String, paused: Boolean, isBreak: Boolean) {
        this.task = task
        this.elapsed = elapsed
        // The state word is chosen with paused first, then break, then focus, and the whole
        // sentence is translated.
        contentDescription =
            context.localized(
                "$task，${if (paused) "已暂停" else if (isBreak) "已休息" else "已专注"} $elapsed"
            )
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

    private fun updateAnimation() {
        // Any one failing condition stops the animation and resets the pulse.
        if (!motionAllowed || !isAttachedToWindow || windowVisibility != VISIBLE || !ValueAnimator.areAnimatorsEnabled()) {
            stopAnimation()
            return
        }
        // Stops a second animator from being started while one is already running.
        if (animator != null) return

        animator =
            ValueAnimator.ofFloat(0.94f, 1f).apply {
                duration = 4_000L
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
                interpolator = AccelerateDecelerateInterpolator()
                addUpdateListener {
                    pulse = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
    }

    private fun stopAnimation() {
        animator?.cancel()
        animator = null
        // Resetting to 1 lets the still badge draw at full configured opacity.
        pulse = 1f
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The radius is half the height, so the circle spans the view vertically and its centre y
        // equals the radius.
        val radius = height / 2f

        val centerX = if (dockRight) radius else width - radius
        backgroundPaint.apply {
            style = Paint.Style.FILL
            color = appearance.backgroundColor
            // For example, opacity 45 gives 255 × 0.45 = 114.75, drawn as alpha 114 at pulse 1 and
            // 107 at pulse 0.94.
            alpha = (255f * appearance.opacity / 100f * pulse).toInt()
        }
        canvas.drawCircle(centerX, radius, radius, backgroundPaint)

        backgroundPaint.apply {
            style = Paint.Style.STROKE
            strokeWidth = resources.displayMetrics.density
            color = appearance.foregroundColor
            // For opacity 45 the ring alpha is 24 × 0.45 = 10.8, which becomes 10.
            alpha = (24f * pulse * appearance.opacity / 100f).toInt()
        }
        // Inset by one stroke width so the ring stays inside the fill.
        canvas.drawCircle(centerX, radius, radius - backgroundPaint.strokeWidth, backgroundPaint)

        val timerSize = appearance.timerTextSp.toFloat().sp()
        val taskSize = appearance.taskTextSp.toFloat().sp()
        val gap = 3f * resources.displayMetrics.density
        val contentHeight =
            lineHeight(timerSize, timeTypeface) + lineHeight(taskSize, taskTypeface)
        // The two lines and the gap may take at most 72% of the height, and text is only scaled
        // down. For example, with height 100 px, gap 3 px and content 80 px, the scale is 69 / 80
        // ≈ 0.86.
        val fitScale = (height * 0.72f - gap).div(contentHeight).coerceAtMost(1f)
        val timerSizeToDraw = timerSize * fitScale
        val taskSizeToDraw = taskSize * fitScale
        val timerLineHeight = lineHeight(timerSizeToDraw, timeTypeface)
        val taskLineHeight = lineHeight(taskSizeToDraw, taskTypeface)
        // Centres the two-line block on the circle's centre.
        val blockTop =
            radius -
                (timerLineHeight + gap + taskLineHeight) / 2f
        drawLine(
            canvas = canvas,
            value = elapsed,
            centerY = blockTop + timerLineHeight / 2f,
            textSize = timerSizeToDraw,
            bold = true,
            radius = radius,
            circleX = centerX
        )
        drawLine(
            canvas = canvas,
            value = task,
            centerY = blockTop + timerLineHeight + gap + taskLineHeight / 2f,
            textSize = taskSizeToDraw,
            bold = false,
            radius = radius,
            circleX = centerX
        )
    }

    private fun lineHeight(textSize: Float, typeface: Typeface): Float {
        // Changes the shared textPaint as it measures; drawLine sets these fields again before
        // drawing.
        textPaint.textSize = textSize
        textPaint.typeface = typeface
        val metrics = textPaint.fontMetrics
        return metrics.descent - metrics.ascent
    }

    private fun drawLine(
        canvas: Canvas,
        value: String,
        centerY: Float,
        textSize: Float,
        bold: Boolean,
        radius: Float,
        circleX: Float
    ) {
        textPaint.textSize = textSize
        textPaint.typeface = if (bold) timeTypeface else taskTypeface
        textPaint.color = appearance.foregroundColor
        textPaint.setShadowLayer(
            resources.displayMetrics.density,
            0f,
            0f,
            appearance.textShadowColor
        )

        // 按文字行与圆心的距离求出该高度处圆的弦宽，文字只画在弦内。
        val metrics = textPaint.fontMetrics
        // Uses the line's far edge, its distance from the centre plus half its height, so the
        // whole glyph box fits inside the circle.
        val verticalOffset = abs(centerY - radius) + (metrics.descent - metrics.ascent) / 2f
        val chordHalf =
            sqrt((radius * radius - verticalOffset * verticalOffset).coerceAtLeast(0f))

        // Clamped to the view bounds because the circle can touch either edge.
        val left = (circleX - chordHalf).coerceAtLeast(0f)
        val right = (circleX + chordHalf).coerceAtMost(width.toFloat())
        val padding = 4f * resources.displayMetrics.density
        val availableWidth = right - left - padding
        if (availableWidth <= 0f) return

        val centerX = (left + right) / 2f
        // Only the time is shrunk in proportion to fit; the task text is passed to the marquee at
        // its size.
        if (bold && textPaint.measureText(value) > availableWidth) {
            textPaint.textSize = textPaint.textSize * (availableWidth / textPaint.measureText(value))
        }
        val drawMetrics = textPaint.fontMetrics
        // Puts the glyphs' visual middle on centerY, since ascent is negative and descent
        // positive.
        val baseline = centerY - (drawMetrics.ascent + drawMetrics.descent) / 2f
        if (bold) {
            canvas.drawText(value, centerX, baseline, textPaint)
        } else {
            titleMarquee.draw(
                canvas = canvas,
                text = value,
                paint = textPaint,
                left = centerX - availableWidth / 2f,
                right = centerX + availableWidth / 2f,
                baseline = baseline
            )
        }
    }

    /**
     * Converts a size in sp into pixels using the current display metrics.
     */
    private fun Float.sp(): Float =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            this,
            resources.displayMetrics
        )
}
