// Stand-in for Firebase Analytics, which is not served here: it sends nothing anywhere. It keeps
// what it is told (consent, collection switch, the events logged while collection is enabled) and
// writes each kept event to the log.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    enum class ConsentType { ANALYTICS_STORAGE, AD_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }

    enum class ConsentStatus { GRANTED, DENIED }

    object Event {
        const val SCREEN_VIEW = "screen_view"
    }

    object Param {
        const val SCREEN_NAME = "screen_name"
        const val SCREEN_CLASS = "screen_class"
    }

    val events = mutableListOf<Pair<String, Bundle?>>()
    val consent = mutableMapOf<ConsentType, ConsentStatus>()
    var collectionEnabled = true
        private set

    @Synchronized
    fun logEvent(name: String, parameters: Bundle?) {
        if (!collectionEnabled) return
        events += name to parameters
        Log.i("FirebaseAnalytics", "$name $parameters")
    }

    @Synchronized
    fun setConsent(settings: Map<ConsentType, ConsentStatus>) {
        consent.putAll(settings)
    }

    @Synchronized
    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    @Synchronized
    fun resetAnalyticsData() {
        events.clear()
    }

    companion object {
        private var instance: FirebaseAnalytics? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): FirebaseAnalytics =
            instance ?: FirebaseAnalytics().also { instance = it }
    }
}
