/*
 * Runs an in-app update flow: it asks an update endpoint for the latest release, offers it in a
 * dialog, downloads the APK through DownloadManager, verifies the file, and opens the system
 * installer. The host activity must forward onResume, onPause and onDestroy. onResume restores a
 * persisted download and starts one automatic check, onPause stops polling and closes dialogs, and
 * onDestroy shuts the worker down. Network requests, download queries and hashing run on a single
 * worker thread through background, and their results come back to the main looper through onMain.
 * The active download id and its release JSON are kept in shared preferences, so a download can
 * resume after the process restarts.
 */
package com.solrora.focus

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors

import org.json.JSONException
import org.json.JSONObject

@Suppress("DEPRECATION")
class AppUpdateController(activity: Activity) {
    private companion object {
        private const val TAG = "AppUpdate"
        private const val APK_TYPE = "application/vnd.android.package-archive"
    }

    private val activityReference = WeakReference(activity)
    private val context = activity.applicationContext
    private val preferences =
        context.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
    private val downloads =
        context.getSystemService(DownloadManager::class.java)
    private val mainThread = Handler(Looper.getMainLooper())
    /**
     * A single thread runs fetches and polls one at a time; after onDestroy calls shutdownNow,
     * background refuses new work.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Fetched with signing-certificate flags so verifyApk can compare the installed signers with
     * the archive's signers.
     */
    private val installed: PackageInfo = context.packageManager.getPackageInfo(context.packageName, signatureFlags())

    /**
     * Both fields are volatile because worker and main threads share them: onDestroy disconnects a
     * connection opened on the worker to abort a blocking request.
     */
    @Volatile private var destroyed = false
    @Volatile private var connection: HttpURLConnection? = null
    private var automaticCheckStarted = false
    private var manualCheck = false
    private var checking = false
    /**
     * Makes sure the persisted download record is read only once per controller, on the first
     * resume.
     */
    private var restoredDownload = false
    private var resumed = false
    /**
     * The single active download, or null when there is none.
     */
    private var pendingDownload: Download? = null
    /**
     * Id of the download whose ready-to-install dialog was already shown, or -1, so repeated polls
     * do not reopen it after the user picks later.
     */
    private var offeredDownloadId = -1L
    /**
     * Set when the user has just asked for a download, so completion launches the installer
     * directly instead of asking again.
     */
    private var installWhenReady = false
    /**
     * Stops a second query from starting while one is still running on the worker.
     */
    private var polling = false
    private var dialog: AlertDialog? = null
    private var progressLabel: TextView? = null
    private var progressBar: ProgressBar? = null
    /**
     * A release found while no activity was in the foreground; the next onResume shows it.
     */
    private var pendingRelease: Release? = null
    /**
     * One Runnable instance is reused so removeCallbacks can cancel exactly the delayed re-poll.
     */
    private val poll = Runnable { pollDownload() }

    fun onResume() {
        resumed = true
        if (!restoredDownload) {
            restoredDownload = true
            // The record has the shape {"id":…, "release":{…}}, written by startDownload.
            // parseRelease checks the stored release again, and a record that fails this check is
            // dropped together with the permission flag.
            preferences.getString("download", null)?.let {
                try {
                    val json = JSONObject(it)
                    pendingDownload = Download(
                        positiveLong(json, "id"),
                        parseRelease(json.getJSONObject("release"))
                    )
                } catch (error: JSONException) {
                    preferences.edit().remove("download").remove("awaitingPermission").apply()
                    reportFailure("无法恢复更新下载", error, true)
                } catch (error: IllegalArgumentException) {
                    preferences.edit().remove("download").remove("awaitingPermission").apply()
                    reportFailure("无法恢复更新下载", error, true)
                }
            }
        }
        // Drops a download that is no longer newer than the installed app, for example stored
        // version 13 after version 13 has been installed, which also removes its DownloadManager
        // entry.
        pendingDownload?.let { if (it.release.versionCode <= versionCode(installed)) discardDownload(it) }
        // This flag is set just before the unknown-sources settings screen opens. On return,
        // installation continues automatically only if permission was granted, and
        // offeredDownloadId is reset so the ready dialog can appear again.
        if (preferences.getBoolean("awaitingPermission", false)) {
            preferences.edit().remove("awaitingPermission").apply()
            installWhenReady = context.packageManager.canRequestPackageInstalls()
            if (!installWhenReady) message("尚未允许安装；安装包已保留，可在“检查更新”中继续。")
            offeredDownloadId = -1L
        }
        when {
            pendingDownload != null -> pollDownload()
            pendingRelease != null -> showUpdate(pendingRelease!!)
            !automaticCheckStarted -> {
                automaticCheckStarted = true
                checkForUpdates(false)
            }
        }
    }

