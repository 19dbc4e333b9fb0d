/*
 * Shows a movie's Play button, requests focus on it when it enters composition, and passes the
 * movie's videoId to onPlay when clicked. The label warns when details.locked is true.
 */
package se.dradatec.ui.details

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import se.dradatec.data.MediaDetails.MovieDetails
import se.dradatec.ui.KitButton

class MovieDetailsPlayItem(
    private val details: MovieDetails,
    private val onPlay: (String) -> Unit
) {
    @Composable
    fun LazyItemScope.Content() {
        // Remembered so the effect and KitButton share the same requester across recompositions.
        val playFocus = remember { FocusRequester() }
        // Keyed on Unit, so it runs once per entry into composition and not on each recomposition.
        LaunchedEffect(Unit) {
            // Focus the play button once; failures (e.g. not yet attached) are ignored
            runCatching { playFocus.requestFocus() }
        }

        Row(
            modifier = Modifier.padding(start = 48.dp, top = 24.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            KitButton(
                text = if (details.locked) "Play (may require Plus)" else "Play",
                onClick = { onPlay(details.videoId) },
                leadIcon = Icons.Filled.PlayArrow,
                autoFocus = true,
                focusRequester = playFocus
            )
        }
    }
}
