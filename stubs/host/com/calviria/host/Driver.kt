// Stand-in for the device's screen and the user's finger: launches MainActivity under Robolectric
// and performs steps on it (click, long click, toggle, type, back, screenshot), reporting what the screen
// shows, a toast and any activity the app asked the device to start. Used by the start
// (com.calviria.host.Start) and by the tests as a JUnit rule.
package com.calviria.host

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsNode
import androidx.datastore.preferences.core.edit
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calviria.app.MainActivity
import com.calviria.app.data.preferences.UserPreferences
import com.calviria.app.data.preferences.dataStore
import com.calviria.app.data.preferences.userDataStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class Driver : TestRule {
    val compose: ComposeTestRule = createEmptyComposeRule()
    lateinit var activity: MainActivity
        private set
    val media: File get() = HostApp.mediaDir

    override fun apply(base: Statement, description: Description): Statement = compose.apply(base, description)

    /**
     * Starts the app as freshly installed (the preference stores outlive a test's files in this
     * process, so they are emptied); onboarded = null leaves onboarding as the stores have it.
     */
    fun launch(onboarded: Boolean? = true) {
        val context = ApplicationProvider.getApplicationContext<Context>()
        onboarded?.let { done ->
            runBlocking {
                context.userDataStore.edit { it.clear() }
                context.dataStore.edit { it.clear() }
                UserPreferences(context).setOnboardingCompleted(done)
            }
        }
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        compose.waitForIdle()
    }

    private fun matcher(text: String) = hasText(text) or hasContentDescription(text)

    /**
     * The first node showing this text (or described by it), scrolled into view if a list holds it,
     * or waited for while the screen is still loading; while a dialog shows, the dialog's node.
     */
    fun find(text: String) = compose.onAllNodes(matcher(text)).let { nodes ->
        if (nodes.fetchSemanticsNodes().isEmpty()) {
            compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.forEach { i ->
                runCatching { compose.onAllNodes(hasScrollToNodeAction())[i].performScrollToNode(matcher(text)) }
            }
            waitFor(text)
        }
        compose.onAllNodes(matcher(text) and hasAnyAncestor(isDialog())).takeIf { it.fetchSemanticsNodes().isNotEmpty() }
            ?: compose.onAllNodes(matcher(text))
    }.onFirst()

    fun click(text: String) = step { find(text).performClick() }
    fun longClick(text: String) = step { find(text).performTouchInput { longClick() } }
    /** Flips the switch in the row that shows the text. */
    fun toggle(text: String) = step {
        find(text)
        compose.onAllNodes(isToggleable() and hasParent(matcher(text))).onFirst().performClick()
    }
    fun type(text: String) = step {
        val focused = compose.onAllNodes(hasSetTextAction() and SemanticsMatcher.expectValue(SemanticsProperties.Focused, true))
        (if (focused.fetchSemanticsNodes().isNotEmpty()) focused else compose.onAllNodes(hasSetTextAction()))
            .onFirst().performTextInput(text)
    }
    fun back() = step { activity.onBackPressedDispatcher.onBackPressed() }

    private fun step(action: () -> Unit) {
        action()
        compose.waitForIdle()
    }

    /** Lets the app's main thread and its background work run until the text shows. */
    fun waitFor(text: String, timeoutMs: Long = 10_000) =
        waitUntil(timeoutMs, { "'$text' did not show within $timeoutMs ms: ${texts()}" }) {
            compose.onAllNodes(matcher(text)).fetchSemanticsNodes().isNotEmpty()
        }

    /** Runs the main thread's queue, where the app's collectors resume, until the condition holds. */
    fun waitUntil(timeoutMs: Long = 10_000, failure: () -> String = { "not within $timeoutMs ms: ${texts()}" }, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end, failure)
            Thread.sleep(20)
            // State the app wrote off the main thread (loaded images, stored preferences)
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
        }
    }

    /** Every text and description on screen, dialogs included, in drawing order. */
    fun texts(): List<String> = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { collect(it) }.distinct()

    private fun collect(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            node.children.flatMap { collect(it) }

    /** The activity's window drawn into target/<name> (dialogs are windows of their own). */
    fun shot(name: String): File {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return File("target", name).also { file ->
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()
    fun startedActivity(): Intent? = shadowOf(activity).nextStartedActivity
}
