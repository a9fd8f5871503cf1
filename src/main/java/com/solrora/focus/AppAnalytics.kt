/*
 * Sends the app's usage events to Firebase Analytics from one place, carrying only aggregate
 * values such as screen names, counts, durations and modes. initialize must run first: it sets up
 * the preferences, and when Firebase is available it starts Firebase, restores the stored opt-in
 * choice and applies consent. Each event method checks its input, builds a Bundle and hands it to
 * logEvent, which drops the event while collection is off. setEnabled saves the user's choice
 * before changing the in-memory flag and consent. Methods that touch the shared state are
 * synchronized on the object.
 */
package com.solrora.focus

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Locale

// 这里把所有统计事件收口，避免业务代码里零散写 Firebase 参数后失去控制。
// 事件只保存界面、数量和模式等聚合信息，不发送任何专注内容文字。
object AppAnalytics {
    /**
     * lateinit, so calling setEnabled before initialize throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var preferences: SharedPreferences
    /**
     * Stays null until initialize reaches getInstance; applyConsent treats null as nothing to do,
     * while logEvent treats it as an error when collection is on.
     */
    private var analytics: FirebaseAnalytics? = null
    /**
     * Starts false, so events logged before initialize are dropped instead of failing.
     */
    private var collectionEnabled = false

    @Synchronized
    fun initialize(context: Context) {
        preferences = context.getSharedPreferences("usage_analytics", Context.MODE_PRIVATE)

        // 不可用时完全跳过 Firebase。
        if (!isAvailable) {
            Log.i("AppAnalytics", "使用统计未启用：debug=false, configured=true")
            return
        }

        // A null FirebaseApp stops start-up with IllegalStateException instead of carrying on with
        // analytics half set up.
        checkNotNull(FirebaseApp.initializeApp(context)) {
            "Firebase 初始化失败：请检查 app/google-services.json 中 com.solrora.focus 的配置"
        }

        analytics = FirebaseAnalytics.getInstance(context)
        // A missing key reads as true, so collection is on until the user turns it off.
        collectionEnabled = preferences.getBoolean("enabled", true)
        applyConsent(collectionEnabled)
    }

    val isEnabled: Boolean
        @Synchronized get() = collectionEnabled

    @Synchronized
    fun setEnabled(enabled: Boolean) {
        check(isAvailable) { "当前构建不能开启使用统计：debug=false, configured=true" }

        // 选择必须先落盘，重启后才能可靠地恢复用户最后一次授权状态。
        check(preferences.edit().putBoolean("enabled", enabled).commit()) {
            "无法保存使用统计选择：enabled=$enabled"
        }
        collectionEnabled = enabled
        // Turning collection off also switches it off and resets stored analytics data before
        // consent is rewritten; turning it on goes only through applyConsent.
        if (!enabled) {
            analytics?.setAnalyticsCollectionEnabled(false)
            analytics?.resetAnalyticsData()
        }
        applyConsent(enabled)
    }

    private fun applyConsent(enabled: Boolean) {
        // Returns quietly when initialize skipped Firebase, so setEnabled still persists the
        // choice.
        val analytics = analytics ?: return

        // 广告相关的授权始终拒绝，只有统计存储跟随用户选择。
        analytics.setConsent(
            mapOf(
                FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE to
                    if (enabled) FirebaseAnalytics.ConsentStatus.GRANTED else FirebaseAnalytics.ConsentStatus.DENIED,
                FirebaseAnalytics.ConsentType.AD_STORAGE to FirebaseAnalytics.ConsentStatus.DENIED,
                FirebaseAnalytics.ConsentType.AD_USER_DATA to FirebaseAnalytics.ConsentStatus.DENIED,
                FirebaseAnalytics.ConsentType.AD_PERSONALIZATION to FirebaseAnalytics.ConsentStatus.DENIED
            )
        )
        analytics.setAnalyticsCollectionEnabled(enabled)
    }

    fun screenViewed(tab: Int) {
        // Tab indices 0 to 5 map to fixed screen names; any other index, for example 6, throws
        // IllegalStateException through error.
        val screenName = when (tab) {
            0 -> "home"
            1 -> "notes"
            2 -> "drafts"
            3 -> "statistics"
            4 -> "settings"
            5 -> "github_sync"
            else -> error("未知统计页面：$tab")
        }
        logEvent(
            FirebaseAnalytics.Event.SCREEN_VIEW,
            Bundle().apply {
                putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
                putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity")
            }
        )
    }

