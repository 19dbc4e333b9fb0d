package se.dradatec.ui.player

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

// The player overlay's state accessors, its seek and play helpers,
// and the key handling that maps remote-control key presses to overlay actions.

private var snapshot by snapshotState
        private var osdVisible by osdVisibleState
        private var firstFrameSeen by firstFrameSeenState
        private var dialog by dialogState
        private var playerError by playerErrorState

        private fun seekBy(player: ExoPlayer, deltaMs: Long) {
            // Live or not-yet-prepared media reports C.TIME_UNSET for duration, so only the lower
            // bound of 0 applies then.
            val max = if (player.duration == C.TIME_UNSET) Long.MAX_VALUE else player.duration
            // Clamps the target into [0, duration]; for example, position 4_000 with delta -10_000
            // seeks to 0.
            player.seekTo((player.currentPosition + deltaMs).coerceIn(0L, max))
        }

        private fun togglePlay(player: ExoPlayer) {
            if (player.isPlaying) player.pause() else player.play()
        }

        private fun revealOsd() { osdVisible = true }

        private fun handleBack(onExit: () -> Unit) {
            // Follows the same rule as the BACK key: close the OSD first, exit only when it is
            // already hidden.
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
            val osd = isOsdVisible()
            val key = event.key
            when (key.nativeKeyCode) {
                KEYCODE_BACK -> {
                    // OSD open → hide it. Closed → leave via onExit.
                    if (osd) onHideOsd() else onExit()
                    true
                }
                // Play and pause keys both go through the same toggle, so each press flips the
                // current state.
                KEYCODE_MEDIA_PLAY_PAUSE, KEYCODE_MEDIA_PLAY, KEYCODE_MEDIA_PAUSE -> {
                    onTogglePlay(); onShowOsd(); true
                }
                KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN, KEYCODE_ENTER, KEYCODE_DPAD_CENTER -> {
                    // With the OSD open, returning false lets the focused OSD controls receive
                    // these keys.
                    if (!osd) { onShowOsd(); true } else false
                }
                KEYCODE_DPAD_LEFT -> {
                    // Seeks only while the OSD is hidden; otherwise left and right move focus
                    // within the OSD.
                    if (!osd) { onSeek(-10_000L); onShowOsd(); true } else false
                }
                KEYCODE_DPAD_RIGHT -> {
                    if (!osd) { onSeek(10_000L); onShowOsd(); true } else false
                }
                // Media seek keys act whether or not the OSD is open.
                KEYCODE_MEDIA_REWIND -> { onSeek(-10_000L); onShowOsd(); true }
                KEYCODE_MEDIA_FAST_FORWARD -> { onSeek(10_000L); onShowOsd(); true }
                else -> false
            }
        }
