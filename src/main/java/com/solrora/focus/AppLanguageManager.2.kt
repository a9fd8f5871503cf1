package com.solrora.focus

import android.content.Context
import android.content.res.Configuration
import androidx.core.content.edit
import java.util.Locale

/**
 * Tokenized editorial translations for frequently changing Chinese UI.
 * Exact whole-string entries take precedence; every other shared Chinese token
 * is composed into the current phrase name-safely. Unknown Chinese text and
 * user-authored values deliberately stay unchanged, so new UI cannot disappear
 * or accidentally claim language support it lacks.
 */
object AppLanguageManager {
    private const val PREFS_NAME = "app_language"
    private const val KEY_LANGUAGE = "language"

    /**
     * code is the persisted preference value. Changing it orphans saved choices, which then fall
     * back to ZH.
     */
    enum class Language(val code: String, val displayName: String, val locale: Locale) {
        ZH("zh", "中文", Locale.SIMPLIFIED_CHINESE),
        EN("en", "English", Locale.ENGLISH),
        JA("ja", "日本語", Locale.JAPANESE);

        companion object {
            /**
             * Null or unknown codes fall back to ZH, so a missing or stale preference yields
             * Chinese.
             */
            fun fromCode(code: String?): Language =
                entries.firstOrNull { it.code == code } ?: ZH
        }
    }

    /**
     * ZH until init or setLanguage runs, so translateText is a pass-through before then.
     */
    private var currentLanguage: Language = Language.ZH
    private lateinit var originalContext: Context
    private var initialized = false

    fun init(context: Context) {
        // Idempotent. Later calls do not reread preferences, so setLanguage is the only way to
        // change the language afterwards.
        if (initialized) return
        // Holds the application context so no shorter-lived context is kept alive by this
        // singleton.
        originalContext = context.applicationContext
        val prefs = originalContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        currentLanguage = Language.fromCode(prefs.getString(KEY_LANGUAGE, null))
        initialized = true
    }

