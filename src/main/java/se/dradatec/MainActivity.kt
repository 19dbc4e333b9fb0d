/*
 * Shows the Compose navigation host and saves a refresh token delivered as an intent extra,
 * whether it arrives at launch or through onNewIntent while the activity is already running.
 */
package se.dradatec

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleTokenIntent(intent)

        setContent {
            Play4TvNavHost()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleTokenIntent(intent)
    }

    private fun handleTokenIntent(intent: Intent?) {
        // Missing or whitespace-only extras become an empty string and are ignored, so a stored
        // token is never cleared here.
        val token = intent?.getStringExtra("tv4_refresh_token")?.trim().orEmpty()
        if (token.isNotEmpty()) {
            val app = application as Play4TvApp
            lifecycleScope.launch {
                app.container.tokens.setRefreshToken(token)
                Toast.makeText(this@MainActivity, "TV4 token saved", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
