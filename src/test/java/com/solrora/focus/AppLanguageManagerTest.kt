/*
 * Checks that AppLanguageManager.text renders Chinese source strings in English or Japanese,
 * carrying the numbers of a sync summary into the translated sentence, and that Chinese output
 * returns the two inputs unchanged.
 */
package com.solrora.focus

import org.junit.Assert.assertEquals
import org.junit.Test

class AppLanguageManagerTest {
    @Test
    fun textTranslatesSummariesExactEntriesAndFragments() {
        assertEquals(
            "Sync complete: 3 uploaded, 0 downloaded, 1 deleted.",
            AppLanguageManager.text(AppLanguage.ENGLISH, "同步完成：上传 3 项，下载 0 项，删除 1 项")
        )
        assertEquals(
            "同期完了：アップロード 3 件、ダウンロード 0 件、削除 1 件。",
            AppLanguageManager.text(AppLanguage.JAPANESE, "同步完成：上传 3 项，下载 0 项，删除 1 项")
        )
        assertEquals("Sync now", AppLanguageManager.text(AppLanguage.ENGLISH, "立即同步"))
        assertEquals("今すぐ同期", AppLanguageManager.text(AppLanguage.JAPANESE, "立即同步"))
        // A fragment with a number: the 25 is kept while the words around it are translated.
        assertEquals("Today: 25 min", AppLanguageManager.text(AppLanguage.ENGLISH, "今日专注 25分钟"))
        assertEquals("立即同步", AppLanguageManager.text(AppLanguage.CHINESE, "立即同步"))
        assertEquals("我的任务", AppLanguageManager.text(AppLanguage.CHINESE, "我的任务"))
    }
}
