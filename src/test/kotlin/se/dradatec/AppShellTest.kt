/*
 * Starts MainActivity under Robolectric against a local HTTP server and checks two things. Home
 * must render the start-page panels and their cards, and a refresh token passed as an intent extra
 * must reach the token store.
 */
package se.dradatec

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import se.dradatec.stubs.StubServer

/** The app as Android starts it, against the stand-in server. */
@RunWith(AndroidJUnit4::class)
class AppShellTest {
    /**
     * Order 0 brings the server up before the compose rule launches the activity, whose Home
     * starts loading at once.
     */
    @get:Rule(order = 0) val stub = StubServer()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /** Launch opens HOME, which lists every start-page panel by title with its cards. */
    @Test fun launchOpensHomeWithPanelRowsAndCards() {
        // Home loads asynchronously, so the test waits up to 10 s for the first panel title before
        // asserting.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Popular series").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Harbour Lights").assertExists()
        compose.onNodeWithText("Mountain Kitchen").assertExists()
        // The vertical list is found as the scrollable node that contains the first panel. Later
        // panels may not be composed until scrolled to, hence performScrollToNode before each
        // check.
        val list = compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Popular series")))
        list.performScrollToNode(hasText("Movies"))
        compose.onNodeWithText("The Silent Fjord").assertExists()
        list.performScrollToNode(hasText("Live now"))
        compose.onNodeWithText("Morning News Live").assertExists()
    }

    /** The tv4_refresh_token extra is stored, trimmed, at launch and when a running app gets a new intent. */
    @Test fun tokenIntentIsStoredAtLaunchAndOnNewIntent() {
        val tokens = (compose.activity.application as Play4TvApp).container.tokens
        // Clearing first makes the later match prove this test's own write, not a value left over.
        runBlocking { tokens.clear() }
        val start = Intent(compose.activity, MainActivity::class.java).putExtra(EXTRA, " rt-launch ")
        // A second activity is built directly from the intent, so the launch path sees the token
        // in its starting intent.
        val controller = Robolectric.buildActivity(MainActivity::class.java, start).setup()
        fun awaitToken(want: String) {
            val until = System.currentTimeMillis() + 5_000
            // The write is asynchronous. The main looper is idled until the expected value appears
            // or 5 s pass, and the value is then asserted once more so that a timeout fails with
            // both values shown.
            while (runBlocking { tokens.refreshToken() } != want && System.currentTimeMillis() < until) {
                shadowOf(Looper.getMainLooper()).idle()
            }
            assertEquals(want, runBlocking { tokens.refreshToken() })
        }
        // The leading and trailing spaces of the extra must be gone.
        awaitToken("rt-launch")
        controller.newIntent(Intent(start).putExtra(EXTRA, "rt-new"))
        awaitToken("rt-new")
        // Tears the extra activity down so it does not outlive the test.
        controller.pause().stop().destroy()
    }

    private companion object {
        const val EXTRA = "tv4_refresh_token"
    }
}
