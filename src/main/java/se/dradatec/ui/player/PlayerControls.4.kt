package se.dradatec.ui.player

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import se.dradatec.ui.theme.focusRing
import se.dradatec.ui.theme.pink

// ---- Dialog openers ----

private fun showSubtitleDialog(
    onOpenDialog: (TrackDialog) -> Unit,
    subtitleOptions: List<TrackOption>,
    player: ExoPlayer
) {
    // Index 0 is the added "Off" entry, so dialog index i maps to subtitleOptions[i - 1], and
    // picking 0 passes null to turn subtitles off.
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
    // No extra entry here, so the dialog index maps straight onto audioOptions. getOrNull turns an
    // out-of-range index into null instead of throwing.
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
    // Same layout as subtitles: index 0 is "Auto" and passes null, and any other index maps to
    // qualityOptions[idx - 1].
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
    // The same source is given to clickable below, so focus on that node is what drives focused,
    // the scale and the border.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()

    // Slight zoom when focused
    val scale by animateFloatAsState(targetValue = if (focused) 1.05f else 1.0f, label = "osdScale")

    // Padding comes after clickable, so the padded area inside the background also takes clicks.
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
                color = if (focused) focusRing else Color.Transparent,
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
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(26.dp)
            .drawBehind {
                // The track, the pink bar and the knob all share this vertical center.
                val centerY = size.height / 2
                // drawLine takes its stroke width in pixels, so the dp thickness is converted
                // here.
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
                    // Position over duration as a float, clamped so the bar and knob stay on the
                    // track if the position runs past the end or below zero. For example, 30 000
                    // of 120 000 ms gives 0.25, which puts the knob 200 px into an 800 px track.
                    // The durationMs > 0 check above rules out a division by zero.
                    val progress = (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)
                    val progressX = size.width * progress

                    // The pink bar of the progress
                    drawLine(
                        color = pink, // The brand's color without transparency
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