    fun onPause() {
        resumed = false
        // Clearing this means that after a later resume a finished download shows the ready dialog
        // and does not launch the installer unprompted.
        installWhenReady = false
        mainThread.removeCallbacks(poll)
        // Dialogs belong to the activity's window, so they are closed when the activity leaves the
        // foreground.
        dismissDialog()
    }

    fun onDestroy() {
        destroyed = true
        resumed = false
        mainThread.removeCallbacksAndMessages(null)
        // Disconnecting aborts a fetch blocked in I/O, and shutdownNow interrupts the worker,
        // which verifyApk checks between reads.
        connection?.disconnect()
        worker.shutdownNow()
        dismissDialog()
        activityReference.clear()
    }

    fun checkForUpdates(userInitiated: Boolean) {
        if (destroyed) return
        // While a download exists, a check re-polls that download instead of fetching. Resetting
        // offeredDownloadId lets the ready-to-install dialog appear again.
        if (pendingDownload != null) {
            offeredDownloadId = -1L
            pollDownload()
            return
        }
        // The flag is combined with OR, so if the user taps during a running automatic check, the
        // result of that check is reported to the user.
        manualCheck = manualCheck || userInitiated
        if (checking) {
            if (userInitiated) message("正在检查更新…")
            return
        }
        checking = true
        if (userInitiated) message("正在检查更新…")
        background({ error ->
            val wasManual = manualCheck
            checking = false
            manualCheck = false
            reportFailure("检查更新失败", error, wasManual)
        }) {
            val release = fetchRelease()
            onMain {
                checking = false
                val wasManual = manualCheck
                manualCheck = false
                // Cases are tested in order. For example, with installed 12, release 13 and
                // skipped 13, an automatic check shows nothing, while a manual check reaches the
                // else branch and offers 13.
                when {
                    release == null || release.versionCode <= versionCode(installed) -> {
                        if (wasManual) message("当前已是最新版本 ${installed.versionName}")
                    }
                    release.minSdk > Build.VERSION.SDK_INT -> {
                        Log.i(TAG, "更新 ${release.versionName} 需要 API ${release.minSdk}，设备 API ${Build.VERSION.SDK_INT}")
                        if (wasManual) message("新版本需要更高的 Android 系统（API ${release.minSdk}）。")
                    }
                    // Automatic checks stay silent for a version the user chose to skip.
                    !wasManual && preferences.getLong("skippedVersion", -1L) == release.versionCode -> Unit
                    else -> {
                        pendingRelease = release
                        showUpdate(release)
                    }
                }
            }
        }
    }

