/*
 * Draws the video player's overlay for a TV remote: a start-up or re-buffering spinner, an error
 * banner, an on-screen display (OSD) with title, seek bar and buttons, and pickers for subtitle,
 * audio and video tracks. PlayerOverlay polls the ExoPlayer about four times a second into a
 * snapshot, and the OSD reads that snapshot rather than the player. Key presses reach a
 * full-screen focusable box first. While the OSD is hidden, that box seeks, toggles play or shows
 * the OSD; while it is shown, most keys pass on to the focused OSD control. The OSD buttons build
 * option lists from the player's current tracks and open a dialog through shared state. A pick
 * rewrites the DefaultTrackSelector parameters.
 */
package se.dradatec.ui.player

import android.view.KeyEvent
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.KeyEvent.KEYCODE_ENTER
import android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
import android.view.KeyEvent.KEYCODE_MEDIA_PAUSE
import android.view.KeyEvent.KEYCODE_MEDIA_PLAY
import android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
import android.view.KeyEvent.KEYCODE_MEDIA_REWIND
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import se.dradatec.data.PlaybackInfo
import se.dradatec.ui.BannerKind
import se.dradatec.ui.StatusBanner
import se.dradatec.ui.theme.FocusRing
import se.dradatec.ui.theme.Pink

@Composable
fun PlayerOverlay(
    player: ExoPlayer,
    playback: PlaybackInfo,
    onExit: () -> Unit,
    onRuntimeError: (String) -> Unit,
) {
    // Replaced as a whole by the polling loop below, so anything that reads it recomposes at most
    // once per tick.
    var snapshot by remember { mutableStateOf(PlayerSnapshot()) }
    // Kept as a state object, not only a delegate, so revealOsd can set it from a remembered
    // lambda.
    val osdVisibleState = remember { mutableStateOf(true) }
    var osdVisible by osdVisibleState
    // This and playerErrorState are held as state objects so they can be handed to the player
    // listener, while the overlay reads them through delegates.
    val firstFrameSeenState = remember { mutableStateOf(false) }
    val isFirstFrameSeen by firstFrameSeenState
    var dialog by remember { mutableStateOf<TrackDialog?>(null) }
    val playerErrorState = remember { mutableStateOf<String?>(null) }
    val playerError by playerErrorState
    // Attached to the root Box, which acts as the key catcher whenever no OSD control holds focus.
    val catcherFocus = remember { FocusRequester() }

    LaunchedEffect(player) {
        while (isActive) {
            // Negative positions are clamped to 0. An unknown duration (C.TIME_UNSET) becomes 0,
            // which the seek bar and the duration label treat as nothing to show.
            snapshot = PlayerSnapshot(
                positionMs = player.currentPosition.coerceAtLeast(0),
                durationMs = player.duration.takeIf { it != C.TIME_UNSET } ?: 0L,
                isPlaying = player.isPlaying,
                buffering = player.playbackState == Player.STATE_BUFFERING,
            )
            // The loop ends when the effect is cancelled, that is when the player instance changes
            // or the overlay leaves composition.
            delay(250)
        }
    }
    // Track the first rendered frame and playback failures.
    DisposableEffect(player) {
        // The listener is removed in onDispose, so a replaced player stops feeding this overlay's
        // state.
        val listener = PlayerOverlayErrorListener(playerErrorState, firstFrameSeenState)
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }
    // A player error goes up to the screen, which shows it with a retry.
    LaunchedEffect(playerError) { playerError?.let(onRuntimeError) }
    // Give the key catcher focus on mount and whenever the OSD hides.
    LaunchedEffect(osdVisible) { if (!osdVisible) runCatching { catcherFocus.requestFocus() } }
    // runCatching drops any exception from requestFocus, so a failed focus request cannot crash
    // the overlay.
    LaunchedEffect(Unit) { runCatching { catcherFocus.requestFocus() } }

    // Any change to one of these keys cancels the running countdown and starts a full new 5 s
    // wait. Pausing stops the hide, and resuming restarts it from zero. Setting osdVisible to true
    // while it is already true does not change the state, so it does not restart the countdown.
    LaunchedEffect(osdVisible, snapshot.isPlaying, dialog, playerError) {
        if (osdVisible && snapshot.isPlaying && dialog == null && playerError == null) {
            delay(5_000)
            osdVisible = false
        }
    }

    // Back hides the OSD first, then exits.
    BackHandler(onBack = { if (osdVisible) osdVisible = false else onExit() })

    // A lambda that reads the state at call time, so the key modifier, built once, always sees the
    // current visibility instead of a value captured at composition.
    val isOsdShown = remember { { osdVisible } }
    // Remembered so the modifier chain and OsdContent get the same lambda instances across
    // recompositions. The player-keyed ones are rebuilt only when the player changes.
    val onSeek = remember(player) { { ms: Long -> seekBy(player, ms) } }
    val onToggle = remember(player) { { togglePlay(player) } }
    val onReveal = remember { { revealOsd(osdVisibleState) } }
    val onHide = remember { { osdVisible = false } }
    val onOpenDialog = remember { { target: TrackDialog -> dialog = target } }

    // focusRequester comes before focusable, so the requester targets this box's focus node.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .focusRequester(catcherFocus)
            .focusable()
            .keyCatcherMods(isOsdShown, onSeek, onToggle, onReveal, onHide, onExit),
        contentAlignment = Alignment.TopStart,
    ) {
        // The start-up spinner shows until the first frame; after that, only the plainer buffering
        // spinner can appear. An error hides both.
        if (!isFirstFrameSeen && playerError == null) {
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                CircularProgressIndicator(color = Pink)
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
                CircularProgressIndicator(color = Pink)
            }
        }

        // An error also hides the OSD below, so the banner is the only thing left on screen.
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

        if (osdVisible && playerError == null) {
            // OsdContent leaves composition when hidden, so its remembered state, such as the seek
            // bar's focus request, is created again each time the OSD shows.
            OsdContent(player, playback, snapshot, onSeek, onOpenDialog)
        }
    }

    // The dialog sits outside the Box and opens in its own window, so the Box's key handling does
    // not apply to it.
    dialog?.let { target ->
        val onDismiss = remember { { dialog = null } }
        // Keyed on target, so each newly opened dialog gets a pick lambda bound to its own
        // onSelect. The selection is applied before the dialog state is cleared.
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
            onSelected = onPick,
        )
    }
}

