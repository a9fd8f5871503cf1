package com.solrora.focus

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import stubs.AndroidKeyStoreStub
import stubs.GitHubStub
import stubs.StubServer
import stubs.UpdateStub

/**
 * The README's start command, not a test (surefire's default includes don't match it): the app
 * started in its host as a person starts it on a phone, then what its screen shows, as PNGs under
 * target/start/ and as the visible texts on standard output. `-Dscreen=<nav entry>` opens a screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    private val app = RuntimeEnvironment.getApplication()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    @Test
    fun start() {
        AndroidKeyStoreStub.install()
        StubServer.start(mapOf("api.github.com" to GitHubStub(GITHUB_TOKEN, GITHUB_REPO), "updates.example" to UpdateStub(File("target/releases"))))
        try {
            ShadowSettings.setCanDrawOverlays(true)
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
            val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
            settle()
            System.getProperty("screen")?.takeIf { it.isNotBlank() }?.let { screen ->
                val entry = texts(activity.window.decorView).firstOrNull { it.text.toString().trim().equals(screen.trim(), true) }
                if (entry == null) println("No entry \"$screen\" on the screen.") else clickable(entry).performClick()
                settle()
            }
            show(activity.window.decorView)
        } finally {
            StubServer.stop()
        }
    }

    /** The host's part while the app settles: its looper runs and the services it starts run. */
    private fun settle() = repeat(30) {
        Thread.sleep(100) // the app's own background threads (sync, update check) run in real time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val service = services.getOrPut(intent.component!!.className) {
                Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create()
            }
            service.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** Each window on the screen, the activity's first: a PNG under target/start/ and its texts in order. */
    private fun show(activityWindow: View) {
        val dir = File("target/start").apply { deleteRecursively(); mkdirs() }
        val windows = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }.sortedBy { it !== activityWindow }
        windows.forEachIndexed { i, root ->
            val type = (root.layoutParams as? WindowManager.LayoutParams)?.type
            val name = when {
                root === activityWindow -> "activity"
                type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY -> "overlay-$i"
                else -> "window-$i"
            }
            val png = File(dir, "$name.png")
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== $name ${root.width}x${root.height}: ${png.absolutePath}")
            texts(root).filter { it.getGlobalVisibleRect(Rect()) }.forEach { println(it.text.ifEmpty { it.hint }) }
        }
    }

    /** The shown texts under [view], scrolled into sight or not, in the order the view tree holds them. */
    private fun texts(view: View): List<TextView> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view).filter { it.text.isNotEmpty() || !it.hint.isNullOrEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun clickable(view: View): View = if (view.isClickable || view.parent !is View) view else clickable(view.parent as View)

    private companion object {
        // The GitHub stand-in's one account: the app reaches it once sync is set up with these.
        const val GITHUB_TOKEN = "start-token"
        const val GITHUB_REPO = "owner/notes"
    }
}
