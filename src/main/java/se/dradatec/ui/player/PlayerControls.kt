package se.dradatec.ui.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import se.dradatec.data.PlaybackInfo
import se.dradatec.ui.BannerKind
import se.dradatec.ui.StatusBanner
import se.dradatec.ui.theme.pink

@Composable
fun PlayerOverlay(
    player: ExoPlayer,
    playback: PlaybackInfo,
    onExit: () -> Unit,
    onRuntimeError: (String) -> Unit,
) {
    var snapshot by remember { mutableStateOf(PlayerSnapshot()) }
    val osdVisibleState = remember { mutableStateOf(true) }
    var osdVisible by osdVisibleState
    var isFirstFrameSeen by remember { mutableStateOf(false) }
    var dialog by remember { mutableStateOf<TrackDialog?>(null) }
    var playerError by remember { mutableStateOf<String?>(null) }
    val catcherFocus = remember { FocusRequester() }

    // Polls the player every 250 ms. A negative position is clamped to 0, and an unknown duration
    // (C.TIME_UNSET) becomes 0.
    LaunchedEffect(player) {
        while (isActive) {
            snapshot = PlayerSnapshot(
                positionMs = player.currentPosition.coerceAtLeast(0),
                durationMs = player.duration.takeIf { it != C.TIME_UNSET } ?: 0L,
                isPlaying = player.isPlaying,
                buffering = player.playbackState == Player.STATE_BUFFERING,
            )
            delay(250)
        }
    }
    // Track the first rendered frame and playback failures.
    LaunchedEffect(player) {
        player.addListener(object : Player.Listener {
            override fun onRenderedFirstFrame() {
                isFirstFrameSeen = true
            }

            override fun onPlayerError(error: PlaybackException) {
                playerError = error.userFacingMessage()
            }
        })
    }
    // Give the key catcher focus on mount and whenever the OSD hides.
    LaunchedEffect(osdVisible) { if (!osdVisible) runCatching { catcherFocus.requestFocus() } }
    // Initial focus on mount. runCatching keeps a failed request from throwing out of the effect.
    LaunchedEffect(Unit) { runCatching { catcherFocus.requestFocus() } }

    // Auto-hide only while playing with no dialog or error open. Any change to these keys cancels
    // and restarts the 5-second wait, so each reveal or play/pause gets a fresh countdown.
    LaunchedEffect(osdVisible, snapshot.isPlaying, dialog, playerError) {
        if (osdVisible && snapshot.isPlaying && dialog == null && playerError == null) {
            delay(5_000)
            osdVisible = false
        }
    }

    // Back hides the OSD first, then exits.
    BackHandler(onBack = { if (osdVisible) osdVisible = false else onExit() })

    // A lambda rather than the value, so the key handler reads the current OSD visibility at key
    // time while the remembered lambda stays the same across recompositions.
    val isOsdShown = remember { { osdVisible } }
    val onSeek = remember(player) { { ms: Long -> seekBy(player, ms) } }
    val onToggle = remember(player) { { togglePlay(player) } }
    // Passes the State holder itself so revealOsd can set visibility, not just read it.
    val onReveal = remember { { revealOsd(osdVisibleState) } }
    val onHide = remember { { osdVisible = false } }
    val onOpenDialog = remember { { target: TrackDialog -> dialog = target } }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .focusRequester(catcherFocus)
            .focusable()
            .keyCatcherMods(isOsdShown, onSeek, onToggle, onReveal, onHide, onExit),
        contentAlignment = Alignment.TopStart,
    ) {
        // The start-up spinner shows until the first frame renders. An error replaces it instead
        // of stacking with it.
        if (!isFirstFrameSeen && playerError == null) {
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                CircularProgressIndicator(color = pink)
                Spacer(Modifier.height(12.dp))
                Text(
                    text = "Starting playback…",
                    color = Color.White.copy(alpha = 0.8f),
                )
            }
        } else if (snapshot.buffering && playerError == null) {
            // Re-buffering after the first frame.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = pink)
            }
        }

        playerError?.let { message ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(64.dp),
                contentAlignment = Alignment.Center,
            ) {
                StatusBanner(BannerKind.Error, message)
            }
        }

        // The OSD is withheld while an error banner is up, so the banner is the only overlay.
        if (osdVisible && playerError == null) {
            OsdContent(player, playback, snapshot, onSeek, onOpenDialog)
        }
    }

    dialog?.let { target ->
        val onDismiss = remember { { dialog = null } }
        // Keyed on target so a newly opened dialog gets a callback bound to its own onSelect.
        // Picking also closes the dialog.
        val onPick = remember(target) {
            { idx: Int ->
                target.onSelect(idx)
                dialog = null
            }
        }
        TrackSelectionDialog(
            title = target.title,
            options = target.options,
            onDismiss = onDismiss,
            onPick = onPick,
        )
    }
}
