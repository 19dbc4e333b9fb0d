// The app's start command (see README): plays the Android host's part under Robolectric, and no more. It starts
// the stand-in server, points the app at it (se.dradatec.apiBase), launches MainActivity through the manifest (the
// real Play4TvApp and AppContainer), waits for the home screen and prints the texts it shows, then stops.
// Not a test: it asserts nothing, and `mvn test` does not run it (its name matches no test pattern).
package se.dradatec.stubs

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import se.dradatec.MainActivity

@RunWith(AndroidJUnit4::class)
class AppStart {
    @get:Rule(order = 0) val stub = StubServer()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        app.waitUntil(30_000) {
            app.onAllNodesWithText("Loading", substring = true).fetchSemanticsNodes().isEmpty()
        }
        app.waitForIdle()
        println("== Play4TV home screen (stand-in server at ${stub.baseUrl}) ==")
        print(app.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }

    private fun print(node: SemanticsNode) {
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        texts.forEach { println(it) }
        node.children.forEach { print(it) }
    }
}
