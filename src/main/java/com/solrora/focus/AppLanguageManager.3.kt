package com.solrora.focus

import android.content.Context
import android.content.res.Configuration

object AppLanguageManager {
    private const val PREFERENCES_NAME = "app_language"
    private const val LANGUAGE_KEY = "language"

    fun current(context: Context): AppLanguage {
        val code = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .getString(LANGUAGE_KEY, AppLanguage.CHINESE.code)
        // An unknown stored code falls back to Chinese, like a missing one.
        return AppLanguage.entries.find { it.code == code } ?: AppLanguage.CHINESE
    }

    fun save(context: Context, language: AppLanguage) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(LANGUAGE_KEY, language.code)
            .apply()
    }

    fun wrap(context: Context): Context {
        // Copied so the caller's configuration is not changed.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(current(context).locale)
        return context.createConfigurationContext(configuration)
    }

    fun taskPresets(context: Context): List<String> = when (current(context)) {
        AppLanguage.CHINESE -> listOf("读书", "写作", "复盘", "冥想", "刷短视频", "呼吸", "玩游戏", "购物", "看直播")
        AppLanguage.ENGLISH -> listOf("Reading", "Writing", "Review", "Meditation", "Short videos", "Breathing", "Gaming", "Shopping", "Live streams")
        AppLanguage.JAPANESE -> listOf("読書", "執筆", "振り返り", "瞑想", "ショート動画", "呼吸", "ゲーム", "買い物", "ライブ配信")
    }

    fun displayTaskPreset(context: Context, source: String): String {
        // Each group holds the same preset in every language, in the order of taskPresets.
        val canonicalGroups = listOf(
            listOf("读书", "Reading", "読書"),
            listOf("写作", "Writing", "執筆"),
            listOf("复盘", "Review", "振り返り"),
            listOf("冥想", "Meditation", "瞑想"),
            listOf("刷短视频", "Short videos", "ショート動画"),
            listOf("呼吸", "Breathing", "呼吸"),
            listOf("玩游戏", "Gaming", "ゲーム"),
            listOf("购物", "Shopping", "買い物"),
            listOf("看直播", "Live streams", "ライブ配信")
        )

        val index = canonicalGroups.indexOfFirst { source in it }
        // The group index selects from taskPresets, so both lists must keep the same order and
        // length; text outside every group is returned unchanged.
        return if (index >= 0) taskPresets(context)[index] else source
    }

    fun dateTimePattern(context: Context): String = when (current(context)) {
        AppLanguage.CHINESE, AppLanguage.JAPANESE -> "M月d日 HH:mm"
        AppLanguage.ENGLISH -> "MMM d, HH:mm"
    }

    fun historyDatePattern(context: Context): String = when (current(context)) {
        AppLanguage.CHINESE, AppLanguage.JAPANESE -> "yyyy年M月d日 EEEE"
        AppLanguage.ENGLISH -> "EEEE, MMM d, yyyy"
    }

    fun text(context: Context, source: String): String = text(current(context), source)

    fun exactText(context: Context, source: String): String? {
        val language = current(context)
        // Unlike text, this gives null for non-Chinese text with no exact entry instead of falling
        // back to fragments.
        if (language == AppLanguage.CHINESE) return source
        val table = exact[source] ?: return null
        return if (language == AppLanguage.ENGLISH) table.en else table.ja
    }

    fun text(language: AppLanguage, source: String): String {
        // Chinese is the source language, so it is never translated.
        if (language == AppLanguage.CHINESE || source.isEmpty()) return source

        // Matched before the exact table because the counts vary, e.g. "同步完成：上传 3 项，下载 0 项，删除 1 项"
        // becomes "Sync complete: 3 uploaded, 0 downloaded, 1 deleted."
        val summary = Regex("^同步完成：上传 (\\d+) 项，下载 (\\d+) 项，删除 (\\d+) 项$").matchEntire(source)
        if (summary != null) {
            val pushed = summary.groupValues[1]
            val pulled = summary.groupValues[2]
            val deleted = summary.groupValues[3]
            return if (language == AppLanguage.ENGLISH) {
                "Sync complete: $pushed uploaded, $pulled downloaded, $deleted deleted."
            } else {
                "同期完了：アップロード $pushed 件、ダウンロード $pulled 件、削除 $deleted 件。"
            }
        }

        exact[source]?.let { return if (language == AppLanguage.ENGLISH) it.en else it.ja }
        val fragments = if (language == AppLanguage.ENGLISH) englishFragments else japaneseFragments
        // Replacements run in list order on the already replaced text, so a later fragment can
        // match output of an earlier one.
        return fragments.fold(source) { value, (from, to) -> value.replace(from, to) }
    }

    private fun translation(en: String, ja: String) = Translation(en, ja)

    private data class Translation(val en: String, val ja: String)

}
