/*
 * Holds the floating overlay's display preferences as an immutable value and moves them to and
 * from a private SharedPreferences file. load builds an instance from stored keys, falling back to
 * the same defaults the constructor declares and clamping sizes. save writes each field back,
 * clamping sizes to the same ranges and storing each style's appearance under a prefix, such as
 * circle_opacity. To change a value, copy the instance, usually through withAppearance, and then
 * call save, because nothing is stored until save runs.
 */
package com.solrora.focus

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color

/**
 * Each style keeps its own appearance, so switching styles brings back that style's last look. The
 * constructor does not clamp sizes; only save and load do.
 */
data class OverlaySettings(
    val style: OverlayStyle = OverlayStyle.HOURGLASS,
    val capsuleAppearance: OverlayAppearance = OverlayAppearance(),
    val circleAppearance: OverlayAppearance = OverlayAppearance(opacity = 45, taskTextSp = 9, timerTextSp = 11),
    val hourglassAppearance: OverlayAppearance = OverlayAppearance(opacity = 65, taskTextSp = 9, timerTextSp = 7),
    val hourglassFlow: Boolean = true,
    val hourglassSizeDp: Int = 40,
    val catAppearance: OverlayAppearance = OverlayAppearance(
        backgroundColor = Color.rgb(255, 248, 232),
        opacity = 0,
        taskTextSp = 9,
        timerTextSp = 7
    ),
    val catAnimation: Boolean = true,
    val catSizeDp: Int = 60,
    val catTaskTextColor: Int? = null,
    val catTimerTextColor: Int? = null,
    val alarmAppearance: OverlayAppearance = OverlayAppearance(
        backgroundColor = Color.rgb(255, 219, 93),
        opacity = 90,
        taskTextSp = 9,
        timerTextSp = 11
    ),
    val alarmSizeDp: Int = 72,
    val caterpillarAppearance: OverlayAppearance = OverlayAppearance(
        backgroundColor = Color.rgb(255, 248, 232),
        opacity = 0,
        taskTextSp = 9,
        timerTextSp = 7
    ),
    val caterpillarAnimation: Boolean = true,
    val caterpillarSizeDp: Int = 80,
    val caterpillarSpeedPercent: Int = 100,
    val circleSizeDp: Int = 72,
    val breathing: Boolean = true,
    val halfHidden: Boolean = true
) {
    /**
     * Resolves the appearance for the active style. The when covers every OverlayStyle, so a new
     * style needs a branch here and in withAppearance.
     */
    val appearance: OverlayAppearance
        get() = when (style) {
            OverlayStyle.CAPSULE -> capsuleAppearance
            OverlayStyle.BREATHING_CIRCLE -> circleAppearance
            OverlayStyle.HOURGLASS -> hourglassAppearance
            OverlayStyle.WAVING_CAT -> catAppearance
            OverlayStyle.ALARM_CLOCK -> alarmAppearance
            OverlayStyle.CRAWLING_CATERPILLAR -> caterpillarAppearance
        }

    /**
     * Returns a copy in which only the active style's appearance is replaced, after passing
     * through normalized(). The other styles' appearances stay as they were.
     */
    fun withAppearance(value: OverlayAppearance): OverlaySettings = when (style) {
        OverlayStyle.CAPSULE -> copy(capsuleAppearance = value.normalized())
        OverlayStyle.BREATHING_CIRCLE -> copy(circleAppearance = value.normalized())
        OverlayStyle.HOURGLASS -> copy(hourglassAppearance = value.normalized())
        OverlayStyle.WAVING_CAT -> copy(catAppearance = value.normalized())
        OverlayStyle.ALARM_CLOCK -> copy(alarmAppearance = value.normalized())
        OverlayStyle.CRAWLING_CATERPILLAR -> copy(caterpillarAppearance = value.normalized())
    }

    /**
     * Font scales above 1 enlarge the circle linearly, adding the full growth constant at a scale
     * of 2; smaller scales add nothing. For example, fontScale 1.3, circleSizeDp 72 and density 2
     * give (72 + 0.3 × 64) × 2 = 182.4, which toInt truncates to 182 px.
     */
    fun circleDiameterPx(context: Context): Int {
        val density = context.resources.displayMetrics.density
        val fontScale = context.resources.configuration.fontScale
        val growthFraction = (fontScale - 1f).coerceAtLeast(0f)
        val adaptiveGrowthDp = CIRCLE_SIZE_GROWTH_FOR_MAX_FONT_SCALE_DP * growthFraction
        return ((circleSizeDp + adaptiveGrowthDp) * density).toInt()
    }

    /**
     * Sizes are clamped here, so an out-of-range value in memory is stored in range. The ranges
     * match those in load, so a saved value reads back unchanged. The final Editor.apply() writes
     * to disk asynchronously.
     */
    fun save(context: Context) {
        preferences(context).edit()
            .putString("style", style.key)
            .putInt("circle_size_dp", circleSizeDp.coerceIn(64, 112))
            .putBoolean("breathing", breathing)
            .putBoolean("half_hidden", halfHidden)
            .putBoolean("hourglass_flow", hourglassFlow)
            .putInt("hourglass_size_dp", hourglassSizeDp.coerceIn(24, 96))
            .putBoolean("cat_animation", catAnimation)
            .putInt("cat_size_dp", catSizeDp.coerceIn(32, 120))
            .putInt("alarm_size_dp", alarmSizeDp.coerceIn(48, 144))
            .putBoolean("caterpillar_animation", caterpillarAnimation)
            .putInt("caterpillar_size_dp", caterpillarSizeDp.coerceIn(48, 144))
            .putInt("caterpillar_speed_percent", caterpillarSpeedPercent.coerceIn(25, 200))
            .apply {
                // The scope-function apply runs these calls on the same editor and passes that
                // editor on to the rest of the chain.
                saveOptionalColor("cat_task_text_color", catTaskTextColor)
                saveOptionalColor("cat_timer_text_color", catTimerTextColor)
            }
            .saveAppearance("capsule", capsuleAppearance)
            .saveAppearance("circle", circleAppearance)
            .saveAppearance("hourglass", hourglassAppearance)
            .saveAppearance("cat", catAppearance)
            .saveAppearance("alarm", alarmAppearance)
            .saveAppearance("caterpillar", caterpillarAppearance)
            .apply()
    }

    companion object {
        /**
         * Extra diameter added at fontScale 2.0, where growthFraction reaches 1.
         */
        private const val CIRCLE_SIZE_GROWTH_FOR_MAX_FONT_SCALE_DP = 64
        fun preferences(context: Context): SharedPreferences =
            context.getSharedPreferences("overlay_settings", Context.MODE_PRIVATE)

        /**
         * Missing keys fall back to defaults that repeat the constructor's defaults. If either set
         * changes, the other must change with it, or loading with nothing stored will differ from
         * a default-constructed instance.
         */
        fun load(context: Context): OverlaySettings {
            val preferences = preferences(context)
            // A missing style key, or one that matches no OverlayStyle.key, falls back to
            // HOURGLASS instead of failing.
            val style = OverlayStyle.entries.firstOrNull {
                it.key == preferences.getString("style", null)
            } ?: OverlayStyle.HOURGLASS
            return OverlaySettings(
                style = style,
                capsuleAppearance = loadAppearance(preferences, "capsule", OverlayAppearance()),
                circleAppearance = loadAppearance(
                    preferences, "circle", OverlayAppearance(opacity = 45, taskTextSp = 9, timerTextSp = 11)
                ),
                hourglassAppearance = loadAppearance(
                    preferences, "hourglass", OverlayAppearance(opacity = 65, taskTextSp = 9, timerTextSp = 7)
                ),
                hourglassFlow = preferences.getBoolean("hourglass_flow", true),
                hourglassSizeDp = preferences.getInt("hourglass_size_dp", 40).coerceIn(24, 96),
                catAppearance = loadAppearance(
                    preferences,
                    "cat",
                    OverlayAppearance(
                        backgroundColor = Color.rgb(255, 248, 232),
                        opacity = 0,
                        taskTextSp = 9,
                        timerTextSp = 7
                    )
                ),
                catAnimation = preferences.getBoolean("cat_animation", true),
                catSizeDp = preferences.getInt("cat_size_dp", 60).coerceIn(32, 120),
                catTaskTextColor = preferences.loadOptionalColor("cat_task_text_color"),
                catTimerTextColor = preferences.loadOptionalColor("cat_timer_text_color"),
                alarmAppearance = loadAppearance(
                    preferences,
                    "alarm",
                    OverlayAppearance(
                        backgroundColor = Color.rgb(255, 219, 93),
                        opacity = 90,
                        taskTextSp = 9,
                        timerTextSp = 11
                    )
                ),
                alarmSizeDp = preferences.getInt("alarm_size_dp", 72).coerceIn(48, 144),
                caterpillarAppearance = loadAppearance(
                    preferences,
                    "caterpillar",
                    OverlayAppearance(
                        backgroundColor = Color.rgb(255, 248, 232),
                        opacity = 0,
                        taskTextSp = 9,
                        timerTextSp = 7
                    )
                ),
                caterpillarAnimation = preferences.getBoolean("caterpillar_animation", true),
                caterpillarSizeDp = preferences.getInt("caterpillar_size_dp", 80).coerceIn(48, 144),
                caterpillarSpeedPercent = preferences.getInt("caterpillar_speed_percent", 100)
                    .coerceIn(25, 200),
                circleSizeDp = preferences.getInt("circle_size_dp", 72).coerceIn(64, 112),
                breathing = preferences.getBoolean("breathing", true),
                halfHidden = preferences.getBoolean("half_hidden", true)
            )
        }

        // Optional colors are always treated as fully opaque.
        private fun SharedPreferences.loadOptionalColor(key: String): Int? =
            if (contains(key)) getInt(key, Color.BLACK) or 0xFF000000.toInt() else null

        /**
         * A null color removes the key, so load reads null again; otherwise the alpha byte is
         * forced to 0xFF, so 0x00112233 is stored as 0xFF112233. Returns the same editor for
         * chaining.
         */
        private fun SharedPreferences.Editor.saveOptionalColor(key: String, color: Int?) = apply {
            if (color == null) {
                remove(key)
            } else {
                putInt(key, color or 0xFF000000.toInt())
            }
        }

        /**
         * Reads the four per-style keys under the given prefix, each falling back to the matching
         * field of defaults. The result goes through normalized(), so stored values get the same
         * treatment as values set through withAppearance.
         */
        private fun loadAppearance(
            preferences: SharedPreferences,
            key: String,
            defaults: OverlayAppearance
        ): OverlayAppearance = OverlayAppearance(
            backgroundColor = preferences.getInt("${key}_background_color", defaults.backgroundColor),
            opacity = preferences.getInt("${key}_opacity", defaults.opacity),
            taskTextSp = preferences.getInt("${key}_task_text_sp", defaults.taskTextSp),
            timerTextSp = preferences.getInt("${key}_timer_text_sp", defaults.timerTextSp)
        ).normalized()
    }

    /**
     * Declared on the instance rather than the companion. It writes the normalized form, so the
     * four keys that loadAppearance reads back under the same prefix hold what normalized()
     * produces.
     */
    private fun SharedPreferences.Editor.saveAppearance(
        key: String,
        appearance: OverlayAppearance
    ): SharedPreferences.Editor {
        val normalized = appearance.normalized()
        return putInt("${key}_background_color", normalized.backgroundColor)
            .putInt("${key}_opacity", normalized.opacity)
            .putInt("${key}_task_text_sp", normalized.taskTextSp)
            .putInt("${key}_timer_text_sp", normalized.timerTextSp)
    }
}
