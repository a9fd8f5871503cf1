/*
 * Drives MainActivity's update check against a stub server that serves release JSON and APK files
 * from a temporary folder. Each test writes releases, starts the activity, waits until the
 * controller's private checking flag clears, then reads the dialog or toast that resulted. Checks
 * on start stay silent unless they offer a newer release. checkByHand goes through the settings
 * screen and returns the toast.
 */
package com.solrora.focus

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubServer
import stubs.UpdateStub

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    @get:Rule val temporary = TemporaryFolder()
    private lateinit var releases: File

    @Before
    fun setUp() {
        releases = temporary.newFolder()
        // A new folder per test, so each test sees only the releases it writes.
        StubServer.start(mapOf("updates.example" to UpdateStub(releases)))
    }

    @After
    fun tearDown() = StubServer.stop()

    @Test
    fun aNewerReleaseIsOfferedOnResumeAndItsDownloadEnqueued() {
        val apk = release("1.0.8", 9, "修复了计时")
        val activity = start().get()
        awaitCheck(activity)
        val offer = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("发现新版本 1.0.8", shadowOf(offer).title)
        // The APK that release() writes is 3 × 1024 bytes, which the message shows as about 3 KB.
        assertEquals("修复了计时\n\n安装包约 3 KB。更新会保留你的专注记录。", shadowOf(offer).message)

        click(offer, DialogInterface.BUTTON_POSITIVE)
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val request = shadowOf(downloads.getRequest(0))
        // Reading the request's URI back shows that the enqueued download fetches exactly the APK
        // bytes served for 1.0.8.
        assertArrayEquals(apk, URL(request.uri.toString()).readBytes())
        // The system marks a request it has taken as pending; Robolectric leaves that to the host.
        request.status = DownloadManager.STATUS_PENDING
        await { texts(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView).contains("等待系统开始下载…") }
        assertEquals("下载浮番 1.0.8", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun automaticChecksStayQuietWhenUpToDateOrSkippedWhileManualOnesAnswer() {
        // 1.0.7 is treated as current, so the automatic check shows neither dialog nor toast, yet
        // the manual one answers that it is up to date.
        release("1.0.7", 8, "当前版本")
        val first = start()
        awaitCheck(first.get())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertNull(ShadowToast.getLatestToast())
        assertEquals("当前已是最新版本 1.0.7", checkByHand(first.get()))

        release("1.0.8", 9, "修复了计时")
        checkByHand(first.get())
        // The neutral button skips 1.0.8: after a restart the automatic check leaves the offer
        // hidden, while a manual check still shows it.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL)
        first.pause().stop().destroy()
        val second = start().get()
        awaitCheck(second)
        // The latest dialog is the one dismissed before the restart, so "not showing" rather than
        // null is what proves silence.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        checkByHand(second)
        assertEquals("发现新版本 1.0.8", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun aReleaseForAnotherPackageFailsTheManualCheck() {
        // The metadata names a foreign package. The automatic check fails without a toast, while
        // the manual one names that package in its error.
        release("1.0.8", 9, "修复了计时", "com.other.app")
        val activity = start().get()
        awaitCheck(activity)
        assertNull(ShadowToast.getLatestToast())
        assertEquals("检查更新失败：更新包名不匹配：com.other.app", checkByHand(activity))
    }

    /**
     * Writes name.json and name.apk under a folder named for the app package and returns the APK
     * bytes, each one its index cut to a byte. The packageName inside the JSON may differ from the
     * folder.
     */
    private fun release(name: String, code: Int, notes: String, packageName: String = PACKAGE): ByteArray {
        val folder = File(releases, PACKAGE).apply { mkdirs() }
        File(folder, "$name.json").writeText(
            JSONObject().put("packageName", packageName).put("versionName", name).put("versionCode", code)
                .put("minSdk", 26).put("notes", notes).toString()
        )
        return ByteArray(3 * 1024) { it.toByte() }.also { File(folder, "$name.apk").writeBytes(it) }
    }

    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    // As a person asks: the settings screen's "检查更新".
    private fun checkByHand(activity: Activity): String? {
        listOf("设置", "检查更新").forEach { text ->
            val label = views(activity.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == text }
            // A label may not be clickable itself, so the walk climbs parents to the first one
            // with a click listener.
            generateSequence<View>(label) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        }
        awaitCheck(activity)
        return ShadowToast.getTextOfLatestToast()
    }

    // The check runs on the controller's worker and posts its result to the main looper; an
    // automatic check shows nothing when it ends, so the activity's controller is watched.
    private fun awaitCheck(activity: Activity) {
        val updates = MainActivity::class.java.declaredFields
            .single { it.type == AppUpdateController::class.java }.apply { isAccessible = true }.get(activity)
        val checking = AppUpdateController::class.java.getDeclaredField("checking").apply { isAccessible = true }
        await { !checking.getBoolean(updates) }
    }

    private fun await(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            // Each pass advances the main looper 100 ms and then sleeps 10 ms of real time so the
            // worker can finish. The 20 s deadline is measured in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "the controller did not answer in time" }
            Thread.sleep(10)
        }
    }

    private fun texts(view: View) = views(view).filterIsInstance<TextView>().map { it.text.toString() }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private companion object {
        const val PACKAGE = "com.solrora.focus"
    }
}
