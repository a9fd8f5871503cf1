/*
 * Lists the overlay looks, each pairing a lowercase snake_case key with a Chinese display title.
 */
package com.solrora.focus

enum class OverlayStyle(val key: String, val title: String) {
    CAPSULE("capsule", "胶囊倒计时"),
    BREATHING_CIRCLE("breathing_circle", "呼吸圆 · 已专注"),
    HOURGLASS("hourglass", "沙漏 · 流沙"),
    WAVING_CAT("waving_cat", "小猫 · 招手"),
    ALARM_CLOCK("alarm_clock", "闹钟 · 倒计时"),
    CRAWLING_CATERPILLAR("crawling_caterpillar", "小青虫 · 爬行");
}
