package com.solrora.focus

import android.app.Application
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric keeps Kotlin objects from one test to the next while each test gets a new
 * application: the stores are pointed at the new one's data, as on a fresh start of the app.
 */
fun freshApp(): Application {
    FocusStore::class.java.getDeclaredField("preferences").apply { isAccessible = true }.set(null, null)
    return RuntimeEnvironment.getApplication()
}
