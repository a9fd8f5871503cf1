/*
 * Holds the overlay's colours and text sizes and works out the colours that are drawn from them.
 * These are the background with opacity applied, a text colour picked for contrast, and a text
 * shadow opposite to the text. normalized clamps the stored fields into their allowed ranges.
 */
package com.solrora.focus

import android.graphics.Color

data class OverlayAppearance(
    val backgroundColor: Int = Color.rgb(0x29, 0x4B, 0x3D),
    val opacity: Int = 100,
    val taskTextSp: Int = 8,
    val timerTextSp: Int = 7
) {
    /**
     * Opacity is a percentage mapped to alpha: 50 gives 127.5, which truncates to 127.
     */
    val backgroundArgb: Int
        get() = Color.argb(((opacity.coerceIn(0, 100) * 255) / 100f).toInt(),
            Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor))

    val foregroundColor: Int
        get() {
            val dark = Color.rgb(0x27, 0x39, 0x2F)
            val light = Color.rgb(0xFF, 0xFC, 0xF5)
            // Forcing full alpha makes the choice depend only on the RGB values.
            val bg = backgroundColor or 0xFF000000.toInt()
            // Contrast ratio is (lighter + 0.05) / (darker + 0.05). On a tie the light colour is
            // chosen.
            fun contrast(color: Int): Double {
                val l1 = Color.luminance(bg) + 0.05
                val l2 = Color.luminance(color) + 0.05
                return if (l1 > l2) l1 / l2 else l2 / l1
            }
            return if (contrast(dark) > contrast(light)) dark else light
        }

    val textShadowColor: Int
        get() {
            // Light text gets a dark shadow and dark text a light one, both at alpha 140.
            val base = if (Color.luminance(foregroundColor) > 0.5f) 0 else 255
            return Color.argb(140, base, base, base)
        }

    fun normalized(): OverlayAppearance = copy(
        backgroundColor = backgroundColor or 0xFF000000.toInt(),
        opacity = opacity.coerceIn(0, 100),
        taskTextSp = taskTextSp.coerceIn(5, 20),
        timerTextSp = timerTextSp.coerceIn(5, 20)
    )
}
