package se.dradatec.ui.player

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds the seek bar arguments so the same call can be rerun later.
 */
class PlayerControlsLambda11(
    val positionMs: Long,
    val durationMs: Long,
    val onSeek: (Long) -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val default: Int,
) : (Composer, Int) -> Unit {
    // Restarts the seek bar composition with the captured arguments.
    override fun invoke(p1: Composer, p2: Int) {
        // Composer and p2 pass through untouched.
        seekBarRecompose(positionMs, durationMs, onSeek, modifier, changed, default, p1, p2)
    }
}
