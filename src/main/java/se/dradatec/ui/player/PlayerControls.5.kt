package se.dradatec.ui.player

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

/**
 * A format with language "en" and id "3" but no label reads "EN (3)".
 */
private fun formatLabel(format: Format): String =
    format.label?.toString()
        ?: format.language?.uppercase()?.let { lang ->
            "$lang${format.id?.let { " ($it)" } ?: ""}"
        }
        ?: format.id
        ?: "Track"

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
                    val parts = listOfNotNull(
                        f.language?.uppercase(),
                        f.channelCount.takeIf { it > 0 }
                            ?.takeIf { it > 2 }
                            ?.let { "$it ch" },
                        f.bitrate.takeIf { it > 0 }?.let { "${it / 1000} kbps" },
                    )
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
                    // Tracks with unknown height are dropped, and equal heights across groups give
                    // duplicate labels.
                    TrackOption("${height}p", group, index)
                }
        }
        .sortedByDescending { it.label.removeSuffix("p").toIntOrNull() ?: 0 }

private fun selectTextTrack(player: ExoPlayer, option: TrackOption?) {
    // With any other selector the call does nothing.
    val selector = player.trackSelector as? DefaultTrackSelector ?: return
    selector.parameters = selector.parameters.buildUpon().apply {
        // A null option turns subtitles off entirely instead of falling back to automatic
        // selection.
        if (option == null) {
            setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        } else {
            // Text may have been disabled by an earlier null selection, so it is re-enabled before
            // the override can take effect.
            setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            // Earlier text overrides are cleared first so only the chosen track stays forced.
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
        // Clearing with a null option returns audio to the selector's default choice; audio is
        // never disabled here.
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
    onSelected: (Int?) -> Unit,
) {
    // With no options the dialog is never shown; onDismiss is called straight from composition, so
    // it runs on every recomposition while the list stays empty.
    if (options.isEmpty()) {
        onDismiss()
        return
    }

    val firstFocus = remember { FocusRequester() }

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            TrackSelectionDialogContent(title, options, onSelected, firstFocus)
        }
    }
}

// ---------------------------------------------------------------------------
// Time formatting
// ---------------------------------------------------------------------------

private fun formatTime(ms: Long): String {
    val s = ms / 1000
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    // 3725000 ms gives "1:02:05"; 65000 ms gives "1:05".
    return if (h > 0) {
        "%d:%02d:%02d".format(h, m, sec)
    } else {
        "%d:%02d".format(m, sec)
    }
}
