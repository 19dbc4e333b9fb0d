package se.dradatec.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

/**
 * Reports player errors (a DRM message if any cause in the error chain names a DRM class)
 * and the first rendered frame.
 */
class PlayerOverlayErrorListener internal constructor(
    private val playerError: MutableState<String?>,
    private val firstFrameSeen: MutableState<Boolean>,
) : Player.Listener {
    /**
     * Only ever set to true here; nothing in this listener resets it.
     */
    override fun onRenderedFirstFrame() {
            firstFrameSeen.value = true
        }
    override fun onPlayerError(error: PlaybackException) {
        // Checks error, then each cause in turn until null; any class name containing "drm" (any
        // case) counts.
        val isDrm = generateSequence<Throwable>(error) { it.cause }
            .any { it::class.java.name.contains("Drm", ignoreCase = true) }
        playerError.value =
            if (isDrm) "DRM error — the stream could not be decrypted/licensed on this device."
            else "Playback error: ${error.errorCodeName}"
    }
}