    fun timerTransition(
        before: FocusSession?,
        after: FocusSession?,
        repeated: Boolean = false
    ) {
        // A null result or a remote session logs nothing.
        if (after == null || after.isRemote) return

        // No previous session and a running new one gives focus_start; the same id with a changed
        // status gives the event for the new status; anything else, such as a different id or an
        // unchanged status, returns without logging. An unknown new status throws.
        val eventName = when {
            before == null && after.status == "running" -> "focus_start"
            before?.id == after.id && before.status != after.status -> when (after.status) {
                "paused" -> "focus_pause"
                "running" -> "focus_resume"
                "completed" -> "focus_complete"
                "stopped" -> "focus_stop"
                else -> error("未知统计计时状态：${after.status}")
            }
            else -> return
        }

        val parameters = Bundle().apply {
            putLong("duration_minutes", after.durationMinutes.toLong())
            putString("session_type", if (after.isBreak) "break" else "focus")
            if (eventName == "focus_complete" || eventName == "focus_stop") {
                // Planned time minus what remains, for example 25 minutes with 300000 ms left
                // gives 1500000 − 300000 = 1200000 ms, logged as 1200 seconds; the floor at zero
                // stops a negative value when more time remains than was planned.
                val focusedMillis = (after.durationMinutes * 60_000L - after.remainingMillis)
                    .coerceAtLeast(0L)
                putLong("focused_seconds", focusedMillis / 1_000L)
            }
        }
        logEvent(eventName, parameters)
        // focus_repeat is sent as a second event that reuses the same parameters, and only
        // alongside a start.
        if (repeated && eventName == "focus_start") {
            logEvent("focus_repeat", parameters)
        }
    }

    fun noteSaved(source: String) {
        // Only "app" and "overlay" pass; any other value throws IllegalArgumentException.
        require(source in setOf("app", "overlay")) { "未知速记来源：$source" }
        logEvent("note_save", Bundle().apply { putString("source", source) })
    }

    fun sessionDeleted(wasActive: Boolean) {
        logEvent(
            "session_delete",
            Bundle().apply { putLong("was_active", if (wasActive) 1 else 0) }
        )
    }

    fun draftCopied() {
        logEvent("draft_copy")
    }

    fun draftShareOpened() {
        logEvent("draft_share")
    }

    fun overlayStyleSaved(style: OverlayStyle) {
        logEvent(
            "overlay_style_save",
            Bundle().apply { putString("style", style.key) }
        )
    }

    fun languageChanged(language: AppLanguage) {
        logEvent(
            "language_change",
            Bundle().apply { putString("language", language.code) }
        )
    }

    fun syncFinished(
        trigger: String,
        success: Boolean,
        errorKind: String? = null
    ) {
        require(trigger in setOf("manual", "automatic")) { "未知同步来源：$trigger" }
        // errorKind may be null, "unexpected", "configuration" or the exact name of a
        // GitNotesErrorKind entry; anything else throws.
        require(
            errorKind == null ||
                errorKind in setOf("unexpected", "configuration") ||
                GitNotesErrorKind.entries.any { it.name == errorKind }
        ) { "未知同步错误类别：$errorKind" }

        val parameters = Bundle().apply {
            putString("trigger", trigger)
            putLong("success", if (success) 1 else 0)
            if (errorKind != null) {
                // Lowercased with Locale.ROOT so the value does not depend on the device locale.
                putString("error_kind", errorKind.lowercase(Locale.ROOT))
            }
        }
        logEvent("github_sync_result", parameters)
    }

    @Synchronized
    private fun logEvent(name: String, parameters: Bundle? = null) {
        // Dropping events here covers every public event method; if collection is on but Firebase
        // was never set up, the call throws.
        if (!collectionEnabled) return
        val activeAnalytics = checkNotNull(analytics) {
            "使用统计已启用但 Firebase 未初始化：$name"
        }
        activeAnalytics.logEvent(name, parameters)
    }

    val isAvailable: Boolean
        get() = true
}
