/*
 * Keeps the latest settings and wakes listeners only when a published value differs from the
 * current one by equals; listeners take no arguments and read getCurrent themselves.
 */
package com.solrora.focus

/**
 * 悬浮窗设置变更的内存内发布总线。
 */
object OverlaySettingsPreview {
    private var current: OverlaySettings? = null
    private val listeners = mutableSetOf<() -> Unit>()
    fun getCurrent(): OverlaySettings? = current
    fun publish(settings: OverlaySettings?) {
        if (current == settings) return
        current = settings
        // A copy is iterated so that a listener may add or remove listeners while being notified.
        listeners.toList().forEach { it() }
    }
    fun addListener(listener: () -> Unit) { listeners += listener }
    fun removeListener(listener: () -> Unit) { listeners -= listener }
}
