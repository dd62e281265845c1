package com.pelradex

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.pelradex.app.MainActivity
import com.pelradex.stubs.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as a user does, with Robolectric as its host: points the app's `baseUrl` setting
 * at the notes server (-Dapp.baseUrl, or a stand-in it starts itself, -Dapp.dev=true for dev mode),
 * launches MainActivity, waits for the screen to settle, prints the texts on screen and saves a PNG.
 * Not part of the default test run: mvn test -Dtest=AppRunner -Dapp.baseUrl=http://127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRunner {
    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        Host.install(app)
        val base = System.getProperty("app.baseUrl")?.takeIf { it.isNotBlank() }
            ?: StubServer(0, dev = System.getProperty("app.dev") == "true").start()
        Host.pointAt(app, base)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val until = System.currentTimeMillis() + (System.getProperty("app.settleMs") ?: "4000").toLong()
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Host.startServices(app)
            Thread.sleep(50)
        }
        println("---- screen texts (server $base) ----")
        screenTexts(activity.window.decorView).forEach { println(it) }
        val decor = activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        val out = File(System.getProperty("screenshot.dir", "target"), "app-screen.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screenshot: ${out.absolutePath} ----")
    }

    companion object {
        fun screenTexts(root: View): List<String> {
            fun View.findRoot(): ViewRootForTest? = when {
                this is ViewRootForTest -> this
                this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findRoot() }
                else -> null
            }
            fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
            val owner = root.findRoot()?.semanticsOwner ?: return emptyList()
            return owner.unmergedRootSemanticsNode.all().mapNotNull { n ->
                (n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
                    ?: n.config.getOrNull(SemanticsProperties.EditableText)?.text)?.takeIf { it.isNotBlank() }
            }
        }
    }
}
