/*
 * Immutable value bundling a video's manifest URL and flags with a nullable license URL and
 * nullable display metadata.
 */
package se.dradatec.data

data class PlaybackInfo(
    val videoId: String,
    val manifestUrl: String,
    val manifestIsDash: Boolean,
    val isDrmProtected: Boolean,
    val isLive: Boolean,
    val licenseUrl: String?,
    val seriesTitle: String?,
    val title: String?,
    val seasonNumber: Int?,
    val episodeNumber: Int?,
    val imageUrl: String?,
)
