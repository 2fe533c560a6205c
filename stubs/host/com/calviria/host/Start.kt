// The start: runs MainActivity under Robolectric (the host) with the media-store stand-in and
// performs the steps given on the command line (./start click:Albums shot:albums.png ...),
// printing after each step the texts on screen, a toast if one showed and any activity started.
package com.calviria.host

import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
                "type" -> app.type(arg)
                "back" -> app.back()
                "wait" -> app.waitFor(arg)
                "shot" -> println("screenshot: ${app.shot(arg).absolutePath}")
                else -> error("Unknown step '$step' (click:, longclick:, type:, back, wait:, shot:)")
            }
            report(step)
        }
    }

    private var lastToast: String? = null

    private fun report(step: String) {
        println("== $step")
        println(app.texts().joinToString(" | "))
        app.lastToast()?.takeIf { it != lastToast }?.let { lastToast = it; println("toast: $it") }
        app.startedActivity()?.let { println("started: $it") }
    }
}
