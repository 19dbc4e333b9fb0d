package se.dradatec.ui.player

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds the seek bar arguments so the same call can be rerun later.
 */
class TvSeekBarRestartLambda(
    val positionMs: Long,
    val durationMs: Long,
    val onSeek: (Long) -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val default: Int,
) : (Composer, Int) -> Unit {
    // Restarts the seek bar composition with the captured arguments.
    override fun invoke(composer: Composer, force: Int) {
        // Composer and force pass through untouched.
        seekBarRecompose(positionMs, durationMs, onSeek, modifier, changed, default, composer, force)
    }
}
