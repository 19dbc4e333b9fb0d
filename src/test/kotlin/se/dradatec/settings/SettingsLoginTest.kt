/*
 * Drives Settings and the QR sign-in screen in the real activity against StubServer. open() clears
 * the stored tokens first, so each test starts from "Not signed in". The QR test plays the phone's
 * part with a plain GET on /activate, which marks the code approved in StubServer; the stored
 * token afterwards is one StubServer issued in exchange for the code and key. await() moves the
 * main-looper clock on, so polling runs without real waits.
 */
package se.dradatec.settings

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import se.dradatec.MainActivity
import se.dradatec.Play4TvApp
import se.dradatec.stubs.StubServer

/** Settings (token paste, validate, clear) and QR sign-in, on the real screens against the stand-in. */
@RunWith(AndroidJUnit4::class)
class SettingsLoginTest {
    @get:Rule(order = 0) val stub = StubServer()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val container get() = (compose.activity.application as Play4TvApp).container

    /** Signs out, then goes Home -> Settings (-> Login when [login]). */
    private fun open(login: Boolean = false) {
        runBlocking { container.tokens.clear() }
        await("Settings")
        tap("Settings")
        await("Not signed in")
        if (login) tap("Sign in with your phone (QR)")
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Waits for [text], moving the main looper's clock on so the 3 s polls come at once. */
    private fun await(text: String, substring: Boolean = true) = compose.waitUntil(60_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // The second positional argument is substring, which is true by default here, unlike the
        // helpers in the other tests.
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun savedTokenIsValidatedAndCleared() {
        open()
        val field = compose.onNode(hasSetTextAction())
        // This is not a refresh token of any StubServer account, so its token call answers 401
        // invalid_grant.
        field.performTextReplacement("rt-nobody")
        tap("Save & Validate")
        await("Token rejected")
        field.performTextReplacement(StubServer.ACCOUNT_TOKEN)
        tap("Save & Validate")
        await("Signed in — TV4 account active")
        assertEquals(StubServer.ACCOUNT_TOKEN, runBlocking { container.tokens.refreshToken() })
        tap("Clear token")
        await("Not signed in")
        assertNull(runBlocking { container.tokens.refreshToken() })
    }

    @Test
    fun qrCodeApprovedOnPhoneSignsIn() {
        open(login = true)
        await("Code:")
        // Takes the text after the colon of the single node containing "Code:", so "Code:  AB12CD"
        // gives AB12CD. single() throws if there are no such nodes or several.
        val code = compose.onAllNodesWithText("Code:", substring = true).fetchSemanticsNodes().single()
            .config[SemanticsProperties.Text].single().text.substringAfter(":").trim()
        val page = OkHttpClient().newCall(Request.Builder().url("${stub.baseUrl}/activate/?code=$code").build()).execute()
        assertTrue(page.isSuccessful)
        // An exact match is used because the Settings banner text also begins with "Signed in".
        await("Signed in", substring = false)
        // The stored token is the one the exchange issued: the stand-in accepts it.
        assertTrue(runBlocking { container.tokens.refreshToken()!!.startsWith("rt-") && container.api.validateToken() })
        // Back to Settings, whose banner follows the new token.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        await("Signed in — TV4 account active")
    }

    @Test
    fun unknownCodeExpires() {
        // The stand-in forgets codes it didn't issue: hand the app a code it never issued.
        val real = stub.server.dispatcher
        // StubServer answers the activation poll for an unknown code with 404, and the test
        // expects the app to show that as an expired code.
        stub.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = real.dispatch(request).apply {
                // The body is cloned so that reading it leaves the recorded request intact. The
                // match is on the activation mutation's name.
                if (request.body.clone().readUtf8().contains("initializeActivation")) {
                    // Only the code value is swapped to NOSUCH and the key stays the same, so
                    // NOSUCH never enters StubServer's activation map.
                    setBody(getBody()!!.readUtf8().replace(Regex("\"code\":\"\\w+\""), "\"code\":\"NOSUCH\""))
                }
            }
        }
        open(login = true)
        await("Code:  NOSUCH")
        await("The code expired")
    }
}
