// Stand-in for Firebase's FirebaseApp, which is not served here: it only reads the app's
// google_app_id resource, as the real one reads its configuration, so AppAnalytics can start.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationId: String) {
    companion object {
        private var instance: FirebaseApp? = null

        @JvmStatic
        @Synchronized
        fun initializeApp(context: Context): FirebaseApp? {
            val id = context.resources.getIdentifier("google_app_id", "string", context.packageName)
            if (id == 0) return null
            return instance ?: FirebaseApp(context.getString(id)).also { instance = it }
        }
    }
}