// The player overlay's seek and play helpers,
// and the key handling that maps remote-control key presses to overlay actions.

        private fun seekBy(player: ExoPlayer, deltaMs: Long) {
            // The target is clamped to the media's bounds. For example, at 5 000 ms a -10 000 ms
            // seek lands on 0. With an unknown duration, only the lower bound applies.
            val max = if (player.duration == C.TIME_UNSET) Long.MAX_VALUE else player.duration
            player.seekTo((player.currentPosition + deltaMs).coerceIn(0L, max))
        }

        private fun togglePlay(player: ExoPlayer) {
            // ExoPlayer's isPlaying is false while paused or buffering, so in either case this
            // calls play.
            if (player.isPlaying) player.pause() else player.play()
        }

        private fun revealOsd(osdVisibleState: MutableState<Boolean>) { osdVisibleState.value = true }

        private fun handleBack(osdVisibleState: MutableState<Boolean>, onExit: () -> Unit) {
            var osdVisible by osdVisibleState
            if (osdVisible) osdVisible = false else onExit()
        }

        /**
         * Handles key-down events before the children see them: D-pad, media
         * and back keys are mapped to seek, play/pause and OSD show/hide.
         * Returns true when the key was consumed.
         */
        private fun Modifier.keyCatcherMods(
            isOsdVisible: () -> Boolean,
            onSeek: (Long) -> Unit,
            onTogglePlay: () -> Unit,
            onShowOsd: () -> Unit,
            onHideOsd: () -> Unit,
            onExit: () -> Unit,
        ): Modifier = onPreviewKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            // Read once per event, so every branch below sees the same visibility.
            val osd = isOsdVisible()
            when (event.key.nativeKeyCode) {
                // Consumed at key-down. The BackHandler above applies the same hide-then-exit
                // rule.
                KEYCODE_BACK -> {
                    // OSD open → hide it. Closed → leave via onExit.
                    if (osd) onHideOsd() else onExit()
                    true
                }
                // All three media keys toggle, so PLAY on a playing stream pauses it and PAUSE on
                // a paused one resumes it. The OSD is shown in every case.
                KEYCODE_MEDIA_PLAY_PAUSE, KEYCODE_MEDIA_PLAY, KEYCODE_MEDIA_PAUSE -> {
                    onTogglePlay(); onShowOsd(); true
                }
                // While hidden, these keys only reveal the OSD. While shown, returning false lets
                // the event reach the focused OSD control.
                KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN, KEYCODE_ENTER, KEYCODE_DPAD_CENTER -> {
                    if (!osd) { onShowOsd(); true } else false
                }
                // Left and right seek here only while the OSD is hidden. While it is shown, the
                // seek bar's own key handler does the seeking when it holds focus.
                KEYCODE_DPAD_LEFT -> {
                    if (!osd) { onSeek(-10_000L); onShowOsd(); true } else false
                }
                KEYCODE_DPAD_RIGHT -> {
                    if (!osd) { onSeek(10_000L); onShowOsd(); true } else false
                }
                // The rewind and fast-forward keys seek by 10 s whether or not the OSD is shown.
                KEYCODE_MEDIA_REWIND -> { onSeek(-10_000L); onShowOsd(); true }
                KEYCODE_MEDIA_FAST_FORWARD -> { onSeek(10_000L); onShowOsd(); true }
                else -> false
            }
        }

