/*
 * Paints a rounded rectangle with a fill and a dark outline, and can place a solid dark copy of it
 * offset down and right as a hard shadow. The face is shrunk by shadowOffset on the right and
 * bottom so the shadow stays inside the bounds. getPadding reports that same space so content
 * keeps clear of it. Alpha and colour filter are stored in fields and applied again on each draw.
 */
package com.solrora.focus

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.ceil
import kotlin.math.min

internal class OutlinedSurfaceDrawable(
    private val fillColor: Int,
    private val radius: Float,
    private val strokeWidth: Float,
    private val shadowOffset: Float,
    private val drawShadow: Boolean = true
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val face = RectF()
    private val shadow = RectF()
    /**
     * Setting paint.color also replaces the paint's alpha, so this value is applied again after
     * every colour change.
     */
    private var drawableAlpha = 255
    private var drawableColorFilter: ColorFilter? = null

    override fun draw(canvas: Canvas) {
        if (bounds.isEmpty) return
        // The stroke is centred on the edge, so insetting by half its width keeps it inside the
        // bounds. For example, bounds 0,0-100,50 with stroke 2 and offset 4 give a face of
        // 1,1-95,45.
        val inset = strokeWidth / 2f
        face.set(
            bounds.left + inset,
            bounds.top + inset,
            bounds.right - shadowOffset - inset,
            bounds.bottom - shadowOffset - inset
        )
        if (face.width() <= 0f || face.height() <= 0f) return
        // The radius is capped at half the shorter side; a 94x44 face with radius 30 uses 22.
        val resolvedRadius = min(radius, min(face.width(), face.height()) / 2f)

        paint.colorFilter = drawableColorFilter
        paint.alpha = drawableAlpha

        // The shadow is drawn first so the face covers it, and it gets the same outline as the
        // face.
        if (drawShadow && shadowOffset > 0f) {
            shadow.set(face)
            shadow.offset(shadowOffset, shadowOffset)
            paint.style = Paint.Style.FILL
            paint.color = 0xFF151612.toInt()
            paint.alpha = drawableAlpha
            canvas.drawRoundRect(shadow, resolvedRadius, resolvedRadius, paint)
            if (strokeWidth > 0f) {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = strokeWidth
                canvas.drawRoundRect(shadow, resolvedRadius, resolvedRadius, paint)
            }
        }

        paint.style = Paint.Style.FILL
        paint.color = fillColor
        paint.alpha = drawableAlpha
        canvas.drawRoundRect(face, resolvedRadius, resolvedRadius, paint)

        if (strokeWidth > 0f) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidth
            paint.color = 0xFF151612.toInt()
            paint.alpha = drawableAlpha
            canvas.drawRoundRect(face, resolvedRadius, resolvedRadius, paint)
        }
    }

    override fun setAlpha(alpha: Int) {
        drawableAlpha = alpha.coerceIn(0, 255)
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        drawableColorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * The offset is rounded up so the padding is never smaller than the shadow; 2.5 gives 3. It
     * returns false when there is no offset.
     */
    override fun getPadding(padding: Rect): Boolean {
        val size = ceil(shadowOffset).toInt()
        padding.set(0, 0, size, size)
        return size > 0
    }
}