    /**
     * Runs on the worker. Non-200 responses, oversize bodies, malformed JSON and failed validation
     * all throw, and background sends the error to the failure handler.
     */
    private fun fetchRelease(): Release? {
        val url = URL("https://updates.example/api/updates/${context.packageName}")
        val userAgent = "FuFanRelease/1.0"
        val connection = (url.openConnection() as HttpURLConnection)
        // Published so onDestroy can abort this request from the main thread.
        this.connection = connection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            // With redirects disabled, a 3xx response counts as a non-200 error and is not
            // followed.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Accept-Language", AppLanguageManager.current(context).code)
            connection.setRequestProperty("User-Agent", userAgent)
            connection.setRequestProperty("Cache-Control", "no-cache")
            if (connection.responseCode != 200) throw IOException("更新接口返回 HTTP ${connection.responseCode}")
            // The response body is capped at 64 KiB.
            val body = connection.inputStream.use { input ->
                val buffer = ByteArrayOutputStream()
                val part = ByteArray(4096)
                while (true) {
                    val read = input.read(part)
                    if (read < 0) break
                    // The limit is checked before each write, so the buffer never grows past it:
                    // 63,000 bytes buffered plus a 4,096-byte read throws.
                    if (buffer.size() + read > 65_536) throw IOException("更新信息超过 65536 字节")
                    buffer.write(part, 0, read)
                }
                buffer.toByteArray()
            }.toString(Charsets.UTF_8)
            val json = JSONObject(body)
            // A missing latest field is an error, while an explicit null means there is no update.
            require(json.has("latest")) { "更新响应缺少 latest 字段" }
            return if (json.isNull("latest")) null else parseRelease(json.getJSONObject("latest"))
        } finally {
            connection.disconnect()
            // The field is cleared only if it still holds this connection.
            if (this.connection === connection) this.connection = null
        }
    }

    private fun showUpdate(release: Release) {
        // With no foreground activity it returns and leaves pendingRelease set, so onResume shows
        // the dialog later.
        val activity = foregroundActivity() ?: return
        pendingRelease = null
        dismissDialog()
        dialog = AlertDialog.Builder(activity)
            .setTitle(localizedUpdateTitle(release.versionName))
            .setMessage("${localizedReleaseNotes(release)}\n\n${localizedDownloadSummary(release.size)}")
            .setPositiveButton(tr("下载更新")) { _, _ -> startDownload(release) }
            .setNegativeButton(tr("稍后"), null)
            .setNeutralButton(tr("跳过此版本")) { _, _ ->
                preferences.edit().putLong("skippedVersion", release.versionCode).apply()
            }
            .show()
    }

    private fun localizedUpdateTitle(versionName: String): String =
        when (AppLanguageManager.current(context)) {
            AppLanguage.CHINESE -> "发现新版本 $versionName"
            AppLanguage.ENGLISH -> "Version $versionName is available"
            AppLanguage.JAPANESE -> "バージョン $versionName が利用できます"
        }

    /**
     * For non-Chinese languages it first reads language-specific fields from the raw release JSON,
     * accepting trimmed text that is non-empty and at most 16,000 characters. It then tries
     * AppLanguageManager.exactText on the notes, and finally a generic message.
     */
    private fun localizedReleaseNotes(release: Release): String {
        val language = AppLanguageManager.current(context)
        if (language == AppLanguage.CHINESE) return release.notes
        val fieldNames = when (language) {
            AppLanguage.CHINESE -> emptyList<String>()
            AppLanguage.ENGLISH -> listOf("notes_en", "notesEn")
            AppLanguage.JAPANESE -> listOf("notes_ja", "notesJa")
        }
        val localized = fieldNames.firstNotNullOfOrNull { field ->
            release.json.optString(field).trim().takeIf { it.isNotEmpty() && it.length <= 16_000 }
        }
        return localized
            ?: AppLanguageManager.exactText(context, release.notes)
            ?: tr("本次更新包含新功能、体验优化和问题修复。")
    }

    private fun localizedDownloadSummary(size: Long): String {
        val formattedSize = formatBytes(size)
        return when (AppLanguageManager.current(context)) {
            AppLanguage.CHINESE -> "安装包约 $formattedSize。更新会保留你的专注记录。"
            AppLanguage.ENGLISH -> "Download size: about $formattedSize. Your focus history will be kept."
            AppLanguage.JAPANESE -> "ダウンロードサイズは約 $formattedSize。集中記録はそのまま引き継がれます。"
        }
    }

    private fun startDownload(release: Release) {
        try {
            val file = apkFile(release)
            // Any old file at this path is removed first, so the destination holds only this
            // download's bytes.
            if (file.exists() && !file.delete()) throw IOException("无法删除已有安装包：${file.absolutePath}")
            val request = DownloadManager.Request(Uri.parse(release.apkUrl))
                .addRequestHeader("User-Agent", "FuFanRelease/1.0")
                .setTitle(tr("浮番 ${release.versionName}"))
                .setDescription(tr("浮番更新安装包"))
                .setMimeType(APK_TYPE)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationUri(Uri.fromFile(file))
            val state = Download(downloads.enqueue(request), release)
            val stored = JSONObject()
                .put("id", state.id)
                .put("release", release.json)
            // commit is synchronous and reports failure, unlike apply. If the record cannot be
            // saved, the just-enqueued download is removed so no untracked download remains.
            if (!preferences.edit().putString("download", stored.toString()).commit()) {
                downloads.remove(state.id)
                throw IOException("无法保存下载任务 ${state.id}，已取消下载")
            }
            pendingDownload = state
            installWhenReady = true
            offeredDownloadId = -1L
            pollDownload()
        } catch (error: IOException) {
            reportFailure("无法开始下载", error, true)
        } catch (error: IllegalArgumentException) {
            reportFailure("无法开始下载", error, true)
        } catch (error: SecurityException) {
            reportFailure("无法开始下载", error, true)
        }
    }

    /**
     * Runs one DownloadManager query on the worker. On the main thread it then either finishes the
     * download or updates the progress dialog and schedules itself again one second later.
     */
    private fun pollDownload() {
        val expected = pendingDownload ?: return
        if (!resumed || destroyed || polling) return
        polling = true
        background({ error ->
            polling = false
            val current = pendingDownload
            // A failure is acted on only if the same download is still pending; failures for a
            // download already discarded or replaced are ignored.
            if (current?.id == expected.id) {
                discardDownload(expected)
                dismissDialog()
                reportFailure("更新下载失败", error, true)
            }
        }) {
            val snapshot = downloads.query(DownloadManager.Query().setFilterById(expected.id))?.use { cursor ->
                if (!cursor.moveToFirst()) throw IOException("下载任务 ${expected.id} 已被删除，请重新检查更新")
                val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                val bytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                if (status == DownloadManager.STATUS_FAILED) {
                    throw IOException("下载任务 ${expected.id} 失败，原因码 $reason")
                }
                // A download growing past its declared size is aborted before it completes.
                if (bytes > expected.release.size) {
                    throw IOException("安装包超过声明大小 ${expected.release.size}，已下载 $bytes 字节")
                }
                status to bytes
            } ?: throw IOException("无法查询下载任务 ${expected.id}")
            // Verification runs on the worker as well; any mismatch throws, and the failure
            // handler discards the download.
            if (snapshot.first == DownloadManager.STATUS_SUCCESSFUL) verifyApk(expected)
            onMain {
                polling = false
                // The result is stale if the download changed or the activity paused; polling
                // stops, and the next onResume starts it again.
                if (pendingDownload?.id != expected.id || !resumed) return@onMain
                if (snapshot.first == DownloadManager.STATUS_SUCCESSFUL) {
                    dismissDialog()
                    if (installWhenReady) {
                        installWhenReady = false
                        requestInstall(expected)
                    } else if (offeredDownloadId != expected.id) {
                        showReadyToInstall(expected)
                    }
                    return@onMain
                }
                showProgress(expected)
                // parseRelease makes size positive, so there is no division by zero. Example:
                // 5,242,880 of 20,971,520 bytes gives 25.
                val percent = (snapshot.second * 100 / expected.release.size).toInt().coerceIn(0, 100)
                this.progressBar?.progress = percent
                this.progressLabel?.text = when (snapshot.first) {
                    DownloadManager.STATUS_PAUSED -> tr("下载暂停，等待网络恢复（$percent%）")
                    DownloadManager.STATUS_PENDING -> tr("等待系统开始下载…")
                    else -> tr("已下载 $percent% · ${formatBytes(snapshot.second)} / ${formatBytes(expected.release.size)}")
                }
                mainThread.postDelayed(poll, 1_000L)
            }
        }
    }

    /**
     * If a progress dialog is already showing, it is reused, so its views stay in place across
     * polls.
     */
    private fun showProgress(download: Download) {
        val activity = foregroundActivity() ?: return
        if (progressLabel != null && dialog?.isShowing == true) return
        dismissDialog()
        // Converts 24 dp to pixels using the display density.
        val padding = (24 * context.resources.displayMetrics.density).toInt()
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding / 2, padding, padding / 2)
        }
        progressLabel = TextView(activity).apply { text = tr("准备下载…") }
        progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        content.addView(progressLabel)
        content.addView(progressBar)
        dialog = AlertDialog.Builder(activity)
            .setTitle(tr("下载浮番 ${download.release.versionName}"))
            .setView(content)
            .setCancelable(false)
            .setNegativeButton(tr("取消下载")) { _, _ ->
                discardDownload(download)
                // discardDownload clears the state and removes the download; the dialog is then
                // closed explicitly.
                dismissDialog()
            }
            .show()
    }

    private fun showReadyToInstall(download: Download) {
        val activity = foregroundActivity() ?: return
        // Recorded before the dialog is shown, so polls made after the user picks later or
        // dismisses it do not reopen it.
        offeredDownloadId = download.id
        dismissDialog()
        dialog = AlertDialog.Builder(activity)
            .setTitle(tr("浮番 ${download.release.versionName} 已下载"))
            .setMessage(tr("安装包已校验，可以继续安装。"))
            .setPositiveButton(tr("继续安装")) { _, _ -> requestInstall(download) }
            .setNegativeButton(tr("稍后"), null)
            .setNeutralButton(tr("删除安装包")) { _, _ -> discardDownload(download) }
            .show()
    }

    private fun requestInstall(download: Download) {
        val activity = foregroundActivity() ?: return
        val active = pendingDownload
        // Ignored if the download is no longer the pending one, for example after it was discarded
        // from another dialog.
        if (active?.id != download.id) return
        offeredDownloadId = download.id
        dismissDialog()
        if (!context.packageManager.canRequestPackageInstalls()) {
            dialog = AlertDialog.Builder(activity)
                .setTitle(tr("允许安装浮番更新"))
                .setMessage(tr("需要在系统设置中允许浮番安装应用，才能打开本次更新的安装包。允许后返回这里继续；你也可以稍后安装。"))
                .setPositiveButton(tr("前往设置")) { _, _ ->
                    try {
                        // The flag is persisted before the settings screen opens, so onResume can
                        // react on return even if the process restarted in between.
                        preferences.edit().putBoolean("awaitingPermission", true).apply()
                        activity.startActivity(
                            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                        )
                    } catch (error: ActivityNotFoundException) {
                        preferences.edit().remove("awaitingPermission").apply()
                        reportFailure("无法打开安装权限设置", error, true)
                    } catch (error: SecurityException) {
                        preferences.edit().remove("awaitingPermission").apply()
                        reportFailure("无法打开安装权限设置", error, true)
                    }
                }
                .setNegativeButton(tr("稍后"), null)
                .show()
            return
        }
        try {
            // DownloadManager returns null when the file is no longer available.
            val uri = downloads.getUriForDownloadedFile(download.id)
                ?: throw IOException("下载任务 ${download.id} 的安装包已不可用，请删除后重新下载")
            // Only a content URI is accepted; the read-grant flag and the clip data carrying the
            // same URI let the installer read it.
            require(uri.scheme == ContentResolver.SCHEME_CONTENT) { "安装包 URI 必须是 content，实际为 $uri" }
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, APK_TYPE)
                clipData = ClipData.newRawUri(tr("浮番更新"), uri)
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            }.also { activity.startActivity(it) }
        } catch (error: ActivityNotFoundException) {
            reportFailure("找不到系统安装器，安装包已保留", error, true)
        } catch (error: SecurityException) {
            reportFailure("系统未允许打开安装包，安装包已保留", error, true)
        } catch (error: IOException) {
            reportFailure("无法打开安装包", error, true)
        } catch (error: IllegalArgumentException) {
            reportFailure("无法打开安装包", error, true)
        }
    }

    /**
     * Checks run in this order: file size, SHA-256, package name, versionCode, versionName,
     * minSdk, and finally the signers. Any failure throws.
     */
    private fun verifyApk(download: Download) {
        val release = download.release
        val file = apkFile(release)
        if (!file.isFile || file.length() != release.size) {
            throw IOException("安装包大小不匹配：实际 ${file.length()}，应为 ${release.size} 字节")
        }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                // Checking the interrupt flag lets shutdownNow stop hashing a large file partway
                // through.
                if (Thread.currentThread().isInterrupted) throw IOException("安装包校验已中断，下载任务 ${download.id}")
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Produces lowercase hex, the same form that parseRelease requires for the expected hash.
        val actualDigest = digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
        require(actualDigest == release.sha256) {
            "安装包 SHA-256 不匹配：实际 $actualDigest，应为 ${release.sha256}"
        }
        val archive = context.packageManager.getPackageArchiveInfo(file.absolutePath, signatureFlags())
            ?: throw IOException("无法读取安装包：${file.absolutePath}")
        require(archive.packageName == context.packageName) {
            "安装包包名不匹配：${archive.packageName}"
        }
        val archiveVersionCode = versionCode(archive)
        require(archiveVersionCode == release.versionCode) {
            "安装包版本号不匹配：$archiveVersionCode，应为 ${release.versionCode}"
        }
        require(archive.versionName == release.versionName) {
            "安装包版本名称不匹配：${archive.versionName}，应为 ${release.versionName}"
        }
        val archiveMinSdk = archive.applicationInfo?.minSdkVersion
        // The archive's minSdk must equal the declared value, and the device must meet it.
        require(archiveMinSdk == release.minSdk && release.minSdk <= Build.VERSION.SDK_INT) {
            "安装包系统要求不匹配：实际 API $archiveMinSdk，声明 API ${release.minSdk}，设备 API ${Build.VERSION.SDK_INT}"
        }
        if (archiveVersionCode > versionCode(installed)) {
            // The update must be signed with exactly the installed app's signers.
            val installedSigners = signatures(installed)
            val archiveSigners = signatures(archive)
            // Requiring a non-empty set stops two empty signer sets from counting as a match.
            require(installedSigners.isNotEmpty() && archiveSigners == installedSigners) {
                "安装包签名与当前浮番签名不一致，版本 ${release.versionName}"
            }
        } else {
            // An archive that is not newer than the installed app is rejected even if all other
            // checks passed.
            throw IllegalArgumentException("安装包版本 $archiveVersionCode 未高于当前版本 ${versionCode(installed)}")
        }
    }

    /**
     * The name combines the version code with the first 12 hex digits of the hash, for example
     * fufan-13-0123456789ab.apk, inside the app-specific external downloads directory.
     */
    private fun apkFile(release: Release): File {
        val directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: throw IOException("应用下载目录不可用")
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IOException("无法创建应用下载目录：${directory.absolutePath}")
        }
        return File(directory, "fufan-${release.versionCode}-${release.sha256.take(12)}.apk")
    }

    /**
     * Clears the in-memory and persisted state first, then removes the DownloadManager entry,
     * which also deletes the downloaded file.
     */
    private fun discardDownload(download: Download) {
        mainThread.removeCallbacks(poll)
        installWhenReady = false
        pendingDownload = null
        preferences.edit().remove("download").remove("awaitingPermission").apply()
        try {
            downloads.remove(download.id)
        } catch (error: SecurityException) {
            reportFailure("无法清理下载任务 ${download.id}", error, true)
        } catch (error: SQLiteException) {
            reportFailure("无法清理下载任务 ${download.id}", error, true)
        }
    }

    /**
     * Fails with JSONException for a missing field, or IllegalArgumentException from require for a
     * wrong type, range or format.
     */
    private fun parseRelease(json: JSONObject): Release {
        require(requiredString(json, "packageName") == context.packageName) {
            "更新包名不匹配：${json.optString("packageName")}"
        }
        val versionName = requiredString(json, "versionName")
        require(versionName.length <= 64 && versionName.none { char -> char.isISOControl() }) {
            "无效版本名称：$versionName"
        }
        val versionCode = positiveLong(json, "versionCode")
        require(versionCode <= Int.MAX_VALUE) { "无效 versionCode：$versionCode" }
        val minSdk = positiveLong(json, "minSdk")
        require(minSdk <= Int.MAX_VALUE) { "无效 minSdk：$minSdk" }
        val notes = requiredString(json, "notes")
        require(notes.length <= 16_000) { "更新说明过长：${notes.length} 字符" }
        val sha256 = requiredString(json, "sha256")
        require(Regex("[0-9a-f]{64}").matches(sha256)) { "无效 SHA-256：$sha256" }
        val size = positiveLong(json, "size")
        // The cap is 209,715,200 bytes.
        require(size <= 200L * 1024 * 1024) { "安装包大小超出限制：$size 字节" }
        val apkUrl = releaseUrl(json, "apkUrl", "/api/download/")
        // The download page URL is validated but not stored; an invalid one rejects the whole
        // release.
        releaseUrl(json, "downloadPageUrl", "/d/")
        // The raw JSON is kept so it can be persisted by startDownload and searched for localized
        // notes.
        return Release(versionName, versionCode, minSdk.toInt(), notes, apkUrl, sha256, size, json)
    }

    // Accepts only plain https links on the update host whose path is the prefix followed by a UUID.
    private fun releaseUrl(json: JSONObject, field: String, prefix: String): String {
        val value = requiredString(json, field)
        val uri = Uri.parse(value)
        // The path is the escaped prefix followed by a lowercase hyphenated UUID. encodedPath is
        // used, so percent-encoded characters fail the match, and a port of -1 means none was
        // given.
        val path = Regex.escape(prefix) + "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"
        require(
            uri.scheme == "https" && uri.host == "updates.example" &&
                uri.port == -1 && uri.userInfo == null && uri.query == null &&
                uri.fragment == null && Regex(path).matches(uri.encodedPath.orEmpty())
        ) { "无效 $field：$value" }
        return value
    }

    /**
     * json.get throws when the field is missing, and numbers or other non-string values are
     * rejected rather than converted.
     */
    private fun requiredString(json: JSONObject, field: String): String =
        json.get(field).let { value ->
            require(value is String && value.isNotBlank()) { "无效 $field：$value" }
            value
        }

    private fun positiveLong(json: JSONObject, field: String): Long {
        val value = json.get(field)
        // Doubles and numeric strings such as "5" are rejected; only values that org.json parsed
        // as Int or Long pass.
        require(value is Int || value is Long) { "$field 必须是整数，实际为 $value" }
        val number = (value as Number).toLong()
        require(number > 0) { "$field 必须大于 0，实际为 $number" }
        return number
    }

    /**
     * Skips work after onDestroy. Errors of the five listed types are delivered to onFailure on
     * the main thread.
     */
    private fun background(onFailure: (Exception) -> Unit, action: () -> Unit) {
        if (destroyed) return
        worker.execute {
            try {
                action()
            } catch (error: IOException) {
                onMain { onFailure(error) }
            } catch (error: JSONException) {
                onMain { onFailure(error) }
            } catch (error: IllegalArgumentException) {
                onMain { onFailure(error) }
            } catch (error: SecurityException) {
                onMain { onFailure(error) }
            } catch (error: SQLiteException) {
                onMain { onFailure(error) }
            }
        }
    }

    private fun onMain(action: () -> Unit) {
        // destroyed is checked again when the action runs, because onDestroy can happen between
        // posting and running.
        if (!destroyed) mainThread.post { if (!destroyed) action() }
    }

    private fun foregroundActivity(): Activity? =
        activityReference.get()?.takeUnless {
            !resumed || destroyed || it.isFinishing || it.isDestroyed
        }

    /**
     * Clearing the progress views lets showProgress build a new dialog on its next call.
     */
    private fun dismissDialog() {
        dialog?.dismiss()
        dialog = null
        progressLabel = null
        progressBar = null
    }

    private fun message(text: String) {
        if (foregroundActivity() != null) Toast.makeText(context, tr(text), Toast.LENGTH_LONG).show()
    }

    private fun tr(text: String): String = context.localized(text)

    /**
     * Always logs; a toast is shown only when asked and only while an activity is in the
     * foreground.
     */
    private fun reportFailure(operation: String, error: Exception, showMessage: Boolean) {
        Log.w(TAG, operation, error)
        if (showMessage) message("$operation：${error.message}")
    }

    /**
     * From API 28, longVersionCode is used; older devices only have the int field.
     */
    private fun versionCode(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else @Suppress("DEPRECATION") info.versionCode.toLong()

    private fun signatureFlags(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

    /**
     * Signers are hex strings collected into a set, so the comparison ignores order.
     */
    private fun signatures(info: PackageInfo): Set<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION") info.signatures
        }.orEmpty().map { it.toCharsString() }.toSet()

    /**
     * Below 1 MiB it shows whole kilobytes, so 1,500 gives 1 KB; otherwise one decimal, so
     * 5,767,168 gives 5.5 MB. Locale.ROOT keeps a dot as the decimal separator.
     */
    private fun formatBytes(bytes: Long): String =
        if (bytes < 1024L * 1024L) "${bytes / 1024} KB"
        else String.format(Locale.ROOT, "%.1f MB", bytes / 1_048_576.0)

    /**
     * Validated release fields plus the raw JSON from which they were parsed.
     */
    private data class Release(
        val versionName: String,
        val versionCode: Long,
        val minSdk: Int,
        val notes: String,
        val apkUrl: String,
        val sha256: String,
        val size: Long,
        val json: JSONObject
    )

    /**
     * Pairs the id returned by DownloadManager.enqueue with the release being downloaded.
     */
    private data class Download(
        val id: Long,
        val release: Release
    )
}
