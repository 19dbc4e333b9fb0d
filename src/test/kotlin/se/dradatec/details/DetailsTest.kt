/*
 * Checks the details screen by driving the real MainActivity against StubServer. Each test stores
 * a refresh token, clicks a Home card, waits for text and then asserts on the nodes shown. Whether
 * a playback call went out is judged from the requests StubServer recorded, which requested()
 * drains into one list kept for the whole test.
 */
package se.dradatec.details

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import se.dradatec.MainActivity
import se.dradatec.Play4TvApp
import se.dradatec.stubs.StubServer

/** DETAILS of a movie and of a series, opened from a HOME card on the stand-in (a screen where HOME's rows fit). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h1080dp")
class DetailsTest {
    /**
     * Order 0 starts StubServer first, so its base-URL system property is set before the activity
     * and its app container start.
     */
    @get:Rule(order = 0) val stub = StubServer()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * This is an exact, case-sensitive match on the merged tree, and it is true as soon as one
     * node carries the text.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun await(text: String) = compose.waitUntil(10_000) { shown(text) }

    /** Signed in (so a player would ask /play), clicks [title]'s HOME card and waits for [until]. */
    private fun open(title: String, until: String) {
        // The token is stored before any click, so the app counts as signed in; StubServer's token
        // endpoint accepts ACCOUNT_TOKEN.
        runBlocking { (compose.activity.application as Play4TvApp).container.tokens.setRefreshToken(StubServer.ACCOUNT_TOKEN) }
        await(title)
        compose.onNodeWithText(title).performClick()
        await(until)
    }

    /**
     * takeRequest removes what it returns, and with timeout 0 it gives null at once on an empty
     * queue, which ends the sequence. The list keeps earlier paths, so later calls still see them.
     */
    private val paths = mutableListOf<String>()
    /** Every path the stand-in has been asked for so far. */
    private fun requested(): List<String> =
        paths.apply { generateSequence { stub.server.takeRequest(0, TimeUnit.SECONDS) }.forEach { add(it.path!!) } }

    @Test fun movieShowsTitleSubtitleAndPlayThatOpensThePlayer() {
        open("The Silent Fjord", "Play")
        compose.onNodeWithContentDescription("The Silent Fjord").assertExists()
        // The runtime part comes from StubServer's durationSeconds / 60 in whole minutes, so 5400
        // s gives 90 min.
        compose.onNodeWithText("2021  ·  Thriller  ·  IMDb 7.1  ·  90 min").assertExists()
        compose.onNodeWithText("Play").performClick()
        compose.waitUntil(10_000) { requested().any { it.startsWith("/play/movie-plain?") } }
    }

    /** A paid-tier movie and a not-yet-playable one say why, and offer no Play. */
    @Test fun calloutReplacesPlayWhenNotPlayable() {
        for ((title, callout) in listOf(
            "Golden Summer" to "Requires Premium — upgrade your TV4 Play plan",
            "Winter Orbit" to "Unavailable until 24 Dec 2099 20:00",
        )) {
            open(title, callout)
            assertFalse(shown("Play"))
            compose.onNodeWithContentDescription("Back").performClick()
        }
    }

    /** Season 1 lists all 60 episodes (two pages); Season 2 lists its own; its upsell episode plays nothing. */
    @Test fun seriesListsSeasonEpisodesAndUpsellEpisodeDoesNotPlay() {
        open("Harbour Lights", "E1 · Episode 1")
        // The episode list is the one node with a vertical scroll range. performScrollToNode fails
        // if no child of it matches.
        val list = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        list.performScrollToNode(hasText("E60 · Episode 60"))
        list.performScrollToNode(hasText("Season 2"))
        compose.onNodeWithText("Season 2").performClick()
        await("E1 · The Return")
        compose.onNodeWithText("E2 · Fog Over the Pier").performClick()
        compose.waitForIdle()
        assertTrue(shown("E2 · Fog Over the Pier"))
        // requested() returns every request of the test, so no /play/ path at any point means
        // clicking the upsell episode never started playback.
        assertTrue(requested().none { it.startsWith("/play/") })
    }
}
