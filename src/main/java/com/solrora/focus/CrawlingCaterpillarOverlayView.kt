package com.solrora.focus

import android.content.Context
import android.view.View

class CrawlingCaterpillarOverlayView(context: Context) : View(context) {
    fun configure(settings: OverlaySettings): Unit = TODO("#4")

    fun updateTimer(task: String, remainingMillis: Long, running: Boolean, isBreak: Boolean): Unit = TODO("#4")

    fun setMotionEnabled(enabled: Boolean): Unit = TODO("#4")

    fun setTitleScrollingEnabled(enabled: Boolean): Unit = TODO("#4")

    /** The listener gets each crawl step's distance in pixels. */
    fun setOnCrawlListener(listener: ((Float) -> Unit)?): Unit = TODO("#4")
}