    /**
     * Persists the code and switches translateText immediately. Contexts already built by
     * attachBaseContext keep their old locale until they are attached again.
     */
    fun setLanguage(context: Context, language: Language) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit { putString(KEY_LANGUAGE, language.code) }
        currentLanguage = language
    }

    fun getCurrentLanguage(): Language = currentLanguage

    fun attachBaseContext(baseContext: Context): Context {
        // Lazily loads the saved language if this runs before init.
        if (!initialized) init(baseContext)
        // Chinese leaves the base context untouched, so the device configuration applies instead
        // of a forced SIMPLIFIED_CHINESE locale.
        if (currentLanguage == Language.ZH) return baseContext
        // Copies the configuration so the base context's own object is not mutated.
        val config = Configuration(baseContext.resources.configuration)
        config.setLocale(currentLanguage.locale)
        return baseContext.createConfigurationContext(config)
    }

    fun translateText(text: String?): String {
        // Null becomes "". In Chinese mode the text is returned as is, since the source strings
        // are already Chinese.
        if (text.isNullOrEmpty() || currentLanguage == Language.ZH) return text.orEmpty()
        // Exact lookup wins. Only text with no full entry reaches the token pass.
        TRANSLATIONS[text]?.let { return it }
        val fragments = when (currentLanguage) {
            Language.EN -> englishFragments
            Language.JA -> japaneseFragments
            // Unreachable because of the early return, but the `when` must stay exhaustive.
            Language.ZH -> emptyList()
        }
        // Prefer the longest tokens; any token that would overlap an existing
        // replacement is skipped.
        val protectedRanges = mutableListOf<IntRange>()
        val replacements = mutableListOf<Triple<IntRange, String, String>>()
        for ((from, to) in fragments) {
            var searchFrom = 0
            while (true) {
                val start = text.indexOf(from, searchFrom)
                if (start < 0) break
                val range = start until (start + from.length)
                // Inclusive closed-interval overlap test. Ranges that only touch end to start,
                // such as 0..4 and 5..6, do not overlap and are both kept.
                if (protectedRanges.none { range.first <= it.last && it.first <= range.last }) {
                    protectedRanges += range
                    replacements += Triple(range, from, to)
                }
                // The search skips past the whole match, even when it was rejected, so one token
                // never matches overlapping copies of itself. An empty token would never advance
                // this loop, so every fragment key must be non-empty.
                searchFrom = start + from.length
            }
        }
        // Nothing matched, so the original instance comes back and unknown text stays untouched.
        if (replacements.isEmpty()) return text
        val output = StringBuilder(text)
        // Splicing from the highest start index down keeps the lower ranges valid. Replacing
        // earlier text first would shift every later index by the length difference.
        for ((range, from, to) in replacements.sortedByDescending { it.first.first }) {
            // StringBuilder.replace takes an exclusive end, hence last + 1.
            output.replace(range.first, range.last + 1, to)
        }
        return output.toString()
    }

    /**
     * Parallel arrays indexed together with Language. Keep both in the same order as the enum
     * entries.
     */
    val LANGUAGE_CODES = arrayOf("zh", "en", "ja")
    val LANGUAGE_NAMES = arrayOf("中文", "English", "日本語")

    /**
     * Whole-string matches checked before any fragment work, so an entry here overrides fragment
     * composition entirely. Keys must match exactly, including trailing U+3000 ideographic spaces,
     * or the lookup falls through to fragments.
     */
    private val TRANSLATIONS: Map<String, String> = mapOf(
        "专注标题" to "Focus title",

        // Main seasonal page
        "专注到你想见的最好季节" to "Focus through your best season",
        "开始专注" to "Start focus",
        "开始休息" to "Start break",
        "暂停计时" to "Pause timer",
        "继续计时" to "Resume timer",
        "结束并复盘" to "End and review",
        "重新计时" to "Restart timer",
        "休息但继续爬" to "Break but keep crawling",
        "奖励育虫" to "Reward the caterpillar",
        "切换模式" to "Switch mode",
        "点按顶部模式" to "Tap a top mode",
        "切换预设时长" to "Switch preset duration",
        "进入春夏秋冬" to "Enter spring, summer, autumn or winter",
        "适合一口气做完" to "Good for one deep block",
        "适合 25 分钟专注后" to "Good after a 25-minute focus session",
        "短休息，别走远" to "A short break, do not go far",
        "自定义你的此刻" to "Customize this moment",
        "最近专注" to "Recent focus",
        "青春校园" to "Campus Youth",
        "专注小卫士" to "Focus Guardian",
        "更多主题等你发现，持续专注解锁..." to "More themes are waiting; focus more to unlock them...",
        "最近还没有记录，开始第一次专注吧" to "No records yet. Start your first focus session.",
        "当前模式\u3000" to "Current mode\u3000",
        "窗口位置\u3000" to "Window position\u3000",

        // Duration and session names
        "专注" to "Focus",
        "休息" to "Break",
        "恢复专注" to "Resume focus",
        "恢复计时" to "Resume timer",
        "恢复休息" to "Resume break",
        "本次专注已结束" to "This focus session has ended",
        "休息结束" to "Break complete",
        "正在专注" to "Focusing",
        "暂停休息" to "Paused break",
        "休息中" to "Break in progress",
        "本次休息已结束" to "Break has ended",
        "剩余" to "Remaining",
        "已完成休息" to "Break completed",
        "提前结束休息" to "Ended break early",
        "已暂停" to "Paused",

        // Phrase continuation by current lifecycle methods
        "点按结束专注" to "Tap to end focus",
        "点按结束休息" to "Tap to end break",
        "暂停中，点按恢复专注" to "Paused, tap to resume focus",
        "暂停中，点按恢复休息" to "Paused, tap to resume break",

        // Settings
        "鸣叫确认专注完成" to "Chime to confirm focus completion",
        "鸣叫确认休息完成" to "Chime to confirm break completion",
        "循环次数\u3000" to "Repeat count\u3000",
        "自定义鸣叫音频\u3000" to "Custom chime audio\u3000",
        "使用默认\u3000selectedSound\u3000" to "Use default\u3000selectedSound\u3000",
        "选择音频文件…" to "Choose audio file…",
        "清除自定义音频" to "Clear custom audio",
        "当前外部音频：已登记" to "Current external audio: registered",
        "当前外部音频：尚未登记" to "Current external audio: not registered",
        "支持提示音音频" to "Supports notification audio",
        "主题颜色" to "Theme color",
        "还没有自定义图片" to "No custom image yet",
        "步骤一：选择自定义图片" to "Step 1: Choose custom image",
        "步骤二：设置窗口和自定义大小" to "Step 2: Set window and custom size",
        "步骤三：调整专注画面文字颜色" to "Step 3: Adjust focus screen text color",
        "步骤四：保存效果" to "Step 4: Save effect",
        "步骤五：设置为当前段落背景" to "Step 5: Set current section background",
        "窗口\u3000" to "Window\u3000",
        "模式\u3000" to "Mode\u3000",
        "图片\u3000" to "Image\u3000",
        "主题\u3000" to "Theme\u3000",
        "窗口模式用于立即观察效果；主题模式用于给当前时间段绑定背景，到点切换。" to
            "Window mode previews the effect immediately; theme mode binds a background to the current time slot and switches on schedule.",
        "不能保存主题；还没有自定义图片\u3000" to "Cannot save theme: no custom image yet\u3000",
        "任意单边 ≤ 480 时，保存后宽高等比例缩小" to
            "When any side is ≤ 480, saved width and height are scaled proportionally",
        "窗口大小\u3000" to "Window size\u3000",
        "打开系统相册" to "Open system gallery",
        "打开预览窗口" to "Open preview window",
        "归零专注累计" to "Reset focus total",
        "归零休息累计" to "Reset break total",
        "归零专注人数" to "Clear focus headcount",
        "归零休息人数" to "Clear break headcount",

        // Duration manager, reward effect and Quick Memo settings
        "树洞留言" to "Tree-hole messages",
        "该功能暂未开发完成" to
            "This feature is not finished yet",
        "接口未预留，游标当前置为 null（占位实现）。" to
            "No reserved interface is available; the cursor is currently null as a placeholder.",
        "存在遗留，继续开发中。" to
            "Work is still remaining; development is ongoing.",
        "取消模式" to
            "Cancel the current mode",
        "将播放模式设为 none，中断本次已解析的播放产物，停范围内 TTS。" to
            "Set playback mode to none, interrupt the parsed playback artifact and stop bound TTS.",
        "编辑语音队列" to
            "Edit voice queue",
        "定制播放文案" to
            "Customize playback text",
        "定制作用对象" to
            "Customize target object",
        "铃声\u3000" to
            "Ringtone\u3000",
        "定制\u3000" to
            "Customize\u3000",
        "消息\u3000" to
            "Message\u3000",
        "预览范围\u3000" to
            "Preview scope\u3000",
        "停风格定制" to
            "Stop style customization",
        "颜色预览停机制" to
            "Stop color-preview mechanism",
        "颜色保存时落 Settings，切风格时重置，切有限普通色时恢复固定色。" to
            "Store colors in Settings when saving, reset when style changes, and restore fixed colors when switching to limited normal colors.",
        "已选择图片：" to
            "Selected image: ",
        "新自定义图状态机种类" to
            "Select custom-image state-machine type",
        "保存模式 ->部符合终状态模式下，再玩： ->尺寸调节 ->颜色调节 ->效果保存。" to
            "In save mode, after entering the terminal state mode: preset -> size adjustment -> color adjustment -> effect save.",
        "正确停控，保留状态（2/3/4/5 / 主题模式），毋挂（种类上头部形式属于除等式矩形窗口）；" to
            "Correctly stop controls, retain state (2/3/4/5 / theme mode) and do not create it (the namespace list head portion represents a normal rectangular window);",
        "选定主题图片，风格图片。" to
            "Select theme and style images.",
        "获得上下文，正确的状态以（模式组件存储不共享表意符窗，必弃）；" to
            "Obtain context; the correct state is stored by the no-sharing semantic symbol component in the mode window and must be discarded;",
        "保存后，宽度呼植低功能性预设标注形式（视图宽，宽有标注，2.1，细/3，高控宽；N，预设其配色。" to
            "After saving, the width calls low-function preset annotations (view width, width has annotations, 2.1, fine/3, high-control width; N, preset its colors.",
        "获得编号区文本配色。" to
            "Obtain the text colors of the number area.",
        "风格 种类检查，处定制选择上面动与置外。" to
            "Check style-type selection, process custom selection above actions and settings.",
        "正确停下段数，保存状态已（模式文求存值图片等属性废弃，不仍矩形窗口或已）；" to
            "Stop paragraph numbers correctly, save state is completed (mode text file value image and other attributes are discarded, otherwise rectangle window is already);",
        "新自定义图状态机种类朋停。" to
            "Newly custom-image state-machine type stops delayed.",
        "种类值存入类型底部。" to
            "Store type values at the type bottom.",
        "窗口预览显示。" to
            "Window preview display.",
        "答应连部模式的 部分；i.e.，有功的" to
            "Part where connected section mode is promised; i.e., has work",
        "下限保和恢复初始可需的属和对象去相表。" to
            "Go to the table of properties and objects required for lower-limit guarantee and restoration to the initial state.",
        "删去一保边进群和新群 影，辖表现词，弃段图。" to
            "Delete one guarantee-edge group and new group shadows, manage曲词 and discard paragraph diagram.",
        "下政候 该网" to "Current politician network",
        "认侣仍和先导 发行迁移经历已导致功能和大标题必动视表段 词」，可" to
            "The one-sided leading function and the large title beginning move evidence-displaying section word cause function and large title.",
        "段主按区选骨配色处示效果式东无以示致配色，如种类是按区" to
            "Paragraph main area-selection bone colors show effect-type east-none causes for configured colors indicating that the type is by area.",
        "这管该数段模式的代；支持几部共说：图片配图助档 一」" to
            "This manages the code of paragraph-number modes; supports joint explanation of several: image illustration assists one file.",
        "逾区取点后槽槽隐 结库；" to
            "Hidden slots after crossing the region to obtain points; library.",
        "点取点亮图线" to "Select a point to brighten the image line",
        "申请关 Cober 处理系连不接风错码码不接，然终跃 6 ×器示毫码不敢接空》 器白有限的结风」 或 S1-》之间，如" to
            "Apply to close the Cober processing system connection and no-connection wrong code to leap finally 6 × device-marking milli-code does not dare to no-connection \" white device limit wind\" or S1-》 between, for example",
        "还不能偶与保受存逻行文求值了改校米动行，式基（层次）味系' 亦应合昨气，降疆源中共性和给直关风，达作之和还校" to
            "Still cannot yet root in retained storage and behavior lines of the desired file-requirement value modification corrections; the base (hierarchy) flavor connects' also should integrate with former weather, lower the source center commonality and provide the direct symbolical relationship, achieving the part value and originating direction from wind and boundary overline.",
        "照俩好的硬支 般钩地化 引导平如域，已常协判当地裁边地位的底边地位边向底边基大量本地；" to
            "With both good hard support plus wedge ground formation guiding form such as domain, already usually judging local half-cut local boundary positions bottom-edge base positions large portions of local;",
        "优点保优保护境线用了大，活图及什边钩点改帧线以保地般地化」 亦狭现式地化裴从指将基到到界，流大化风线到范；界不" to
            "Advantages guarantee excellent protection environmental line use maximum, image motion and boat side hook points modify frame lines to protect general land formation not only narrows state current symbolic and refers from pointing to base to boundary flow scale wind line to category reach; boundary does not",
        "特许状态边体的姿态判当态紧态用曲同临调中，句应间刺取线 6" to
            "Special truth state edge body attitude judgment working state urgent state uses song same temporary middle sentence-reinterpretation intercept points and lines 6",
        "特许状态边体的姿态判当态紧态用曲同临调理，句庞习取线 1×般）用界及 1 边日存回叙进分外半化加起百分边和底边般」 好思" to
            "Special truth state edge body attitude judgment working state urgent state uses song same temporary regulation reason, sentence Pang practice intercept lines 1 × general) use boundary and one day storage narrative separates additional half-to-add hundredth-edge and base-edge general."
    )

    /**
     * Longest-first order is what lets whole phrases beat their shorter sub-tokens in
     * translateText. The sort is stable, so keys of equal length keep their listed order. Single
     * characters such as "分" and "次" must stay here only as fallbacks behind "分钟" and "次番茄".
     */
    private val englishFragments: List<Pair<String, String>> = listOf(
        "关闭浮窗并保留专注" to "Close the floating window and keep the session",
        "收起为迷你浮窗" to "Collapse to a mini floating window",
        "继续本次专注" to "Resume this focus session",
        "暂停本次专注" to "Pause this focus session",
        "本次专注已结束" to "This focus session has ended",
        "点按直接记录想法" to "Tap to take a note",
        "点按返回主页" to "Tap to return home",
        "拖动调整爬行位置" to "Drag to reposition",
        "拖动贴边" to "Drag to an edge",
        "写下一点内容再保存" to "Write something before saving",
        "取消记录" to "Cancel note",
        "随手记" to "Quick note",
        "速记" to "Note",
        "文案" to "Draft",
        "已结束" to "Ended",
        "闹钟" to "Alarm clock",
        "小青虫" to "Caterpillar",
        "打开侧边栏" to "Open navigation drawer",
        "专注标题：" to "Focus title: ",
        "侧边栏：" to "Navigation: ",
        "版本 " to "Version ",
        " · 向左滑动收起" to " · Swipe left to close",
        "今日专注 " to "Today: ",
        "累计专注 / 分钟" to "Total focus / min",
        "完成番茄 / 个" to "Completed sessions",
        "捕捉灵感 / 条" to "Captured ideas",
        "已下载" to "Downloaded",
        "正在检查更新…" to "Checking for updates…",
        "当前已是最新版本 " to "You're on the latest version ",
        "发现新版本 " to "New version available: ",
        "下载更新" to "Download update",
        "取消下载" to "Cancel download",
        "继续安装" to "Continue installation",
        "前往设置" to "Open settings",
        "删除安装包" to "Delete installer",
        "清除本机 GitHub 配置" to "Clear GitHub settings on this device",
        "保存配置" to "Save settings",
        "准备上传" to "Prepare upload",
        "确认上传" to "Confirm upload",
        "停止" to "Stop",
        "专注完成" to "Focus complete",
        "休息结束" to "Break complete",
        "已暂停" to "Paused",
        "专注中" to "Focusing",
        "休息中" to "On break",
        "本次已结束" to "Session ended",
        "已完成" to "Completed",
        "提前结束" to "Ended early",
        "已复制" to "Copied",
        "正在停止，请稍候……" to "Stopping, please wait…",
        "背景透明度：" to "Background transparency: ",
        "字号：" to " text size: ",
        "大小：" to " size: ",
        "爬行速度：" to "Crawl speed: ",
        "自定义颜色  " to "Custom color  ",
        "自定义背景颜色" to "Custom background color",
        "恢复自动对比颜色" to "Restore automatic contrast color",
        "时间：" to "Time: ",
        "分支：" to "Branch: ",
        "目录：" to "Directory: ",
        "仓库：" to "Repository: ",
        "可见性：" to "Visibility: ",
        "条速记" to " notes", "条休息随记" to " break notes", "次番茄" to " sessions", "条" to "",
        "小时" to " hr", "分钟" to " min", "分" to " min", "秒" to " sec", "次" to " sessions",
        "剩余" to "Remaining", "完成" to "Completed", "专注" to "Focus", "休息" to "Break",
        "自动" to "Auto", "取消" to "Cancel", "保存" to "Save", "关闭" to "Close"
    ).sortedByDescending { it.first.length }

    /**
     * Same longest-first rule as englishFragments. A token missing from this list stays in Chinese
     * in Japanese mode even when English has it, for example "已下载" or "停止".
     */
    private val japaneseFragments: List<Pair<String, String>> = listOf(
        "关闭浮窗并保留专注" to "フローティングタイマーを閉じて集中を続ける",
        "收起为迷你浮窗" to "小さく表示", "继续本次专注" to "今回の集中を再開",
        "暂停本次专注" to "今回の集中を一時停止", "本次专注已结束" to "今回の集中は終了しました",
        "点按直接记录想法" to "タップしてメモ", "点按返回主页" to "タップしてホームへ戻る", "拖动调整爬行位置" to "ドラッグで位置を調整",
        "拖动贴边" to "ドラッグで画面端へ", "写下一点内容再保存" to "内容を入力してから保存",
        "取消记录" to "メモをキャンセル", "随手记" to "クイックメモ", "速记" to "メモ", "文案" to "下書き",
        "已结束" to "終了", "闹钟" to "目覚まし時計", "小青虫" to "アオムシ",
        "专注标题：" to "集中タイトル：", "侧边栏：" to "サイドバー：", "版本 " to "バージョン ",
        " · 向左滑动收起" to " · 左スワイプで閉じる", "今日专注 " to "今日の集中 ", "累计专注 / 分钟" to "累計集中 / 分",
        "完成番茄 / 个" to "完了セッション", "捕捉灵感 / 条" to "記録したアイデア",
        "正在检查更新…" to "更新を確認中…", "当前已是最新版本 " to "最新バージョンです ",
        "发现新版本 " to "新しいバージョン：", "下载更新" to "更新をダウンロード", "取消下载" to "ダウンロードをキャンセル",
        "继续安装" to "インストールを続行", "前往设置" to "設定を開く", "删除安装包" to "インストーラーを削除",
        "保存配置" to "設定を保存", "准备上传" to "アップロード準備", "确认上传" to "アップロード確認",
        "专注完成" to "集中完了", "休息结束" to "休憩終了", "已暂停" to "一時停止中",
        "专注中" to "集中中", "休息中" to "休憩中", "本次已结束" to "セッション終了", "已完成" to "完了",
        "提前结束" to "途中終了", "背景透明度：" to "背景の透明度：", "字号：" to "文字サイズ：",
        "大小：" to "サイズ：", "爬行速度：" to "移動速度：", "自定义颜色  " to "カスタム色  ",
        "自定义背景颜色" to "カスタム背景色", "恢复自动对比颜色" to "自動コントラスト色に戻す",
        "时间：" to "時刻：", "分支：" to "ブランチ：", "目录：" to "ディレクトリ：",
        "仓库：" to "リポジトリ：", "可见性：" to "公開範囲：", "条速记" to "件のメモ",
        "条休息随记" to "件の休憩メモ", "次番茄" to "回のセッション", "小时" to "時間", "分钟" to "分",
        "秒" to "秒", "次" to "回", "剩余" to "残り", "完成" to "完了", "专注" to "集中", "休息" to "休憩",
        "自动" to "自動", "取消" to "キャンセル", "保存" to "保存", "关闭" to "閉じる"
    ).sortedByDescending { it.first.length }
}