/** On-screen controls over a bottom gradient: title line, seek row and button row. */
@Composable
private fun OsdContent(
    player: ExoPlayer,
    playback: PlaybackInfo,
    snapshot: PlayerSnapshot,
    onSeekBy: (Long) -> Unit,
    onOpenDialog: (TrackDialog) -> Unit,
) {
    // Focus moves to the seek bar each time the OSD appears, because this composable enters
    // composition anew with each show.
    val seekFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        runCatching { seekFocus.requestFocus() }
    }
    // The gradient stays clear over the top 55 % and darkens to 85 % black at the bottom, behind
    // the rows.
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
        // The weighted spacer takes all free height, which pushes the three rows to the bottom
        // edge.
        Spacer(Modifier.weight(1f))

        Row(verticalAlignment = Alignment.CenterVertically) {
            if (playback.isLive) {
                Box(
                    modifier = Modifier
                        .background(Pink, RoundedCornerShape(4.dp))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                ) {
                    Text(
                        "LIVE", color = Color.White, fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.width(12.dp))
            }
            // Example: series "Show", season 2, episode 5, title "Pilot" gives "Show  ·  S2 E5  ·
            // Pilot". A season without an episode adds nothing. With all parts null, the text
            // falls back to "Now playing".
            Text(
                text = buildString {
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
            // For a live stream with no known duration, "LIVE" replaces the position.
            Text(
                text = if (playback.isLive && snapshot.durationMs <= 0) "LIVE"
                else formatTime(snapshot.positionMs),
                color = Color.White, fontSize = 16.sp,
                modifier = Modifier.width(90.dp),
            )
            // TvSeekBar only draws. Focus and the key handling come from the modifier chain built
            // here, which maps left/minus to -10 s and right/plus to +10 s.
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
            // Left blank while the duration is unknown, yet it still takes its 90 dp width, so the
            // seek bar keeps the same length.
            Text(
                text = if (snapshot.durationMs > 0) formatTime(snapshot.durationMs) else "",
                color = Color.White,
                fontSize = 16.sp,
                modifier = Modifier.width(90.dp),
            )
        }

        Spacer(Modifier.height(14.dp))

        // Each dialog reads the player's track lists when its button is pressed.
        Row(
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label and icon follow the polled snapshot, but the click reads player.isPlaying
            // at the moment it is pressed.
            OsdButton(
                if (snapshot.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                if (snapshot.isPlaying) "Pause" else "Play",
                remember(player) { { if (player.isPlaying) player.pause() else player.play() } },
            )
            OsdButton(Icons.Filled.Replay10, "-10s", remember(onSeekBy) { { onSeekBy(-10_000L) } })
            OsdButton(Icons.Filled.Forward10, "+10s", remember(onSeekBy) { { onSeekBy(10_000L) } })
            OsdButton(
                Icons.Filled.Subtitles,
                "Subtitles",
                remember(onOpenDialog, player) {
                    {
                        // The option list is built at click time, so it reflects the tracks
                        // present when the button is pressed.
                        showSubtitleDialog(onOpenDialog, textTrackOptions(player), player)
                    }
                },
            )
            OsdButton(
                Icons.Filled.Audiotrack,
                "Audio",
                remember(onOpenDialog, player) {
                    {
                        showAudioDialog(
                            onOpenDialog,
                            audioTrackOptions(player),
                            player,
                        )
                    }
                },
            )
            OsdButton(
                Icons.Filled.Tune,
                "Quality",
                remember(onOpenDialog, player) {
                    {
                        showQualityDialog(
                            onOpenDialog,
                            videoTrackOptions(player),
                            player,
                        )
                    }
                },
            )
        }
    }
}

// ---- Dialog openers ----

private fun showSubtitleDialog(
    onOpenDialog: (TrackDialog) -> Unit,
    subtitleOptions: List<TrackOption>,
    player: ExoPlayer
) {
    // Index 0 is "Off", so a pick at index n maps to subtitleOptions[n - 1]. For example, index 2
    // selects the second track.
    val labels = listOf("Off") + subtitleOptions.map { it.label }
    onOpenDialog(
        TrackDialog("Subtitles", labels) { idx ->
            if (idx == 0) selectTextTrack(player, null)
            else selectTextTrack(player, subtitleOptions[idx - 1])
        }
    )
}

private fun showAudioDialog(
    onOpenDialog: (TrackDialog) -> Unit,
    audioOptions: List<TrackOption>,
    player: ExoPlayer
) {
    // No extra entry here, so dialog indexes match audioOptions directly. With no audio tracks the
    // list is empty, and TrackSelectionDialog closes at once.
    onOpenDialog(
        TrackDialog("Audio", audioOptions.map { it.label }) { idx ->
            selectAudioTrack(player, audioOptions.getOrNull(idx))
        }
    )
}

private fun showQualityDialog(
    onOpenDialog: (TrackDialog) -> Unit,
    qualityOptions: List<TrackOption>,
    player: ExoPlayer
) {
    // Index 0 is "Auto", which clears the video override. Index n maps to qualityOptions[n - 1].
    val labels = listOf("Auto") + qualityOptions.map { it.label }
    onOpenDialog(
        TrackDialog("Video quality", labels) { idx ->
            if (idx == 0) selectVideoTrack(player, null)
            else selectVideoTrack(player, qualityOptions[idx - 1])
        }
    )
}

// ---- On-screen buttons (touch/click) ----

@Composable
private fun OsdButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    // The same interaction source goes to clickable, which reports focus into it, so
    // collectIsFocusedAsState tracks this button's focus.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()

    // Slight zoom when focused
    val scale by animateFloatAsState(targetValue = if (focused) 1.05f else 1.0f, label = "osdScale")

    Column(
        modifier = Modifier
            // 1. Scaling first so the background and border scale with it
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            // 2. The clip and the background
            .clip(RoundedCornerShape(10.dp))
            // 3. Increase opacity when focused (0.12 -> 0.24)
            .background(if (focused) Color.White.copy(alpha = 0.24f) else Color.White.copy(alpha = 0.12f))
            // 4. Focus border
            .border(
                width = if (focused) 3.dp else 0.dp,
                color = if (focused) FocusRing else Color.Transparent,
                shape = RoundedCornerShape(10.dp)
            )
            // 5. The clickable logic
            .clickable(interactionSource = interaction, indication = null) { onClick() }
            .padding(horizontal = 18.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = icon,
            contentDescription = label,
            tint = Color.White,
            modifier = Modifier.size(28.dp)
        )
        // The label is also the icon's content description.
        Text(label, color = Color.White, fontSize = 12.sp)
    }
}

// ---- Seekbar ----

/**
 * Non-interactive seek indicator: a translucent white track, a brand pink bar up to the
 * current position and a white knob at the playhead.
 */
@Composable
private fun TvSeekBar(
    positionMs: Long,
    durationMs: Long,
    onSeekBy: (Long) -> Unit,
    modifier: Modifier = Modifier
) {
    // A fixed 26 dp height gives room for the 6 dp track and the knob, both centred on the middle
    // line.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(26.dp)
            .drawBehind {
                val centerY = size.height / 2
                val trackHeight = 6.dp.toPx()

                // 1. Draw the background line (The entire time of the movie)
                drawLine(
                    color = Color.White.copy(alpha = 0.25f),
                    start = Offset(0f, centerY),
                    end = Offset(size.width, centerY),
                    strokeWidth = trackHeight,
                    cap = StrokeCap.Round
                )

                // 2. Draw the pink bar (Progress)
                if (durationMs > 0) {
                    // Example: 30 000 ms of 120 000 ms gives 0.25, so the bar ends a quarter of
                    // the way across. A position past the duration is clamped to the full width.
                    val progress = (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)
                    val progressX = size.width * progress

                    // The pink bar of the progress
                    drawLine(
                        color = Pink, // The brand's color without transparency
                        start = Offset(0f, centerY),
                        end = Offset(progressX, centerY),
                        strokeWidth = trackHeight,
                        cap = StrokeCap.Round
                    )

                    // 3. Draw the playhead (The tip of the pink bar)
                    // A white knob at the current position
                    drawCircle(
                        color = Color.White,
                        radius = 9f,
                        center = Offset(progressX, centerY)
                    )
                }
            }
    )
}

