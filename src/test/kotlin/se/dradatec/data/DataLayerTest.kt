/*
 * Checks the data layer through a fresh AppContainer against a local HTTP server: access-token
 * caching and rotation, one retry after a 401, mapping of playback errors to PlaybackException
 * kinds, GraphQL error entries, episode paging, JSON nulls and blank searches. Assertions read the
 * server's request log through paths(), which drains the log, so each check covers only the
 * requests since the previous one.
 */
package se.dradatec.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import se.dradatec.di.AppContainer
import se.dradatec.stubs.StubServer

/** Rules of Tv4Api and TokenStore, as AppContainer joins them, against the stand-in server. */
@RunWith(AndroidJUnit4::class)
class DataLayerTest {
    @get:Rule val stub = StubServer()
    private lateinit var app: AppContainer

    @Before fun setUp() {
        // A new container per test, built on the test application context.
        app = AppContainer(ApplicationProvider.getApplicationContext())
    }

    /** Paths of the requests the server got since the last call. */
    private fun paths() = generateSequence { stub.server.takeRequest(0, TimeUnit.SECONDS) }.map { it.requestUrl!!.encodedPath }.toList()

    /**
     * Stores a refresh token, which is all the API needs to act as signed in. The default is the
     * server's ACCOUNT_TOKEN.
     */
    private fun signedIn(refresh: String = StubServer.ACCOUNT_TOKEN) = runBlocking { app.tokens.setRefreshToken(refresh) }

    private inline fun <reified E : Throwable> failsWith(crossinline block: suspend () -> Unit): E {
        // Returns the throwable only when it is of type E; any other throwable is rethrown so the
        // test shows its own failure.
        try { runBlocking { block() } } catch (e: Throwable) { if (e is E) return e; throw e }
        // error gives the function a Nothing ending, so no E has to be returned after fail.
        fail("expected ${E::class.simpleName}"); error("")
    }

    @Test fun accessTokenIsCachedUntilAMinuteBeforeExpiryAndExchangeMayReplaceRefreshToken() = runBlocking {
        signedIn()
        val first = app.api.accessToken()
        // The second call is served from the cache: only one exchange reaches the server, and the
        // stored refresh token is unchanged.
        assertEquals(first, app.api.accessToken())
        assertEquals(listOf("/v2/auth/token"), paths())
        assertEquals(StubServer.ACCOUNT_TOKEN, app.tokens.refreshToken())

        // This account's access tokens live 30 s: within a minute of expiry, so each call exchanges.
        signedIn("rt-short-0003")
        // Two calls give two exchanges and two different tokens.
        assertNotEquals(app.api.accessToken(), app.api.accessToken())
        assertEquals(listOf("/v2/auth/token", "/v2/auth/token"), paths())

        // This account's exchange hands out a new refresh token, which replaces the stored one.
        signedIn("rt-rotating-0002")
        val rotating = app.api.accessToken()
        // After one exchange the stored refresh token differs from the one signed in with, and the
        // next call is served from the cache again.
        assertNotEquals("rt-rotating-0002", app.tokens.refreshToken())
        assertEquals(rotating, app.api.accessToken())
        assertEquals(listOf("/v2/auth/token"), paths())
    }

    @Test fun playbackRetriesA401OnceWithAFreshToken() = runBlocking {
        signedIn()
        // A token the server never issued, cached as valid for 3600 s. The API uses it without
        // exchanging first and gets a 401.
        app.tokens.cacheAccessToken("at-not-issued", 3600)
        val pb = app.api.playback("movie-drm")
        // Exactly one retry: the failed play, one exchange, then the second play.
        assertEquals(listOf("/play/movie-drm", "/v2/auth/token", "/play/movie-drm"), paths())
        assertTrue(pb.manifestIsDash && pb.isDrmProtected)
        assertNotNull(pb.licenseUrl)
    }

    @Test fun playbackErrorsMapByStatusAndErrorCode() {
        signedIn()
        failsWith<PlaybackException.LoginRequired> { app.api.playback("movie-login") }
        failsWith<PlaybackException.GeoBlocked> { app.api.playback("movie-geo") }
        val paid = failsWith<PlaybackException.NotEntitled> { app.api.playback("movie-plus") }
        // The NotEntitled message has to mention premium.
        assertTrue(paid.message!!.contains("premium"))
        failsWith<PlaybackException.Unavailable> { app.api.playback("movie-gone") }
    }

    @Test fun noStoredTokenNeedsLoginBeforeAnyRequest() {
        runBlocking { app.tokens.clear() }
        failsWith<PlaybackException.LoginRequired> { app.api.playback("movie-plain") }
        // No requests at all: LoginRequired is raised before any exchange or play call.
        assertEquals(0, stub.server.requestCount)
    }

    @Test fun graphQlErrorsEntryFailsTheCall() {
        // A GraphQL response with an errors entry fails as an IOException that carries that
        // entry's message.
        val e = failsWith<IOException> { app.api.episodes("season-gone") }
        assertEquals("Season season-gone not found", e.message)
    }

    @Test fun episodesAreCollectedAcrossPagesInOrder() = runBlocking {
        val all = app.api.episodes("season-1-1")
        // Sixty episodes, numbered 1 to 60 in order, arrive from exactly two requests, so the
        // pages are joined without gaps or repeats.
        assertEquals((1..60).toList(), all.map { it.episodeNumber })
        assertEquals(2, stub.server.requestCount)
    }

    /** Numbers the service gives as JSON null (a movie's season and episode, a missing year, a special's number) read as null. */
    @Test fun jsonNullNumbersReadAsNull() = runBlocking {
        signedIn()
        val pb = app.api.playback("movie-plain")
        assertEquals(null to null, pb.seasonNumber to pb.episodeNumber)
        assertEquals(null, (app.api.details("live-1") as MediaDetails.MovieDetails).year)
        // The fourth episode, a special, has a null number.
        assertEquals(listOf(1, 2, 3, null), app.api.episodes("season-1-2").map { it.episodeNumber })
    }

    @Test fun blankSearchMakesNoRequest() = runBlocking {
        // A whitespace-only query counts as blank: it gives an empty result and sends no request.
        assertEquals(emptyList<ShowCard>(), app.api.search("  "))
        assertEquals(0, stub.server.requestCount)
    }
}
