package se.dradatec.data

/** En panel/rad med titel och sina kort. */
data class PanelRow(
    val panelId: String,
    val title: String,
    val items: List<ShowCard>,
)
