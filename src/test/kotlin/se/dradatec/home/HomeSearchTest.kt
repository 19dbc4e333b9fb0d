/*
 * Launches MainActivity per test through ActivityScenario against StubServer, and checks Home's
 * failure and retry as well as live search. No activity starts with the rules, so a test can first
 * swap the server's dispatcher to fail every call or to delay one search. It keeps the original
 * dispatcher and puts it back before the step that needs real answers.
 */
package se.dradatec.home

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import se.dradatec.MainActivity
import se.dradatec.stubs.StubServer

/** HOME's load and retry, and live search, through MainActivity on the stand-in server. */
@RunWith(AndroidJUnit4::class)
class HomeSearchTest {
    @get:Rule(order = 0) val stub = StubServer()
    /**
     * An empty rule launches no activity itself; each test launches its own, and the scenario's
     * use block closes it.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        // Moves the main looper's clock on, so the search's debounce runs without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** With the server failing, HOME shows the error screen; Retry, once it answers, loads the rows. */
    @Test fun failedLoadShowsErrorAndRetryLoadsRows() {
        // The original is kept so that Retry can be answered by StubServer's normal responses.
        val served = stub.server.dispatcher
        stub.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(503)
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("Retry")
            // The dispatcher is restored before the click, so the retried load gets real data.
            stub.server.dispatcher = served
            compose.onNodeWithText("Retry").performClick()
            waitForText("Popular series")
            compose.onNodeWithText("Harbour Lights").assertExists()
        }
    }

    /** A query with no hits says so; a title's query finds it, and the hit opens its details. */
    @Test fun searchShowsNoResultsThenFindsTitleThatOpensDetails() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("Search")
            compose.onNodeWithText("Search").performClick()
            val field = compose.onNode(hasSetTextAction())
            // StubServer matches queries as case-insensitive substrings of titles, and the test
            // expects no title to contain this text.
            field.performTextInput("zzqx")
            waitForText("No results", substring = true)
            // Replacement leaves only Fjord in the field, and the lower-cased match finds The
            // Silent Fjord.
            field.performTextReplacement("Fjord")
            waitForText("The Silent Fjord")
            compose.onNodeWithText("The Silent Fjord").performClick()
            waitForText("Add to My List")
        }
    }

    /** A newer query's results stay when an earlier, slower search answers after them. */
    @Test fun slowEarlierSearchDoesNotReplaceNewerResults() {
        val served = stub.server.dispatcher
        // The latch is counted down when the Fjord search reaches the server, so the query is
        // changed only while that answer is held back.
        val slowAsked = CountDownLatch(1)
        stub.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = served.dispatch(request).apply {
                // The body is cloned because readUtf8 consumes a buffer. A matching answer has its
                // headers delayed by 1 s.
                if ("Fjord" in request.body.clone().readUtf8()) { slowAsked.countDown(); setHeadersDelay(1, TimeUnit.SECONDS) }
            }
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("Search")
            compose.onNodeWithText("Search").performClick()
            val field = compose.onNode(hasSetTextAction())
            field.performTextInput("Fjord")
            compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); slowAsked.count == 0L }
            field.performTextReplacement("Kitchen")
            waitForText("Mountain Kitchen")
            // This real wait outlasts the 1 s delay, so the late Fjord answer has arrived. The
            // looper and Compose are then idled so that anything it posted is applied.
            Thread.sleep(2_000)
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            assertTrue(compose.onAllNodesWithText("The Silent Fjord").fetchSemanticsNodes().isEmpty())
        }
    }
}
