package com.solrora.focus

import android.content.Context

/**
 * Callers pass whole sentences with values already filled in, and the lookup goes to
 * AppLanguageManager.
 */
fun Context.localized(source: String): String {
    return AppLanguageManager.text(this, source)
}
