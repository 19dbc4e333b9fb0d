package se.dradatec.ui.player

import androidx.media3.common.Tracks

/** A selectable track within a Tracks group. */
data class TrackOption(
    val label: String,
    val group: Tracks.Group,
    val trackIndex: Int,
)
