package com.solrora.focus

import java.util.Locale

/**
 * code is the value reported as the language_change parameter.
 */
enum class AppLanguage(
    val code: String,
    val selfName: String,
    val locale: Locale
) {
    CHINESE(
        "zh",
        "中文",
        Locale.SIMPLIFIED_CHINESE
    ),
    ENGLISH(
        "en",
        "English",
        Locale.ENGLISH
    ),
    JAPANESE(
        "ja",
        "日本語",
        Locale.JAPANESE
    )
}
