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
    private const val KEY = "language"
    private const val PREFERENCES = "app_language"

    // Chinese source text mapped to its English and Japanese translations.
    private val exact: Map<String, Translation> = mapOf(
        "GitHub 同步" to translation("GitHub sync", "GitHub 同期"),
        "旧版速记 · 时长未知" to translation("Imported note · Duration unavailable", "旧版からのメモ · 時間不明"),
        "正在下载" to translation("Downloading…", "ダウンロード中…"),
        "正在合并" to translation("Merging records…", "記録を統合中…"),
        "正在上传" to translation("Uploading…", "アップロード中…"),
        "正在删除远端记录" to translation("Deleting the remote record…", "リモートの記録を削除中…"),
        "已从 GitHub 删除" to translation("Deleted from GitHub", "GitHub から削除済み"),
        "GitHub 文件校验失败，请重试。" to translation("The file could not be verified. Please try syncing again.", "ファイルを検証できませんでした。もう一度同期してください。"),
        "同步内容超过安全容量，已停止；本机记录未丢失。" to translation("The sync data exceeds the safe size limit. Sync stopped; your local records are safe.", "同期データが安全に処理できる容量を超えたため、中止しました。端末内の記録は失われていません。"),
        "删除标记存在冲突，已停止同步；本机删除状态已保留。" to translation("A deletion marker conflicts with the remote copy. Sync stopped; the local deletion is still saved.", "削除マーカーがリモートの内容と競合したため、同期を中止しました。端末の削除状態は保持されています。"),
        "已合并到原始记录" to translation("Merged into the original record", "元の記録に統合済み"),
        "已从本机删除" to translation("Deleted from this device", "この端末から削除済み"),
        "让记录，在设备间相遇。" to translation("Your notes, wherever you focus.", "どの端末でも、いつもの記録を。"),
        "专注记录与已保存的速记，上传、下载一起完成。" to translation("Keep focus sessions and saved notes up to date across devices.", "集中の記録と保存したメモを、端末間でそろえます。"),
        "同步中" to translation("Syncing", "同期中"),
        "尚未配置" to translation("Not connected", "未設定"),
        "需要留意" to translation("Needs attention", "確認が必要です"),
        "有内容待同步" to translation("Changes to sync", "未同期の記録があります"),
        "已同步" to translation("Up to date", "同期済み"),
        "准备好同步了" to translation("Ready to sync", "同期できます"),
        "先连接用于同步的 GitHub 仓库" to translation("Connect a GitHub repository to get started", "まず同期先のリポジトリを設定してください"),
        "完成记录或保存速记后自动同步" to translation("Syncs after a session ends or a note is saved", "集中の終了またはメモの保存後に自動同期します"),
        "同步进度" to translation("Sync progress", "同期の進捗"),
        "最近成功同步" to translation("Last successful sync", "前回の同期"),
        "尚未成功同步" to translation("Not synced yet", "まだ同期していません"),
        "同步位置" to translation("Sync destination", "同期先"),
        "未连接仓库" to translation("No repository connected", "リポジトリ未設定"),
        "默认分支" to translation("Default branch", "デフォルトブランチ"),
        "配置" to translation("Set up", "設定"),
        "正在同步…" to translation("Syncing…", "同期中…"),
        "立即同步" to translation("Sync now", "今すぐ同期"),
        "手动检查并上传本机新内容，同时下载其他设备的记录。" to translation("Upload changes from this device and download records from your other devices.", "この端末の新しい記録をアップロードし、他の端末の記録も取り込みます。"),
        "Markdown 文件可阅读和备份，但由 App 管理；请勿在 GitHub 手工修改，否则同步将安全停止且不会覆盖本机记录。" to translation("Markdown files are readable backups managed by FuFan. Do not edit them on GitHub; sync will stop safely without overwriting local records.", "Markdown ファイルは閲覧・バックアップ用ですが、浮番が管理します。GitHub で編集すると同期は安全に停止し、端末内の記録は上書きされません。"),
        "同步详情" to translation("Sync details", "同期の詳細"),
        "异常" to translation("Issues", "問題"),
        "收起" to translation("Collapse", "閉じる"),
        "展开" to translation("Expand", "開く"),
        "收起同步详情" to translation("Collapse sync details", "同期の詳細を閉じる"),
        "展开同步详情" to translation("Expand sync details", "同期の詳細を開く"),
        "还没有同步文件" to translation("No files yet", "まだファイルがありません"),
        "连接后，文件状态会显示在这里" to translation("Connect a repository to see your files", "同期先を設定すると、ここにファイルが表示されます"),
        "新的专注记录和速记会自动加入同步列表。另一台设备打开 App 并完成同步后，也能在首页和速记页看到它们。" to translation("New sessions and saved notes are added automatically. Open FuFan and sync on another device to see them on Home and Notes.", "新しい集中の記録と保存済みメモは自動で同期対象に加わります。他の端末で浮番を開いて同期すると、ホームとメモ画面にも表示されます。"),
        "显示更多文件" to translation("Show more files", "さらに表示"),
        "只同步已保存内容；其他设备的计时不会在本机自动开始。记录删除会同步到其他设备。" to translation("Only saved content is synced. Timers stay on their original device, and record deletions sync across devices.", "保存済みの内容だけを同期します。他の端末のタイマーはこの端末で開始されず、記録の削除は端末間で同期されます。"),
        "同步失败" to translation("Sync failed", "同期できませんでした"),
        "内容冲突" to translation("Conflict", "内容の競合"),
        "待同步" to translation("Pending", "未同期"),
        "同步完成后再修改配置" to translation("Wait for syncing to finish before changing settings.", "同期が終わってから設定を変更してください。"),
        "在多台设备填写相同的仓库、分支和目录，即可同步专注记录、已保存的速记和删除操作。不会接管其他设备的计时。" to translation("Use the same repository, branch, and folder on each device to sync focus sessions, saved notes, and deletions. Timers stay on their original device.", "各端末で同じリポジトリ・ブランチ・フォルダを設定すると、集中の記録・保存済みメモ・削除操作を同期できます。タイマーは元の端末で動作します。"),
        "建议使用私有仓库。公开仓库中的专注标题、日期、时长和速记可能被任何人看到；清除配置不会删除已经上传的文件。" to translation("Use a private repository to keep your records private. In a public repository, anyone may see session titles, dates, durations, and notes. Clearing settings does not remove uploaded files.", "プライベートリポジトリの使用をおすすめします。公開リポジトリでは、集中タイトル・日時・時間・メモを誰でも閲覧できます。設定を削除してもアップロード済みのファイルは残ります。"),
        "同步目录" to translation("Sync folder", "同期フォルダ"),
        "保存配置后，完成专注或保存速记时会自动同步，App 回到前台时会再次检查。开始、暂停和继续不会单独触发同步。" to translation("After saving these settings, FuFan syncs when a session ends or a note is saved, and checks again when returning to the foreground. Starting, pausing, and resuming do not trigger sync on their own.", "設定を保存すると、集中の終了またはメモの保存時に自動同期し、アプリが前面に戻ったときにも再確認します。開始・一時停止・再開だけでは同期しません。"),
        "同步配置" to translation("Sync settings", "同期設定"),
        "配置已保存，正在同步" to translation("Settings saved. Syncing now.", "設定を保存しました。同期しています。"),
        "完成专注、保存速记和删除后自动同步；计时过程不会单独触发同步。" to translation("Syncs after sessions end, notes are saved, or records are deleted. Timer activity does not trigger sync on its own.", "集中の終了、メモの保存、記録の削除後に自動同期します。計時中の状態だけでは同期しません。"),
        "其他设备进行中" to translation("Active on another device", "他の端末で集中中"),
        "其他设备已暂停" to translation("Paused on another device", "他の端末で一時停止中"),
        "正在检查同步配置" to translation("Checking sync settings…", "同期設定を確認中…"),
        "配置 GitHub 后即可同步" to translation("Connect GitHub to start syncing.", "GitHub を設定すると同期できます。"),
        "正在检查远端文件" to translation("Checking GitHub for changes…", "GitHub の更新を確認中…"),
        "同步未完成，请重试" to translation("Sync did not finish. Please try again.", "同期が完了しませんでした。もう一度お試しください。"),
        "同步未完成，本机内容已保留，请重试" to translation("Sync did not finish. Your local records are safe. Please try again.", "同期が完了しませんでした。端末内の記録は保持されています。もう一度お試しください。"),
        "无法读取加密配置，请重新配置" to translation("Saved settings could not be read. Please set up sync again.", "暗号化された設定を読み込めません。同期を設定し直してください。"),
        "同步文件可能已被手工修改，或格式、大小不符合要求；已停止同步，本机记录未被覆盖。" to translation("A sync file may have been edited manually or has an unsupported format or size. Sync stopped without overwriting local records.", "同期ファイルが手動編集されたか、形式・サイズが要件を満たしていません。端末内の記録を上書きせず同期を停止しました。"),
        "同一记录存在不同版本，已保留原记录并停止同步；不会覆盖任何一方的内容。" to translation("Conflicting versions of a record were found. Sync stopped without overwriting either version.", "同じ記録に異なる内容が見つかりました。どちらも上書きせず、同期を中止しました。"),
        "同步已取消；可稍后重试，已上传内容不会重复创建。" to translation("Sync cancelled. Try again anytime; already uploaded records will not be duplicated.", "同期をキャンセルしました。再実行してもアップロード済みの記録は重複しません。"),
        "GitHub 请求地址无效。" to translation("The GitHub request URL is invalid.", "GitHub へのリクエスト先が正しくありません。"),
        "仅允许连接 GitHub 官方 HTTPS 接口。" to translation("Only the official GitHub HTTPS API is supported.", "GitHub 公式の HTTPS API にのみ接続できます。"),
        "无法建立网络连接，请稍后重试。" to translation("Could not connect. Please try again later.", "接続できませんでした。時間をおいてお試しください。"),
        "无法建立网络连接，请检查网络权限。" to translation("Could not connect. Check the app's network permissions.", "接続できません。アプリの通信権限を確認してください。"),
        "GitHub 返回的数据过大，已停止同步。" to translation("GitHub returned more data than can be safely processed. Sync stopped.", "GitHub からのデータが大きすぎるため、同期を中止しました。"),
        "网络连接失败或超时；可重试，已上传内容不会重复创建。" to translation("The connection failed or timed out. Try again; uploaded records will not be duplicated.", "接続に失敗したか、タイムアウトしました。再実行してもアップロード済みの記録は重複しません。"),
        "同步目录被其他文件占用，已停止同步。" to translation("A file already occupies the sync folder path. Choose a different folder.", "同期フォルダと同じ場所にファイルがあります。別のフォルダを指定してください。"),
        "仓库尚无提交或分支暂时无法读取，请先在 GitHub 添加 README 后重试。" to translation("The repository is empty or its branch is unavailable. Add a README on GitHub, then try again.", "リポジトリが空か、ブランチを読み込めません。GitHub で README を追加してからお試しください。"),
        "GitHub 未返回完整文件列表，已停止同步；请使用独立的速记目录。" to translation("GitHub did not return a complete file list. Use a dedicated notes folder, then try again.", "GitHub から全ファイルの一覧を取得できませんでした。メモ専用のフォルダを指定してください。"),
        "目标文件已有不同内容，已停止同步；不会覆盖仓库中的文件。" to translation("The destination file has different content. Sync stopped without overwriting it.", "同期先のファイルに異なる内容があるため、上書きせず同期を中止しました。"),
        "GitHub 返回的数据格式异常，已停止同步。" to translation("GitHub returned an unexpected data format. Sync stopped.", "GitHub から想定外の形式のデータが返されたため、同期を中止しました。"),
        "GitHub Token 无效或已过期，请重新设置。" to translation("Your GitHub token is invalid or has expired. Update it in sync settings.", "GitHub トークンが無効か期限切れです。同期設定で更新してください。"),
        "GitHub 拒绝访问；请检查仓库 Contents 读写权限、组织授权或访问频率限制。" to translation("GitHub denied access. Check Contents read/write permissions, organization approval, and rate limits.", "GitHub へのアクセスが拒否されました。Contents の読み書き権限、組織の承認、API の利用制限を確認してください。"),
        "仓库或分支不存在，或 Token 没有访问权限，请检查配置。" to translation("The repository or branch was not found, or your token does not have access. Check sync settings.", "リポジトリやブランチが存在しないか、トークンにアクセス権がありません。同期設定を確認してください。"),
        "GitHub 拒绝创建文件，可能存在同名文件、分支冲突或保护规则；已停止，未覆盖文件。" to translation("GitHub rejected the file update. Check for conflicts or branch protection rules. No existing file was overwritten by this request.", "GitHub がファイルの更新を拒否しました。競合やブランチ保護ルールを確認してください。このリクエストによる上書きは行われていません。"),
        "GitHub 返回重定向；为保护 Token 已停止，请核对仓库地址。" to translation("GitHub redirected the request. Sync stopped to protect your token; check the repository URL.", "GitHub からリダイレクトが返されました。トークン保護のため通信を中止しました。リポジトリの URL を確認してください。"),
        "GitHub 暂时不可用，请稍后重试。" to translation("GitHub is temporarily unavailable. Please try again later.", "GitHub を一時的に利用できません。時間をおいてお試しください。"),
        "GitHub 返回了无法处理的响应，已停止同步。" to translation("GitHub returned an unsupported response. Sync stopped.", "GitHub から処理できない応答が返されたため、同期を中止しました。"),
        "请输入 GitHub 仓库地址或 owner/repo。" to translation("Enter a GitHub repository URL or owner/repo.", "GitHub リポジトリの URL または owner/repo を入力してください。"),
        "GitHub 仓库地址格式不正确。" to translation("Enter a valid GitHub repository URL.", "正しい GitHub リポジトリの URL を入力してください。"),
        "仅支持 github.com 仓库，不支持其他服务器或附加参数。" to translation("Use a github.com repository URL without extra parameters.", "追加パラメータのない github.com のリポジトリ URL を指定してください。"),
        "仓库格式应为 owner/repo。" to translation("Use the format owner/repo.", "owner/repo の形式で入力してください。"),
        "目录和分支名称不能包含换行或控制字符。" to translation("Folder and branch names cannot contain line breaks or control characters.", "フォルダ名やブランチ名に改行や制御文字は使用できません。"),
        "目录格式不正确：请使用相对目录，不能包含空段、点目录、反斜杠或 .github。" to translation("Use a relative folder path with no empty segments, dot folders, backslashes, or .github directory.", "相対フォルダを指定してください。空の階層、ドットフォルダ、バックスラッシュ、.github は使用できません。"),
        "GitHub 仓库名称不合法，请检查 owner/repo。" to translation("The repository name is invalid. Check owner/repo.", "リポジトリ名が正しくありません。owner/repo を確認してください。"),
        "分支名称不合法，请检查后重试；留空可使用默认分支。" to translation("The branch name is invalid. Leave it blank to use the default branch.", "ブランチ名が正しくありません。空欄にするとデフォルトブランチを使用します。"),
        "配置需要调整" to translation("Check your settings", "設定を確認してください"),
        "请检查仓库、分支和目录" to translation("Check the repository, branch, and folder.", "リポジトリ、ブランチ、フォルダを確認してください。"),
        "原有加密配置无法读取，请重新填写，或清除本机配置；不会自动发送任何内容。" to translation("Your saved settings could not be read. Enter them again or clear this device's settings. Nothing will be sent automatically.", "保存済みの設定を読み込めません。入力し直すか、この端末の設定を削除してください。自動で送信されることはありません。"),
        "保存失败" to translation("Could not save", "保存できませんでした"),
        "无法安全保存配置；未写入明文，也未发起上传。请稍后重试。" to translation("Settings could not be stored securely. Nothing was saved as plain text or uploaded. Please try again.", "設定を安全に保存できませんでした。平文での保存やアップロードは行っていません。もう一度お試しください。"),
        "清除本机配置？" to translation("Clear settings on this device?", "この端末の設定を削除しますか？"),
        "将移除本机保存的仓库配置和加密令牌，不会删除 GitHub 文件或本地速记。令牌如需彻底失效，请到 GitHub 撤销。" to translation("This removes this device's repository settings and encrypted token, not GitHub files or local notes. Revoke the token on GitHub if you want to disable it entirely.", "この端末のリポジトリ設定と暗号化トークンを削除します。GitHub のファイルや端末内のメモは削除しません。トークン自体を無効にするには GitHub で失効させてください。"),
        "保留" to translation("Keep", "残す"),
        "清除" to translation("Clear", "削除"),
        "本机配置已清除" to translation("Settings cleared on this device.", "この端末の設定を削除しました。"),
        "清除失败" to translation("Could not clear settings", "設定を削除できませんでした"),
        "无法完成本机配置清除，请稍后重试。" to translation("Settings could not be cleared. Please try again.", "設定を削除できませんでした。もう一度お試しください。"),
        "浮番" to translation("FuFan", "浮番"),
        "专注" to translation("Focus", "集中"),
        "速记" to translation("Notes", "メモ"),
        "文案" to translation("Drafts", "下書き"),
        "专注统计" to translation("Focus stats", "集中レポート"),
        "设置" to translation("Settings", "設定"),
        "专注有迹，灵感随记" to translation("Stay focused. Capture every spark.", "集中の記録と、ひらめきのメモ"),
        "打开侧边栏" to translation("Open navigation drawer", "サイドバーを開く"),
        "关闭侧边栏" to translation("Close navigation drawer", "サイドバーを閉じる"),
        "浮窗样式" to translation("Timer style", "表示スタイル"),
        "每一天，留下一点专注的痕迹。" to translation("A little focused time, every day.", "毎日、少しずつ集中を積み重ねよう。"),
        "Git 上传速记" to translation("Upload notes to GitHub", "GitHub にメモをアップロード"),
        "检查更新" to translation("Check for updates", "更新を確認"),
        "把投入的时间，看得见。" to translation("See where your focused time goes.", "集中した時間を、見える形に。"),
        "让专注，按你的习惯来。" to translation("Make focus work your way.", "自分に合った集中スタイルを。"),
        "界面语言" to translation("App language", "表示言語"),
        "切换后立即应用到整个 App，包括浮窗。" to translation("Changes take effect instantly throughout the app, including floating timers.", "フローティングタイマーを含め、アプリ全体にすぐ反映されます。"),
        "浮窗样式与外观" to translation("Floating timer appearance", "フローティングタイマーのデザイン"),
        "胶囊、呼吸圆、沙漏、小猫与闹钟；分别设置大小、颜色和透明度。" to translation("Adjust the size, colors, and opacity for each floating timer style.", "スタイルごとにサイズ、色、透明度を調整できます。"),
        "Git 速记上传设置" to translation("GitHub note upload", "GitHub メモアップロード"),
        "只在你确认后手动上传。记录默认保存在本机，建议使用私有仓库。" to translation("Uploads only when you confirm. Notes stay on this device by default; a private repository is recommended.", "確認後にのみ手動でアップロードします。記録は端末に保存され、プライベートリポジトリを推奨します。"),
        "短暂休息" to translation("Short break", "ひと休み"),
        "本次专注" to translation("Current focus", "今回の集中"),
        "准备开始" to translation("Ready to start", "準備完了"),
        "进行中" to translation("In progress", "集中中"),
        "已暂停" to translation("Paused", "一時停止中"),
        "现在，想专注做什么？" to translation("What would you like to focus on?", "今、何に集中しますか？"),
        "本次专注标题" to translation("Focus title", "集中タイトル"),
        "可横向滑动的专注标题" to translation("Scrollable focus titles", "横スクロール可能な集中タイトル"),
        "倒计时" to translation("Countdown", "カウントダウン"),
        "给自己一段不被打扰的时间" to translation("Give yourself uninterrupted time", "誰にも邪魔されない、自分だけの時間を"),
        "可横向滑动的专注时长" to translation("Scrollable focus durations", "横スクロール可能な集中時間"),
        "自定" to translation("Custom", "カスタム"),
        "开始专注  ↗" to translation("Start focus  ↗", "集中を開始  ↗"),
        "继续专注" to translation("Resume focus", "集中を再開"),
        "结束本次专注" to translation("End this session", "集中を終了"),
        "还没有专注记录。开始一次专注，随时记录想法。" to translation("No focus sessions yet. Start one and jot down ideas along the way.", "まだ集中記録がありません。集中を始めて、思いついたことを気軽にメモしましょう。"),
        "最近专注" to translation("Recent focus", "最近の集中"),
        "让一闪而过，有迹可循。" to translation("Give every passing thought a place.", "ひらめきを、記録に残す。"),
        "专注时写下的每一句，都在这里。" to translation("Everything you write while focusing stays here.", "集中中に書いたことは、すべてここに。"),
        "＋  写一条速记" to translation("＋  Write a note", "＋  メモを書く"),
        "＋ 补记" to translation("＋ Add note", "＋ 追記"),
        "这次还没有速记，随时可以补上。" to translation("No notes yet. You can add one anytime.", "まだメモがありません。いつでも追記できます。"),
        "把专注，写成可以分享的事。" to translation("Turn your focus into a story worth sharing.", "集中の記録を、シェアできる形に。"),
        "根据事项与速记自动整理，随时编辑、复制。" to translation("Built from your focus sessions and notes. Edit or copy anytime.", "集中内容とメモから自動作成。いつでも編集・コピーできます。"),
        "本地生成 · 记录保存在这台设备" to translation("Created locally · Stored on this device", "この端末で作成・保存"),
        "复制文案" to translation("Copy", "コピー"),
        "编辑" to translation("Edit", "編集"),
        "分享" to translation("Share", "共有"),
        "重新整理草稿" to translation("Regenerate draft", "下書きを再生成"),
        "生成当前草稿" to translation("Generate draft", "下書きを生成"),
        "去专注" to translation("Start focusing", "集中を始める"),
        "已暂停，准备好再继续" to translation("Paused. Resume when you're ready.", "一時停止中。準備ができたら再開しましょう。"),
        "放松眼睛，慢慢呼吸" to translation("Relax your eyes and breathe slowly", "目を休めて、ゆっくり呼吸"),
        "本次专注已到时间" to translation("Time's up — nice work!", "お疲れさまでした。集中時間が終了しました。"),
        "正在专注 · 点击浮窗随时记" to translation("Focusing · Tap the floating timer to jot down a thought", "集中中・フローティングタイマーをタップしてメモ"),
        "背景颜色" to translation("Background color", "背景色"),
        "背景透明度" to translation("Background transparency", "背景の透明度"),
        "仅背景变透明，文字保持清晰" to translation("Only the background opacity changes; text stays clear", "背景だけが透明になり、文字はくっきり表示されます"),
        "实时预览" to translation("Live preview", "ライブプレビュー"),
        "实时预览（缩小显示）" to translation("Live preview (scaled down)", "ライブプレビュー（縮小表示）"),
        "胶囊" to translation("Capsule", "カプセル"),
        "呼吸圆" to translation("Breathing circle", "呼吸サークル"),
        "沙漏" to translation("Hourglass", "砂時計"),
        "小猫 · 招手" to translation("Waving cat", "手を振る猫"),
        "闹钟" to translation("Alarm clock", "目覚まし時計"),
        "小青虫 · 爬行" to translation("Crawling caterpillar", "いもむし・おさんぽ"),
        "上方文案字号" to translation("Title text size", "タイトルの文字サイズ"),
        "倒计时字号" to translation("Timer text size", "タイマーの文字サイズ"),
        "标题颜色" to translation("Title color", "タイトル色"),
        "时间颜色" to translation("Time color", "時間の色"),
        "沙漏大小" to translation("Hourglass size", "砂時計のサイズ"),
        "小猫大小" to translation("Cat size", "猫のサイズ"),
        "闹钟大小" to translation("Alarm clock size", "目覚まし時計のサイズ"),
        "小青虫大小" to translation("Caterpillar size", "アオムシのサイズ"),
        "爬行速度" to translation("Crawl speed", "移動速度"),
        "轻柔呼吸效果" to translation("Gentle breathing effect", "ゆったり呼吸アニメ"),
        "贴边时只露半圆" to translation("Tuck halfway off screen", "画面の端に半分だけ表示"),
        "流沙动画" to translation("Flowing sand animation", "砂が流れるアニメ"),
        "招手动画" to translation("Waving animation", "手を振るアニメ"),
        "爬行动画" to translation("Crawling animation", "おさんぽアニメ"),
        "关闭后停在当前位置；再次开启继续爬行" to translation("When off, it stays in place; turn it on to continue crawling", "オフで現在位置に停止し、再度オンで再開します"),
        "自动" to translation("Auto", "自動"),
        "保存" to translation("Save", "保存"),
        "取消" to translation("Cancel", "キャンセル"),
        "删除" to translation("Delete", "削除"),
        "删除这条记录？" to translation("Delete this record?", "この記録を削除しますか？"),
        "将立即从本机删除这条记录及其中的全部速记；同步成功后，GitHub 和其他设备上的同一条记录也会被删除。此操作无法撤销。" to translation("This record and all of its notes will be deleted from this device now, then from GitHub and other devices after syncing. This cannot be undone.", "この記録とすべてのメモを今すぐこの端末から削除し、同期後に GitHub と他の端末からも削除します。元に戻せません。"),
        "当前专注会同时结束，并立即从本机删除这条记录及其中的全部速记；同步成功后，GitHub 和其他设备上的同一条记录也会被删除。此操作无法撤销。" to translation("The current focus session will end. This record and all of its notes will be deleted from this device now, then from GitHub and other devices after syncing. This cannot be undone.", "現在の集中も終了します。この記録とすべてのメモを今すぐこの端末から削除し、同期後に GitHub と他の端末からも削除します。元に戻せません。"),
        "这条记录可能仍在其他设备计时。将立即从本机删除这条记录及其中的全部速记；同步成功后，GitHub 和其他设备上的同一条记录也会被删除。此操作无法撤销。" to translation("This record may still be timing on another device. It and all of its notes will be deleted from this device now, then from GitHub and other devices after syncing. This cannot be undone.", "この記録は他の端末で計時中の可能性があります。この記録とすべてのメモを今すぐこの端末から削除し、同期後に GitHub と他の端末からも削除します。元に戻せません。"),
        "已从本机删除，将自动同步到其他设备" to translation("Deleted from this device. The deletion will sync to your other devices.", "この端末から削除しました。削除は他の端末にも自動同期されます。"),
        "确定" to translation("OK", "確定"),
        "关闭" to translation("Close", "閉じる"),
        "稍后" to translation("Later", "後で"),
        "知道了" to translation("Got it", "わかりました"),
        "暂停" to translation("Pause", "一時停止"),
        "继续" to translation("Resume", "再開"),
        "结束" to translation("End", "終了"),
        "重复" to translation("Repeat", "もう一度"),
        "保存速记" to translation("Save note", "メモを保存"),
        "取消记录" to translation("Cancel note", "メモをキャンセル"),
        "记下一闪而过的想法" to translation("Jot down a passing thought", "ひらめきをメモ"),
        "打开应用" to translation("Open FuFan", "浮番を開く"),
        "收起并保留草稿" to translation("Close and keep draft", "下書きを残して閉じる"),
        "无法打开应用，请重试" to translation("Couldn’t open FuFan. Please try again.", "浮番を開けませんでした。もう一度お試しください。"),
        "保存失败，编辑内容已保留" to translation("Couldn’t save. Your draft is still here.", "保存できませんでした。入力した内容は残っています。"),
        "刚刚做了什么？有什么灵感？" to translation("What were you working on? Any new ideas?", "今していたことや、思いついたことは？"),
        "专注中" to translation("Focusing", "集中中"),
        "休息中" to translation("On break", "休憩中"),
        "专注完成" to translation("Focus complete", "集中完了"),
        "休息结束" to translation("Break complete", "休憩終了"),
        "本次已结束" to translation("Session ended", "セッション終了"),
        "本次专注已结束" to translation("Focus session ended", "集中セッション終了"),
        "剩余" to translation("Remaining", "残り"),
        "已专注" to translation("Focused", "集中時間"),
        "已休息" to translation("Break time", "休憩時間"),
        "悬浮番茄钟" to translation("Floating focus timer", "フロート集中タイマー"),
        "专注倒计时、暂停和结束控制" to translation("Focus countdown, pause, and end controls", "集中カウントダウン、一時停止、終了操作"),
        "正在准备专注…" to translation("Preparing focus…", "集中の準備中…"),
        "已选择" to translation("Selected", "選択済み"),
        "今天" to translation("Today", "今日"),
        "未来日期，不计入统计" to translation("Future date, excluded from statistics", "将来の日付は統計対象外です"),
        "读一本书" to translation("Read a book", "本を読む"),
        "先写下这次要专注的事情" to translation("Enter what you want to focus on", "集中したいことを入力してください"),
        "你的第一篇专注小记" to translation("Your first focus recap", "はじめての集中メモ"),
        "完成一次专注，或者记下一个想法，就会自动整理成发帖草稿。" to translation("Complete a focus session or capture an idea to generate a shareable draft.", "集中を完了するかアイデアを記録すると、共有用の下書きが自動生成されます。"),
        "写下一条速记，或结束本次专注后，自动生成草稿。" to translation("Write a note or finish this focus session to generate a draft.", "メモを書くか集中を終えると、下書きが自動生成されます。"),
        "文案已复制" to translation("Draft copied", "下書きをコピーしました"),
        "浮番发帖文案" to translation("FuFan post draft", "浮番の投稿文"),
        "分享专注小记" to translation("Share focus recap", "集中メモを共有"),
        "重新整理草稿？" to translation("Regenerate this draft?", "下書きを再生成しますか？"),
        "将根据最新速记生成文案，替换这份草稿的编辑内容。" to translation("A fresh draft will be created from your latest notes and replace your current edits.", "最新のメモから下書きを作り直し、現在の編集内容を置き換えます。"),
        "保留当前" to translation("Keep current", "現在の内容を保持"),
        "重新整理" to translation("Regenerate", "再生成"),
        "记下进展、灵感，或刚刚解决的问题…" to translation("Capture progress, an idea, or something you just solved…", "進捗、ひらめき、解決したことをメモ…"),
        "写点什么再保存" to translation("Write something before saving", "内容を入力してから保存してください"),
        "写下你想分享的内容" to translation("Write what you'd like to share", "共有したい内容を書いてください"),
        "编辑发帖文案" to translation("Edit post draft", "投稿文を編集"),
        "文案不能为空" to translation("Add some text before saving.", "投稿文を入力してください"),
        "1～180 分钟" to translation("1–180 minutes", "1～180分"),
        "自定义专注时长" to translation("Set focus duration", "集中時間を設定"),
        "请输入 1～180 之间的分钟数" to translation("Enter a duration from 1 to 180 minutes", "1～180分の範囲で入力してください"),
        "开启悬浮时钟" to translation("Enable floating timer", "フローティングタイマーを有効にする"),
        "请允许浮番「显示在其他应用上层」。开启后，倒计时和速记入口就能跟着你，不用来回切换应用。" to translation("Allow FuFan to appear over other apps so the timer and quick-note shortcut stay within reach.", "浮番に「他のアプリの上に重ねて表示」を許可してください。アプリを切り替えずにタイマーとメモを使えます。"),
        "去开启" to translation("Open settings", "設定を開く"),
        "显示当前事项和剩余时间。点按直接记录想法，拖动自动贴边。各样式分别保存外观。" to translation("Shows the current task and remaining time. Tap to take a note; drag to snap to an edge. Each style keeps its own appearance.", "現在のタスクと残り時間を表示。タップでメモ、ドラッグで画面端に吸着。外観はスタイルごとに保存されます。"),
        "显示已专注时长和当前事项，暂停时间不计入。点按直接记录想法，拖动自动贴边。各样式分别保存外观。" to translation("Shows elapsed focus time and the current task; paused time is excluded. Tap to take a note and drag to snap to an edge.", "経過した集中時間とタスクを表示し、一時停止時間は含みません。タップでメモ、ドラッグで画面端に吸着します。"),
        "沙漏图形高度可调为 24–96 dp，文字大小独立。沙量随倒计时流逝，完整贴边不半藏，点按直接记录想法。各样式分别保存外观。" to translation("Adjust the hourglass height from 24–96 dp independently from text. Sand follows the countdown; tap to take a note.", "砂時計の高さを 24～96 dp で調整でき、文字サイズは個別に設定できます。砂はカウントダウンに合わせて流れます。"),
        "小猫轻轻招手，默认无背景，保留白色毛色。显示当前事项和剩余时间，点按直接记录想法。各样式分别保存外观。" to translation("The cat waves gently with no background by default. It shows the task and remaining time; tap to take a note.", "猫がやさしく手を振ります。初期状態で背景はなく、タスクと残り時間を表示します。"),
        "静态双铃闹钟，倒计时居中。小表盘会自动缩小时间文字，标题字号可独立调整。点按直接记录想法，拖动自动贴边；不新增响铃。各样式分别保存外观。" to translation("A twin-bell clock with a centered countdown. Title and timer sizes are independent; tap to take a note. No alarm sound is added.", "双鈴の目覚まし時計にカウントダウンを中央表示。タイトルと時間の文字サイズは個別に調整でき、アラーム音は追加しません。"),
        "小青虫从左向右爬行，到边缘淡出后重新出发，默认无背景，保留绿色原貌。大小可调为 48–144 dp，文字大小独立。点按直接记录想法，可拖动调整位置。关闭爬行动画后停在当前位置。各样式分别保存外观。" to translation("The caterpillar crawls left to right and restarts after fading at the edge. Size, text, speed, and motion can be adjusted independently.", "アオムシは左から右へ進み、端でフェードアウトして再出発します。サイズ、文字、速度、動作を個別に調整できます。"),
        "默认无背景；透明度只影响背景，白色毛色和文字保留" to translation("No background by default; transparency affects only the background, not the white fur or text", "初期状態で背景なし。透明度は背景のみに影響し、白い毛と文字は保持されます"),
        "默认无背景；透明度只影响背景，小青虫和文字保留" to translation("No background by default; transparency affects only the background, not the caterpillar or text", "初期状態で背景なし。透明度は背景のみに影響し、アオムシと文字は保持されます"),
        "拖动实时预览；取消会还原原来的颜色。" to translation("Drag for a live preview; Cancel restores the original color.", "ドラッグでリアルタイムプレビュー。キャンセルで元の色に戻ります。"),
        "十六进制颜色（#RRGGBB）" to translation("Hex color (#RRGGBB)", "16進カラー（#RRGGBB）"),
        "请输入 6 位十六进制颜色，例如 #294B3D" to translation("Enter a 6-digit hex color, such as #294B3D", "#294B3D のような6桁の16進カラーを入力してください"),
        "自定义背景颜色" to translation("Custom background color", "カスタム背景色"),
        "恢复自动对比颜色" to translation("Restore automatic contrast color", "自動コントラスト色に戻す"),
        "使用" to translation("Use", "使用"),
        "森绿" to translation("Forest green", "深緑"),
        "墨黑" to translation("Ink black", "墨色"),
        "奶白" to translation("Warm white", "アイボリー"),
        "暖黄" to translation("Warm yellow", "ウォームイエロー"),
        "雾蓝" to translation("Misty blue", "くすみブルー"),
        "藕紫" to translation("Muted purple", "くすみパープル"),
        "标题" to translation("Title", "タイトル"),
        "时间" to translation("Time", "時間"),
        "已专注时间" to translation("Elapsed focus time", "経過集中時間"),
        "专注文案" to translation("Focus title", "集中タイトル"),
        "上方文案" to translation("Title", "上部テキスト"),
        "红" to translation("Red", "赤"),
        "绿" to translation("Green", "緑"),
        "蓝" to translation("Blue", "青"),
        "GitHub 上传速记" to translation("Upload notes to GitHub", "GitHub へメモをアップロード"),
        "GitHub 速记上传" to translation("GitHub note upload", "GitHub メモアップロード"),
        "手动上传到 GitHub，不会自动同步。建议使用私有仓库；公开仓库中的速记可能被任何人看到。" to translation("Uploads to GitHub only when you start it. A private repository is recommended; notes in a public repository may be visible to anyone.", "GitHub へのアップロードは手動でのみ実行されます。公開リポジトリのメモは誰でも閲覧できるため、プライベートリポジトリを推奨します。"),
        "请在 GitHub 创建仅限目标仓库的细粒度令牌，仓库权限只需 Contents：读写。令牌仅在手机输入，配置由 Android Keystore 加密保存在本机。" to translation("Create a fine-grained GitHub token limited to the target repository with Contents read/write access. The token is entered only on this phone and encrypted with Android Keystore.", "対象リポジトリの Contents 読み書きのみを許可した GitHub の fine-grained token を作成してください。トークンはこの端末でのみ入力され、Android Keystore で暗号化保存されます。"),
        "GitHub 仓库" to translation("GitHub repository", "GitHub リポジトリ"),
        "owner/repo，或 GitHub HTTPS / SSH 地址" to translation("owner/repo, or a GitHub HTTPS / SSH URL", "owner/repo または GitHub HTTPS / SSH URL"),
        "分支（留空使用仓库默认分支）" to translation("Branch (leave blank for repository default)", "ブランチ（空欄でデフォルトを使用）"),
        "例如 main" to translation("For example, main", "例: main"),
        "上传目录" to translation("Upload directory", "アップロード先ディレクトリ"),
        "访问令牌" to translation("Access token", "アクセストークン"),
        "只在此手机输入令牌" to translation("Enter the token only on this phone", "トークンはこの端末でのみ入力"),
        "已加密保存；留空继续使用" to translation("Encrypted and saved; leave blank to keep using it", "暗号化して保存済み。空欄で継続使用"),
        "只上传已保存的速记、速记时间和对应专注标题，不上传发帖文案、未保存输入或无速记会话。每批最多 50 条，每条独立 Markdown 文件；相同内容跳过，内容冲突不覆盖。" to translation("Uploads only saved note text, time, and focus title. Drafts and unsaved input are excluded. Each batch contains up to 50 separate Markdown files; identical files are skipped and conflicts are never overwritten.", "保存済みのメモ本文、時刻、集中タイトルのみをアップロードします。未保存の入力や投稿文は対象外です。1回の上限は50件で、競合ファイルは上書きしません。"),
        "清除本机 GitHub 配置" to translation("Clear GitHub settings on this device", "この端末の GitHub 設定を削除"),
        "请在手机输入 GitHub 访问令牌" to translation("Enter a GitHub access token on this phone", "この端末で GitHub アクセストークンを入力してください"),
        "令牌格式不正确，请重新粘贴" to translation("The token format is invalid. Paste it again.", "トークン形式が正しくありません。貼り付け直してください。"),
        "配置已加密保存，未上传任何速记" to translation("Settings encrypted and saved. No notes were uploaded.", "設定を暗号化して保存しました。メモはアップロードしていません。"),
        "还没有速记" to translation("No notes yet", "まだメモがありません"),
        "条速记" to translation(" notes", "件のメモ"),
        "速记已保存" to translation("Note saved", "メモを保存しました"),
        "累计专注" to translation("Total focus", "累計集中"),
        "完成番茄" to translation("Completed", "完了セッション"),
        "捕捉灵感" to translation("Captured ideas", "記録したアイデア"),
        "分钟" to translation("min", "分"),
        "个" to translation("sessions", "回"),
        "条" to translation("notes", "件"),
        "先在专注过程中保存一条速记，再来上传。本次没有联网。" to translation("Save a note during a focus session before uploading. No network request was made.", "集中中にメモを保存してからアップロードしてください。通信は行われていません。"),
        "检查目标仓库" to translation("Check target repository", "対象リポジトリを確認"),
        "确认上传" to translation("Confirm upload", "アップロードを確定"),
        "停止" to translation("Stop", "停止"),
        "正在停止，请稍候……" to translation("Stopping, please wait…", "停止しています。しばらくお待ちください…"),
        "仓库：" to translation("Repository: ", "リポジトリ："),
        "分支：" to translation("Branch: ", "ブランチ："),
        "目录：" to translation("Directory: ", "ディレクトリ："),
        "可见性：" to translation("Visibility: ", "公開範囲："),
        "新上传" to translation("Uploaded", "新規アップロード"),
        "跳过" to translation("Skipped", "スキップ"),
        "冲突" to translation("Conflicts", "競合"),
        "失败" to translation("Failed", "失敗"),
        "私有仓库（有仓库访问权限的人可见）" to translation("Private repository (visible to people with access)", "プライベートリポジトリ（アクセス権のある人のみ閲覧可）"),
        "公开仓库（任何人可能看到内容）" to translation("Public repository (anyone may see the content)", "公開リポジトリ（誰でも内容を閲覧できます）"),
        "停止后已上传的文件仍会保留；正在发送的一条可能已被 GitHub 保存，再次上传会先检查是否相同。" to translation("Files already uploaded remain after stopping. An in-flight note may already be on GitHub; uploading again checks for identical content first.", "停止後もアップロード済みのファイルは残ります。送信中のメモは GitHub に保存済みの場合があり、再実行時に同一内容を確認します。"),
        "正在检查更新…" to translation("Checking for updates…", "更新を確認中…"),
        "安装包已校验，可以继续安装。" to translation("The installer has been verified and is ready.", "インストーラーの検証が完了し、インストールできます。"),
        "准备下载…" to translation("Preparing download…", "ダウンロード準備中…"),
        "等待系统开始下载…" to translation("Waiting for the system to start downloading…", "システムのダウンロード開始を待っています…"),
        "允许安装浮番更新" to translation("Allow FuFan updates to be installed", "浮番の更新インストールを許可"),
        "需要在系统设置中允许浮番安装应用，才能打开本次更新的安装包。允许后返回这里继续；你也可以稍后安装。" to translation("Allow FuFan to install apps in system settings, then return here to continue. You can also install later.", "システム設定で浮番のアプリインストールを許可し、ここに戻って続行してください。後でインストールすることもできます。"),
        "跳过此版本" to translation("Skip this version", "このバージョンをスキップ"),
        "尚未允许安装；安装包已保留，可在“检查更新”中继续。" to translation("Installation is not allowed yet. The installer was kept; continue from Check for updates.", "インストールはまだ許可されていません。インストーラーは保存されています。「更新を確認」から続行できます。"),
        "新增闹钟与小青虫浮窗，支持沙漏大小调整；优化首页记录和速记交互，新增侧栏导航、专注时间块及手动上传速记到 GitHub。" to translation("New alarm-clock and crawling-caterpillar timers, adjustable hourglass sizing, smoother home and quick-note interactions, sidebar navigation, a focus activity grid, and manual GitHub note uploads.", "目覚まし時計といもむしのフローティングタイマー、砂時計のサイズ調整に対応。ホームとメモ操作を改善し、サイドバー、集中時間グリッド、GitHubへの手動アップロードを追加しました。"),
        "本次更新包含新功能、体验优化和问题修复。" to translation("This update includes new features, usability improvements, and bug fixes.", "新機能の追加、使いやすさの改善、不具合の修正を行いました。"),
        "不足1分钟" to translation("Less than 1 min", "1分未満"),
        "不足1秒" to translation("Less than 1 sec", "1秒未満"),
        "0分钟" to translation("0 min", "0分")
    )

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
