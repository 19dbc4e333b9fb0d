/*
 * Immutable value pairing a season id with its title and episode count.
 */
package se.dradatec.data

data class SeasonLink(
    val seasonId: String,
    val title: String,
    val numberOfEpisodes: Int,
)
