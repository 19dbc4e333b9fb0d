/*
 * Immutable show entry holding an id, a title, series and locked flags, and four nullable strings.
 */
package se.dradatec.data

data class ShowCard(
    val id: String,
    val title: String,
    val isSeries: Boolean,
    val poster: String?,
    val wide: String?,
    val brief: String?,
    val label: String?,
    val locked: Boolean,
)
