package com.solrora.focus

import android.app.Application
import android.provider.Settings
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric keeps Kotlin objects from one test to the next while each test gets a new
 * application: the stores are pointed at the new one's data, as on a fresh start of the app. A
 * known boot count makes the timers follow the monotonic clock the tests advance.
 */
fun freshApp(): Application {
    FocusStore::class.java.getDeclaredField("preferences").apply { isAccessible = true }.set(null, null)
    val sync = GitNotesSyncManager::class.java
    sync.getDeclaredField("initialized").apply { isAccessible = true }.set(null, false)
    listOf("acknowledged", "legacySeen", "progress").forEach {
        (sync.getDeclaredField(it).apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
    return RuntimeEnvironment.getApplication().also {
        Settings.Global.putInt(it.contentResolver, Settings.Global.BOOT_COUNT, 1)
    }
}
