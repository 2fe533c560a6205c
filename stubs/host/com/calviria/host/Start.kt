// The start: runs MainActivity under Robolectric (the host) with the media-store stand-in and
// performs the steps given on the command line (./start click:Albums shot:albums.png ...),
// printing after each step the texts on screen, a toast if one showed, the wallpaper if the app set
// one and any activity started. Each step ends once the app's background work has settled.
package com.calviria.host

import android.app.WallpaperManager
import android.graphics.Bitmap
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(StartRun::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        // Robolectric leaves non-daemon threads (main looper, WorkManager executors) behind
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** Not a surefire test (the name doesn't end in Test): run by Start. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRun {
    @get:Rule
    val app = Driver()

    @Test
    fun run() {
        val steps = System.getProperty("calviria.steps")?.let { File(it) }?.takeIf { it.exists() }?.readLines().orEmpty()
        app.launch(onboarded = null)
        report("start")
        for (step in steps.filter { it.isNotBlank() }) {
            val arg = step.substringAfter(':', "")
            when (step.substringBefore(':')) {
                "click" -> app.click(arg)
                "longclick" -> app.longClick(arg)
                "toggle" -> app.toggle(arg)
                "type" -> app.type(arg)
                "back" -> app.back()
                "wait" -> app.find(arg)
                "shot" -> println("screenshot: ${app.shot(arg).absolutePath}")
                else -> error("Unknown step '$step' (click:, longclick:, toggle:, type:, back, wait:, shot:)")
            }
            report(step)
        }
        // Work still running now fails once Robolectric takes the device down: the run is over, it ends quietly
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
    }

    private var lastToast: String? = null
    private var lastWallpaper: Bitmap? = null

    /**
     * A person's pace: the step ends once the app's coroutine threads have been idle for half a second
     * (the main looper and the state they apply run meanwhile), or after 20 s of a screen that keeps busy.
     */
    private fun settle() {
        var idleSince = System.currentTimeMillis()
        runCatching {
            app.waitUntil(20_000) {
                val busy = Thread.getAllStackTraces().keys
                    .any { it.name.startsWith("DefaultDispatcher-worker") && it.state == Thread.State.RUNNABLE }
                if (busy) idleSince = System.currentTimeMillis()
                System.currentTimeMillis() - idleSince > 500
            }
        }
    }

    private fun report(step: String) {
        settle()
        println("== $step")
        println(app.texts().joinToString(" | "))
        app.lastToast()?.takeIf { it != lastToast }?.let { lastToast = it; println("toast: $it") }
        shadowOf(WallpaperManager.getInstance(app.activity)).getBitmap(WallpaperManager.FLAG_SYSTEM)
            ?.takeIf { it !== lastWallpaper }?.let { lastWallpaper = it; println("wallpaper: ${it.width}x${it.height}") }
        app.startedActivity()?.let { println("started: $it") }
    }
}