/**
 * Reruns [TvSeekBar] with the captured arguments through [composer], forced like the restart of
 * its scope: a composable lambda carries the call, since only composable code can make it.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun seekBarRecompose(
    positionMs: Long, durationMs: Long, onSeekBy: (Long) -> Unit, modifier: Modifier,
    changed: Int, default: Int, composer: Composer, force: Int,
) {
    val seekBar: @Composable () -> Unit = { TvSeekBar(positionMs, durationMs, onSeekBy, modifier) }
    (seekBar as (Composer, Int) -> Unit)(composer, changed or 1)
}

/**
 * Fallback order: the format label, then the language in upper case with the id in brackets (for
 * example "EN (3)"), then the bare id, then "Track".
 */
private fun formatLabel(format: Format): String =
    format.label
        ?: format.language?.uppercase()?.let { lang ->
            "$lang${format.id?.let { " ($it)" } ?: ""}"
        }
        ?: format.id
        ?: "Track"

/**
 * Text tracks from every group are flattened into one list, skipping unsupported ones. trackIndex
 * is the index within its group, not within the list.
 */
private fun textTrackOptions(player: ExoPlayer): List<TrackOption> =
    player.currentTracks.groups
        .filter { it.type == C.TRACK_TYPE_TEXT }
        .flatMap { group ->
            (0 until group.length)
                .filter { group.isTrackSupported(it) }
                .map { index ->
                    TrackOption(
                        label = formatLabel(group.getTrackFormat(index)),
                        group = group,
                        trackIndex = index,
                    )
                }
        }

