/*
 * Lists the supported languages, each with a code, native name and Locale, and lets any Context
 * translate a source string through AppLanguageManager.
 */
package com.solrora.focus

import android.content.Context
import java.util.Locale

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

fun Context.localized(source: String): String {
    return AppLanguageManager.text(this, source)
}
