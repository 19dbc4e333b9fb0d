package se.dradatec.ui.player

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import se.dradatec.data.PlaybackInfo
import se.dradatec.ui.theme.pink

/** On-screen controls over a bottom gradient: title line, seek row and button row. */
@Composable
private fun OsdContent(
    player: ExoPlayer,
    playback: PlaybackInfo,
    snapshot: PlayerSnapshot,
    onSeekBy: (Long) -> Unit,
    onOpenDialog: (TrackDialog) -> Unit,
) {
    // Focus is requested once, when the overlay enters composition, so D-pad input lands on the
    // seek bar first. A failed request is swallowed and the overlay still shows.
    val seekFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        runCatching { seekFocus.requestFocus() }
    }
    // The top 55 % stays transparent and then darkens to 85 % black, so the white text at the
    // bottom stays readable over the video.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    0f to Color.Transparent,
                    0.55f to Color.Transparent,
                    1f to Color.Black.copy(alpha = 0.85f),
                ),
            )
            .padding(horizontal = 48.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The weighted spacer pushes all the controls to the bottom of the screen.
        Spacer(Modifier.weight(1f))

        Row(verticalAlignment = Alignment.CenterVertically) {
            if (playback.isLive()) {
                Box(
                    modifier = Modifier
                        .background(pink, RoundedCornerShape(4.dp))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                ) {
                    Text(
                        "LIVE", color = Color.White, fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.width(12.dp))
            }
            Text(
                text = buildString {
                    // This builds, for example, "Series  ·  S2 E5  ·  Title". The season part
                    // appears only when both the season and episode numbers are present.
                    playback.seriesTitle?.let { append(it).append("  ·  ") }
                    playback.seasonNumber?.let { season ->
                        playback.episodeNumber?.let { episode ->
                            append("S$season E$episode").append("  ·  ")
                        }
                    }
                    playback.title?.let { append(it) }
                }.ifBlank { "Now playing" },
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Medium,
            )
        }

        Spacer(Modifier.height(10.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // A live stream with a duration of zero or less has no usable position, so it shows
            // "LIVE" in place of a time.
            Text(
                text = if (playback.isLive() && snapshot.durationMs <= 0) "LIVE"
                else formatTime(snapshot.positionMs),
                color = Color.White, fontSize = 16.sp,
                modifier = Modifier.width(90.dp),
            )
            TvSeekBar(
                positionMs = snapshot.positionMs,
                durationMs = snapshot.durationMs,
                onSeekBy = onSeekBy,
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(seekFocus)
                    .focusable()
                    .onKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                        // Only KeyDown is handled, so a held key seeks again on each repeated
                        // KeyDown, 10 s per event. Left and Minus seek back, Right and Plus seek
                        // forward, and any other key is left for the parent.
                        when (event.key.nativeKeyCode) {
                            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MINUS -> {
                                onSeekBy(-10_000L); true
                            }
                            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_PLUS -> {
                                onSeekBy(10_000L); true
                            }
                            // Center and Enter are consumed without an action.
                            KeyEvent.KEYCODE_DPAD_CENTER,
                            KeyEvent.KEYCODE_ENTER -> true
                            else -> false
                        }
                    },
            )
            // Left empty while the duration is zero or less; the fixed width keeps the seek bar
            // the same size.
            Text(
                text = if (snapshot.durationMs > 0) formatTime(snapshot.durationMs) else "",
                color = Color.White,
                fontSize = 16.sp,
                modifier = Modifier.width(90.dp),
            )
        }

        Spacer(Modifier.height(14.dp))

        // Track lists are read once and kept across recompositions.
        val subtitleOptions = remember { textTrackOptions(player) }
        // Like the subtitle list, this is remembered without keys. Tracks that appear later are
        // not listed until the overlay leaves composition and comes back.
        val audioOptions = remember { audioTrackOptions(player) }
        val qualityOptions = remember { videoTrackOptions(player) }

        Row(
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OsdButton(
                if (snapshot.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                if (snapshot.isPlaying) "Pause" else "Play",
                remember(player) { { if (player.isPlaying) player.pause() else player.play() } },
            )
            // Keyed on onSeekBy, so the click lambda is rebuilt only when the callback changes.
            OsdButton(Icons.Filled.Replay10, "-10s", remember(onSeekBy) { { onSeekBy(-10_000L) } })
            OsdButton(Icons.Filled.Forward10, "+10s", remember(onSeekBy) { { onSeekBy(10_000L) } })
            OsdButton(
                Icons.Filled.Subtitles,
                "Subtitles",
                remember(onOpenDialog, subtitleOptions, player) {
                    {
                        openSubtitleOptions(onOpenDialog, subtitleOptions, player)
                    }
                },
            )
            OsdButton(
                Icons.Filled.Audiotrack,
                "Audio",
                remember(onOpenDialog, audioOptions, player) {
                    {
                        openAudioOptions(
                            onOpenDialog,
                            audioOptions,
                            player,
                        )
                    }
                },
            )
            OsdButton(
                Icons.Filled.Tune,
                "Quality",
                remember(onOpenDialog, qualityOptions, player) {
                    {
                        openQualityOptions(
                            onOpenDialog,
                            qualityOptions,
                            player,
                        )
                    }
                },
            )
        }
    }
}