private fun audioTrackOptions(player: ExoPlayer): List<TrackOption> =
    player.currentTracks.groups
        .filter { it.type == C.TRACK_TYPE_AUDIO }
        .flatMap { group ->
            (0 until group.length)
                .filter { group.isTrackSupported(it) }
                .map { index ->
                    val f = group.getTrackFormat(index)
                    // Only present parts are joined. For example, language "en", 6 channels and
                    // 384 000 bps give "EN · 6 ch · 384 kbps". Mono and stereo add no channel
                    // part.
                    val parts = listOfNotNull(
                        f.language?.uppercase(),
                        f.channelCount.takeIf { it > 2 }?.let { "$it ch" },
                        f.bitrate.takeIf { it > 0 }?.let { "${it / 1000} kbps" },
                    )
                    // The fallback number is per group, so two groups can both produce "Audio 1".
                    TrackOption(
                        label = parts.joinToString(" · ").ifBlank { "Audio ${index + 1}" },
                        group = group,
                        trackIndex = index,
                    )
                }
        }

private fun videoTrackOptions(player: ExoPlayer): List<TrackOption> =
    player.currentTracks.groups
        .filter { it.type == C.TRACK_TYPE_VIDEO }
        .flatMap { group ->
            (0 until group.length)
                .filter { group.isTrackSupported(it) }
                .mapNotNull { index ->
                    val height = group.getTrackFormat(index).height
                        .takeIf { it > 0 } ?: return@mapNotNull null
                    // Tracks with no known height are dropped. Each entry is labelled by height,
                    // and equal heights from different tracks stay as separate entries.
                    TrackOption("${height}p", group, index)
                }
        }
        .sortedByDescending { it.label.removeSuffix("p").toIntOrNull() ?: 0 }

