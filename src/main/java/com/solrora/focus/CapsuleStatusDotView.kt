/*
 * A solid oval view whose alpha pulses between 0.32 and 1 while it is constructed as running, and
 * stays fully opaque otherwise. setMotionEnabled and every attach, detach and visibility callback
 * lead to either updateAnimation or stopAnimation. updateAnimation re-checks all conditions, then
 * starts a single animator or cancels it. Motion starts disallowed, so no pulsing happens until
 * setMotionEnabled(true) is called.
 */
package com.solrora.focus

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

/**
 * 状态点：运行中呼吸，否则保持静态。
 */
class CapsuleStatusDotView(
    context: Context,
    color: Int,
    private val running: Boolean,
) : View(context) {

    private var animator: ValueAnimator? = null
    private var motionAllowed = false

    init {
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
        }
    }

    fun setMotionEnabled(enabled: Boolean) {
        motionAllowed = enabled
        updateAnimation()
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

    private fun updateAnimation() {
        // The system animator setting also counts, so when animator durations are turned off the
        // dot stays static even while running and visible.
        val shouldAnimate = running &&
            motionAllowed &&
            isAttachedToWindow &&
            windowVisibility == View.VISIBLE &&
            isShown &&
            ValueAnimator.areAnimatorsEnabled()
        if (!shouldAnimate) {
            stopAnimation()
            return
        }
        // An existing animator is kept, so repeated visibility callbacks don't restart the pulse
        // from its dim end.
        if (animator != null) return
        animator = ValueAnimator.ofFloat(DIM_ALPHA, 1f).apply {
            duration = FADE_DURATION_MS
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { alpha = it.animatedValue as Float }
            start()
        }
    }

    private fun stopAnimation() {
        animator?.cancel()
        animator = null
        // Alpha is reset so a stopped dot never stays frozen at a dimmed value from mid-pulse.
        alpha = 1f
    }

    private companion object {
        const val FADE_DURATION_MS = 1_200L
        const val DIM_ALPHA = 0.32f
    }
}
