package com.obmebex.android.jobsearch

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import com.obmebex.android.jobsearch.error.startStandIn
import com.obmebex.android.jobsearch.home.LaunchNav
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (not a test; surefire runs it only when named): starts the stand-in server, then
 * the activity named by -Dapp.activity (default LaunchActivity) with the extras of -Dapp.extras
 * ("key=value;key2=value2") or, with -Dapp.destination (an id of res/xml/nav_graph.xml), LaunchActivity's
 * nav host at that destination with those extras as its arguments; lets it settle, prints the visible
 * texts and writes a PNG of the window to -Dapp.png (default target/app-window.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRunner {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // the app's home-page and API-server settings (debug environment settings) point it at the stand-in
        val server = startStandIn(context)
        println("stand-in server: ${server.baseUrl}")
        val name = System.getProperty("app.activity")?.takeIf { it.isNotBlank() } ?: LaunchActivity::class.java.name
        // A name relative to the app package is tried first, then the name as a full class name,
        // so "LaunchActivity" and the full default both resolve.
        val intent = Intent(context, runCatching { Class.forName("${context.packageName}.$name") }.getOrElse { Class.forName(name) })
        // Entries without '=' are skipped.
        System.getProperty("app.extras")?.split(';')?.filter { it.contains('=') }?.forEach {
            // limit = 2 keeps '=' inside a value: "q=a=b" gives key q and value "a=b".
            val (key, value) = it.split('=', limit = 2)
            // Only the exact strings true and false become boolean extras; everything else,
            // numbers included, stays a String.
            when (value) { "true", "false" -> intent.putExtra(key, value.toBoolean()); else -> intent.putExtra(key, value) }
        }
        val destination = System.getProperty("app.destination")?.takeIf { it.isNotBlank() }
        @Suppress("UNCHECKED_CAST")
        val activity = if (destination != null) LaunchNav().open(context.resources.getIdentifier(destination, "id", context.packageName), intent.extras).activity
        else Robolectric.buildActivity(intent.component!!.className.let { Class.forName(it) } as Class<Activity>, intent).setup().get()
        // Several passes, so work posted while the looper ran also gets its turn before the window
        // is read.
        repeat(5) { idle() }

        val root = activity.window.decorView
        println("activity: ${activity.javaClass.name}")
        visibleTexts(root).forEach { println("text: $it") }
        // A window that was never laid out has size 0, and createBitmap throws for a zero width or
        // height.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("app.png") ?: "target/app-window.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("window: ${png.absolutePath}")
        server.stop()
    }
}
