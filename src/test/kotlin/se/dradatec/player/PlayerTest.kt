/*
 * Tests the player screen with a real ExoPlayer fed by StubServer's DASH manifests and segments.
 * Most tests skip navigation: play() builds a PlayerViewModel for an id, sets PlayerScreen as the
 * whole activity content and waits until the state leaves Loading, so the test holds the view
 * model and its player. until() idles the main looper on every poll, because coroutine resumptions
 * and player callbacks are posted there. Whether /play accepts a call depends on the refresh token
 * that is put into or cleared from the container's token store.
 */
package se.dradatec.player

import android.os.Looper
import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.C
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import se.dradatec.MainActivity
import se.dradatec.Play4TvApp
import se.dradatec.stubs.StubServer
import se.dradatec.ui.player.PlayerScreen
import se.dradatec.ui.player.PlayerViewModel
import se.dradatec.ui.player.PlayerViewModel.UiState.Ready
import se.dradatec.ui.theme.Play4TvTheme

/** The player on the stand-in, on a TV-sized screen: playback, OSD, remote keys, track pick, resume and errors. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp")
class PlayerTest {
    @get:Rule(order = 0) val stub = StubServer()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * This is a getter because the activity exists only once the compose rule has launched it.
     */
    private val app get() = (compose.activity.application as Play4TvApp).container

    private fun signIn(on: Boolean = true) =
        runBlocking { if (on) app.tokens.setRefreshToken(StubServer.ACCOUNT_TOKEN) else app.tokens.clear() }

    /** Waits for [done], running the main looper meanwhile (coroutines on Main resume there). */
    private fun until(done: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    private fun await(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Shows PlayerScreen for [id] in the running app, with its view model at hand. */
    private fun play(id: String): PlayerViewModel {
        // The view model is built directly, not through a ViewModelProvider, so it outlives any
        // screen the test sets.
        val vm = PlayerViewModel(app, id)
        compose.activity.setContent { Play4TvTheme { PlayerScreen(id, onExit = {}, viewModel = vm) } }
        // This returns on Ready and on an error state alike; callers check which one it is.
        until { vm.state.value !is PlayerViewModel.UiState.Loading }
        return vm
    }

    /** A remote key press as the activity gets it. */
    private fun key(code: Int) = compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))

    /** Home > series > first episode plays the manifest that /play returned, under the OSD title line. */
    @Test fun episodeFromDetailsPlaysReturnedManifestWithTitleLine() {
        signIn()
        await("Harbour Lights")
        compose.onNodeWithText("Harbour Lights").performClick()
        await("E1 · Episode 1")
        compose.onNodeWithText("E1 · Episode 1").performClick()
        await("Harbour Lights  ·  S1 E1  ·  Episode 1")
        val paths = mutableListOf<String>()
        // Each poll drains StubServer's queue into paths until the manifest has been fetched. The
        // assertion after the loop then checks that a /play call for the episode is among those
        // paths.
        until {
            generateSequence { stub.server.takeRequest(0, TimeUnit.SECONDS) }.forEach { paths += it.path!! }
            "/manifest/$EPISODE.mpd" in paths
        }
        assertTrue(paths.any { it.startsWith("/play/$EPISODE?") })
    }

    /** No token: the login message without retry; geo-blocked and not-entitled items: theirs with retry. */
    @Test fun playbackRefusalsShowTheirMessageAndRetryOnlyWhenItCanHelp() {
        signIn(false)
        play(EPISODE)
        await("Sign-in required — open Settings and scan the QR code with your phone.")
        assertTrue(compose.onAllNodesWithText("Retry").fetchSemanticsNodes().isEmpty())
        signIn()
        for ((id, message) in listOf(
            "movie-geo" to "This stream is only available in Sweden (geo-blocked).",
            "movie-plus" to "Requires the premium tier: this account has no such subscription",
        )) {
            play(id)
            // movie-plus shows StubServer's message with its upsellTier filled in, so premium
            // gives "Requires the premium tier: …".
            await(message)
            compose.onNodeWithText("Retry").assertExists()
        }
    }

    /** On the first OSD, Subtitles lists the player's track and a pick overrides the selector; Right with the OSD hidden seeks 10 s and brings it back. */
    @Test fun subtitlePickOnFirstOsdSetsOverrideAndRightKeySeeksWithOsdHidden() {
        signIn()
        val vm = play(EPISODE)
        val player = vm.player!!
        // The media item's URI is the manifestUrl that /play returned: the base URL plus
        // /manifest/<id>.mpd.
        assertEquals("${stub.baseUrl}/manifest/$EPISODE.mpd", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // Waits until the player has parsed the manifest's text track before the menu is opened.
        until { player.currentTracks.containsType(C.TRACK_TYPE_TEXT) }
        compose.onNodeWithText("Subtitles").performClick()
        await("SV (subtitles-sv)")
        compose.onNodeWithText("SV (subtitles-sv)").performClick()
        // single() requires exactly one override, so the pick set one override and no more.
        val override = (player.trackSelector as DefaultTrackSelector).parameters.overrides.values.single()
        assertEquals(C.TRACK_TYPE_TEXT, override.type)
        key(KeyEvent.KEYCODE_BACK)
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText("Subtitles").fetchSemanticsNodes().isEmpty())
        val at = player.currentPosition
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        // The seek is read back at once and must be exactly 10 000 ms on, so a position of 2 000
        // must become 12 000.
        assertEquals(at + 10_000, player.currentPosition)
        await("Subtitles")
    }

    /** The screen leaving and coming back while its view model lives on (as over a configuration change) plays again. */
    @Test fun screenComposedAgainOverSurvivingViewModelPlaysAgain() {
        signIn()
        val vm = play(EPISODE)
        compose.activity.setContent { }
        // Removing the screen makes the view model release its player, which shows as player
        // turning null.
        until { vm.player == null }
        compose.activity.setContent { Play4TvTheme { PlayerScreen(EPISODE, onExit = {}, viewModel = vm) } }
        await("Harbour Lights  ·  S1 E1  ·  Episode 1")
        assertTrue(vm.player != null)
    }

    /** A saved position is resumed only past 30 s and short of 95 % of the duration. */
    @Test fun savedPositionResumesOnlyPast30sAndShortOfTheEnd() {
        signIn()
        // Each pair maps a saved position to the expected start, with a 60 000 ms duration. 40 000
        // is resumed. 30 000 is not past 30 s, and 57 000 is 95 % of 60 000, so it is not short of
        // the end; both of those start at 0.
        for ((saved, start) in listOf(40_000L to 40_000L, 30_000L to 0L, 57_000L to 0L)) {
            runBlocking { app.progress.save(RESUMED, saved, 60_000) }
            val vm = PlayerViewModel(app, RESUMED)
            until { vm.state.value is Ready }
            assertEquals(start, (vm.state.value as Ready).startPositionMs)
            assertEquals(start, vm.player!!.currentPosition)
            // Frees this round's player before the next view model makes its own.
            vm.releasePlayer()
        }
    }

    private companion object {
        /**
         * These ids follow StubServer's generated form, <season id>-ep-<n>.
         */
        const val EPISODE = "season-1-1-ep-1"
        const val RESUMED = "season-1-1-ep-3"
    }
}
