package se.dradatec.ui.player

/**
 * Playback state sampled from the player:
 *  - [positionMs]/[durationMs]: current playhead and length.
 *  - [isPlaying]: whether playback is running.
 *  - [buffering]: whether the player is buffering.
 */
internal data class PlayerSnapshot(
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val isPlaying: Boolean = false,
    val buffering: Boolean = false,
)
