package com.solrora.focus

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable

/**
 * Shared backgrounds for buttons and inputs, drawn with OutlinedSurfaceDrawable in the app's
 * colours: accent yellow for the primary action, card white otherwise.
 */
object FocusUi {
    fun buttonBackground(context: Context, primary: Boolean): Drawable =
        buttonBackground(context, primary, 14f, 3f)

    fun buttonBackground(context: Context, primary: Boolean, radiusDp: Float, shadowDp: Float): Drawable {
        val density = context.resources.displayMetrics.density
        val fill = if (primary) 0xFFFFDD57.toInt() else 0xFFFFFDF8.toInt()
        val radius = radiusDp * density
        val stroke = 1.5f * density
        val shadow = shadowDp * density
        return StateListDrawable().apply {
            // Disabled buttons lose their shadow and turn grey; pressed ones sink onto the shadow.
            addState(
                intArrayOf(-android.R.attr.state_enabled),
                OutlinedSurfaceDrawable(0xFFE9E4D8.toInt(), radius, stroke, shadow, drawShadow = false)
            )
            addState(
                intArrayOf(android.R.attr.state_pressed),
                OutlinedSurfaceDrawable(fill, radius, stroke, shadow, drawShadow = false)
            )
            addState(intArrayOf(), OutlinedSurfaceDrawable(fill, radius, stroke, shadow))
        }
    }

    fun inputBackground(context: Context): Drawable {
        val density = context.resources.displayMetrics.density
        return OutlinedSurfaceDrawable(0xFFFFFDF8.toInt(), 10f * density, 1.5f * density, 0f, drawShadow = false)
    }
}
