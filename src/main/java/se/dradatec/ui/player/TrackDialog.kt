package se.dradatec.ui.player

/** A track choice dialog: title, option labels and a callback with the chosen index. */
data class TrackDialog(
    val title: String,
    val options: List<String>,
    val onSelect: (Int) -> Unit,
)
