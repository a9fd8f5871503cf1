/*
 * Shows a dialog for editing this device's GitHub sync settings (repository, branch, directory,
 * access token) and saves or clears them through GitNotesSyncManager. show() loads the stored
 * configuration on a background thread, then posts back to the main thread to build the dialog.
 * Save and clear both go through GitNotesSyncManager.writeConfiguration, which reports success
 * through a callback. Every editing action is gated by the local busy flag and by the manager's
 * busy snapshot, and syncListener re-applies the enabled state whenever the manager changes. The
 * host must call onDestroy to unregister the listener, stop the executor and dismiss every tracked
 * dialog.
 */
package com.solrora.focus

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.Executors

/**
 * One instance serves one Activity; the listener registered in init stays attached until onDestroy
 * runs.
 */
class GitNotesSyncController(private val activity: Activity) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single worker thread, so configuration loads run one at a time in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val store = GitNotesSecureStore(activity.applicationContext)
    /**
     * Holds every dialog opened through showDialog so that onDestroy can dismiss them all; each
     * one removes itself when dismissed.
     */
    private val dialogs = mutableSetOf<AlertDialog>()
    private var configurationDialog: AlertDialog? = null
    /**
     * The views that updateControls enables or disables; empty whenever no configuration dialog is
     * open.
     */
    private var configurationControls: List<View> = emptyList()
    /**
     * Kept so that onDestroy can wipe the typed token even while the dialog is still open.
     */
    private var tokenField: EditText? = null

    /**
     * True while a load or a configuration write started here is pending; read and written on the
     * main thread.
     */
    private var busy = false
    /**
     * Volatile because postUi reads it on the executor thread while onDestroy sets it on the main
     * thread.
     */
    @Volatile
    private var destroyed = false
    /**
     * Stored as a field so that removeListener receives the same instance that addListener got.
     */
    private val syncListener: () -> Unit = { updateControls() }

    init {
        GitNotesSyncManager.addListener(syncListener)
    }

    fun show() {
        if (!alive()) return
        if (configurationDialog?.isShowing == true) return
        if (busy || GitNotesSyncManager.snapshot(activity).busy) {
            toast("同步完成后再修改配置")
            return
        }
        // Set before the load starts so that repeated taps cannot queue a second load before
        // postUi clears it.
        busy = true
        executor.execute {
            var failed = false
            // A failed load falls back to an empty GitNotesConfig and sets a flag, so the dialog
            // opens with blank fields and a warning instead of an error.
            val loaded = try {
                store.load()
            } catch (_: Exception) {
                failed = true
                GitNotesConfig()
            }
            postUi {
                busy = false
                showConfiguration(loaded, failed)
            }
        }
    }

    fun onDestroy() {
        // Set first so that pending postUi work and late writeConfiguration callbacks see a dead
        // controller and return early.
        destroyed = true
        GitNotesSyncManager.removeListener(syncListener)
        executor.shutdownNow()
        handler.removeCallbacksAndMessages(null)
        // Clears the token text before dismissing, in case the dismiss listener is not delivered.
        tokenField?.text?.clear()
        tokenField = null
        // Iterates over a copy because each dialog's dismiss listener removes it from the set.
        dialogs.toList().forEach(AlertDialog::dismiss)
        dialogs.clear()
        configurationDialog = null
        configurationControls = emptyList()
    }

    private fun showConfiguration(initial: GitNotesConfig, loadFailed: Boolean) {
        // The saved token, used when the token field is left blank; reset to an empty string after
        // a save, a clear or a dismiss so it is not kept in memory.
        var storedToken = initial.token
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(18))
            setBackgroundColor(0xFFFFFDF8.toInt())
            isSaveEnabled = false
        }
        body.addView(label("在多台设备填写相同的仓库、分支和目录，即可同步专注记录、已保存的速记和删除操作。不会接管其他设备的计时。"))
        body.addView(label("建议使用私有仓库。公开仓库中的专注标题、日期、时长和速记可能被任何人看到；清除配置不会删除已经上传的文件。"))
        if (loadFailed) {
            body.addView(label("原有加密配置无法读取，请重新填写，或清除本机配置；不会自动发送任何内容。"))
        }

        val repository = input(body, "GitHub 仓库", "owner/repo，或 GitHub HTTPS / SSH 地址", initial.repository, 300)
        val branch = input(body, "分支（留空使用仓库默认分支）", "例如 main", initial.branch, 200)
        val directory = input(body, "同步目录", "fufan-notes", initial.directory, 200)
        // The token field always starts empty; its hint only tells whether a token is already
        // stored.
        val token = input(
            body,
            "访问令牌",
            if (storedToken.isEmpty()) "只在此手机输入令牌" else "已加密保存；留空继续使用",
            "",
            1024
        )
        // This replaces the input type set in input(), so the typed characters are masked.
        token.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        token.imeOptions = token.imeOptions or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
        token.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        token.setSelectAllOnFocus(false)
        tokenField = token
        body.addView(label("请在 GitHub 创建仅限目标仓库的细粒度令牌，仓库权限只需 Contents：读写。令牌仅在手机输入，配置由 Android Keystore 加密保存在本机。"))
        body.addView(label("保存配置后，完成专注或保存速记时会自动同步，App 回到前台时会再次检查。开始、暂停和继续不会单独触发同步。"))
        body.addView(label("Markdown 文件可阅读和备份，但由 App 管理；请勿在 GitHub 手工修改，否则同步将安全停止且不会覆盖本机记录。"))

        val clear = action("清除本机 GitHub 配置", false).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(12) }
        }
        body.addView(clear)

        // The positive button gets a null listener here, and its real click listener is installed
        // in the show listener, so that a validation failure can keep the dialog open.
        val builder = AlertDialog.Builder(activity)
            .setTitle(tr("同步配置"))
            .setView(ScrollView(activity).apply { addView(body) })
            .setNegativeButton(tr("关闭"), null)
            .setPositiveButton(tr("保存配置"), null)
        val dialog = builder.create()
        configurationDialog = dialog
        configurationControls = listOf(repository, branch, directory, token, clear)

        // Returns null after showing an error. With the field blank and storedToken "abc", the
        // result is "abc". A token such as "ab c", or one longer than 1024 characters (a stored
        // token is not limited by the field filter), is rejected. parseTarget's errors show up in
        // a message dialog, and the repository is rebuilt as "owner/repo" from the parsed target.
        fun readConfig(): GitNotesConfig? {
            return try {
                val target = GitNotesApi.parseTarget(repository.text.toString(), branch.text.toString(), directory.text.toString())
                val newToken = token.text.toString().trim()
                val finalToken = if (newToken.isEmpty()) storedToken else newToken
                if (finalToken.isEmpty()) {
                    token.error = tr("请在手机输入 GitHub 访问令牌")
                    token.requestFocus()
                    null
                } else if (finalToken.length > 1024 || finalToken.any { it.isWhitespace() || it.code < 0x20 || it.code > 0x7E }) {
                    // Tokens must be printable ASCII without whitespace
                    token.error = tr("令牌格式不正确，请重新粘贴")
                    null
                } else GitNotesConfig(
                    repository = "${target.owner}/${target.repo}",
                    branch = target.branch,
                    directory = target.directory,
                    token = finalToken
                )
            } catch (error: GitNotesException) {
                message("配置需要调整", error.message ?: "请检查仓库、分支和目录")
                null
            }
        }

        // The dialog's buttons exist only after it is shown, so they are set up here.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
                setTextColor(0xFF151612.toInt())
                setOnClickListener {
                    if (!available()) return@setOnClickListener
                    val config = readConfig() ?: return@setOnClickListener
                    // Disables the fields and makes the dialog non-cancelable until the write
                    // callback arrives.
                    setBusy(true)
                    // A false return is handled as a refusal to start, and the busy state is
                    // rolled back below.
                    val started = GitNotesSyncManager.writeConfiguration(activity.applicationContext, {
                        store.save(config)
                    }) { success ->
                        if (!alive()) return@writeConfiguration
                        setBusy(false)
                        if (success) {
                            // Wipes the token from the field and from memory once it has been
                            // saved.
                            token.text.clear()
                            storedToken = ""
                            dialog.dismiss()
                            toast("配置已保存，正在同步")
                        } else {
                            message("保存失败", "无法安全保存配置；未写入明文，也未发起上传。请稍后重试。")
                        }
                    }
                    if (!started) {
                        setBusy(false)
                        toast("同步完成后再修改配置")
                    }
                }
            }
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(0xFF151612.toInt())
            updateControls()
        }

        clear.setOnClickListener {
            if (!available()) return@setOnClickListener
            val confirm = AlertDialog.Builder(activity)
                .setTitle(tr("清除本机配置？"))
                .setMessage(tr("将移除本机保存的仓库配置和加密令牌，不会删除 GitHub 文件或本地速记。令牌如需彻底失效，请到 GitHub 撤销。"))
                .setNegativeButton(tr("保留"), null)
                .setPositiveButton(tr("清除")) { _, _ ->
                    if (!available()) return@setPositiveButton
                    setBusy(true)
                    val started = GitNotesSyncManager.writeConfiguration(activity.applicationContext, {
                        store.clear()
                    }) { success ->
                        if (!alive()) return@writeConfiguration
                        setBusy(false)
                        if (success) {
                            token.text.clear()
                            storedToken = ""
                            dialog.dismiss()
                            toast("本机配置已清除")
                        } else {
                            message("清除失败", "无法完成本机配置清除，请稍后重试。")
                        }
                    }
                    if (!started) {
                        setBusy(false)
                        toast("同步完成后再修改配置")
                    }
                }
                .create()
            showDialog(confirm)
        }

        // The dismiss callback wipes the token and drops the dialog references, so later
        // updateControls calls do nothing.
        showDialog(dialog) {
            token.text.clear()
            storedToken = ""
            tokenField = null
            configurationDialog = null
            configurationControls = emptyList()
        }
    }

    /**
     * A pending local write blocks silently, while a running sync also shows a toast.
     */
    private fun available(): Boolean {
        if (busy) return false
        if (GitNotesSyncManager.snapshot(activity).busy) {
            toast("同步完成后再修改配置")
            return false
        }
        return true
    }

    private fun setBusy(value: Boolean) {
        busy = value
        updateControls()
    }

    /**
     * The fields and the save button depend on both busy sources. Close and cancel depend only on
     * the local flag, so the user can leave while a background sync runs but not while this
     * controller's own write is pending.
     */
    private fun updateControls() {
        val dialog = configurationDialog ?: return
        val enabled = !busy && !GitNotesSyncManager.snapshot(activity).busy
        configurationControls.forEach { it.isEnabled = enabled }
        dialog.setCancelable(!busy)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = enabled
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = !busy
    }

    private fun showDialog(dialog: AlertDialog, onDismiss: () -> Unit = {}) {
        if (!alive()) return
        // Keeps the dialog contents out of screenshots and the recents preview
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Tracked here so that onDestroy can dismiss it; this replaces any dismiss listener set
        // earlier on the dialog.
        dialogs.add(dialog)
        dialog.setOnDismissListener {
            dialogs.remove(dialog)
            onDismiss()
        }
        dialog.show()
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(0xFFFFFDF8.toInt()))
    }

    /**
     * Adds a label and then the field to body. The filters are set after setText, so the initial
     * value is not cut to maxLength, while later typing and pasting are.
     */
    private fun input(body: LinearLayout, title: String, hintText: String, value: String, maxLength: Int): EditText {
        body.addView(label(title))
        val field = EditText(activity).apply {
            hint = tr(hintText)
            setText(value)
            textSize = 14f
            setTextColor(0xFF151612.toInt())
            setHintTextColor(0xFF747879.toInt())
            background = FocusUi.inputBackground(activity)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            filters = arrayOf(InputFilter.LengthFilter(maxLength))
            // Keeps the field's text out of saved instance state.
            isSaveEnabled = false
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        }
        body.addView(field, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return field
    }

    private fun label(value: String): TextView =
        TextView(activity).apply {
            text = tr(value)
            textSize = 13f
            setTextColor(0xFF747879.toInt())
            setPadding(0, dp(7), 0, dp(7))
            setLineSpacing(dp(3).toFloat(), 1f)
        }

    private fun action(value: String, primary: Boolean): TextView =
        TextView(activity).apply {
            text = tr(value)
            textSize = 14f
            typeface = Typeface.DEFAULT_BOLD
            gravity = android.view.Gravity.CENTER
            setTextColor(0xFF151612.toInt())
            background = FocusUi.buttonBackground(activity, primary)
            setPadding(dp(12), dp(12), dp(15), dp(15))
            isFocusable = true
            isClickable = true
        }

    /**
     * Goes through showDialog so the message is tracked for onDestroy and gets the secure window
     * flag.
     */
    private fun message(title: String, body: String) {
        showDialog(AlertDialog.Builder(activity).setTitle(tr(title)).setMessage(tr(body))
            .setPositiveButton(tr("知道了"), null).create())
    }

    /**
     * Skipped once the activity is finishing or destroyed.
     */
    private fun toast(text: String) {
        if (alive()) Toast.makeText(activity, tr(text), Toast.LENGTH_SHORT).show()
    }

    private fun tr(text: String): String = activity.localized(text)

    /**
     * The result is truncated: 20 at density 2.625 gives 52.5, which becomes 52 pixels.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    private fun alive(): Boolean = !destroyed && !activity.isFinishing && !activity.isDestroyed

    /**
     * destroyed is checked before posting (on the caller's thread) and alive() again on the main
     * thread, because the activity can finish between the two.
     */
    private fun postUi(action: () -> Unit) {
        if (destroyed) return
        handler.post { if (alive()) action() }
    }
}