private fun selectTextTrack(player: ExoPlayer, option: TrackOption?) {
    // With any other track selector, the call does nothing.
    val selector = player.trackSelector as? DefaultTrackSelector ?: return
    // The parameters are immutable, so a changed copy is built and assigned back, and the selector
    // picks tracks again from it.
    selector.parameters = selector.parameters.buildUpon().apply {
        if (option == null) {
            // "Off" disables the whole text type and leaves any existing text override in place.
            setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        } else {
            // Text is enabled again first, in case "Off" disabled it earlier. Old text overrides
            // are cleared, so only the new pick remains.
            setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            clearOverridesOfType(C.TRACK_TYPE_TEXT)
            addOverride(
                TrackSelectionOverride(
                    option.group.mediaTrackGroup,
                    option.trackIndex,
                ),
            )
        }
    }.build()
}

private fun selectAudioTrack(player: ExoPlayer, option: TrackOption?) {
    val selector = player.trackSelector as? DefaultTrackSelector ?: return
    selector.parameters = selector.parameters.buildUpon().apply {
        // Clearing first means a null option leaves the selector to pick audio by its own rules.
        clearOverridesOfType(C.TRACK_TYPE_AUDIO)
        if (option != null) {
            addOverride(
                TrackSelectionOverride(
                    option.group.mediaTrackGroup,
                    option.trackIndex,
                ),
            )
        }
    }.build()
}

private fun selectVideoTrack(player: ExoPlayer, option: TrackOption?) {
    val selector = player.trackSelector as? DefaultTrackSelector ?: return
    selector.parameters = selector.parameters.buildUpon().apply {
        // With no override left, the selector chooses video by its own rules, which is what the
        // "Auto" entry maps to.
        clearOverridesOfType(C.TRACK_TYPE_VIDEO)
        if (option != null) {
            addOverride(
                TrackSelectionOverride(
                    option.group.mediaTrackGroup,
                    option.trackIndex,
                ),
            )
        }
    }.build()
}

// ---------------------------------------------------------------------------
// Dialogs
// ---------------------------------------------------------------------------

@Composable
private fun TrackSelectionDialog(
    title: String,
    options: List<String>,
    onDismiss: () -> Unit,
    onSelected: (Int) -> Unit,
) {
    // An empty list closes the dialog during composition by calling onDismiss, and nothing is
    // drawn.
    if (options.isEmpty()) {
        onDismiss()
        return
    }

    val firstFocus = remember { FocusRequester() }

    // Dismissing the dialog, for example with back, clears the dialog state through onDismiss.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            TrackSelectionDialogBody(title, options, onSelected, firstFocus)
        }
    }
}

// ---------------------------------------------------------------------------
// Time formatting
// ---------------------------------------------------------------------------

private fun formatTime(ms: Long): String {
    // Integer division drops milliseconds. For example, 3 725 000 ms gives 1 h, 2 min and 5 s,
    // shown as "1:02:05", and 65 000 ms gives "1:05".
    val s = ms / 1000
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    return if (h > 0) {
        "%d:%02d:%02d".format(h, m, sec)
    } else {
        "%d:%02d".format(m, sec)
    }
}
