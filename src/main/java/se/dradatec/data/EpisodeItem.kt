/*
 * Carries one episode's display and availability data and decides from its playableFrom timestamp
 * whether it may be played now.
 */
package se.dradatec.data

data class EpisodeItem(
    val id: String,
    val episodeNumber: Int?,
    val title: String,
    val playableFromIso: String?,
    val playableFromHuman: String?,
    val playableFromTimestamp: Long?,
    val durationSeconds: Long?,
    val durationReadable: String?,
    val upsellTier: String?,
    val thumbnail: String?,
    val seriesTitle: String?,
) {
    val isPlayableNow: Boolean
        get() = isPlayableNow(playableFromTimestamp)

    companion object {
        /** The playable-now rule for a playableFrom timestamp; movies follow it too. */
        fun isPlayableNow(playableFromTimestamp: Long?): Boolean {
            // No timestamp means no restriction, so the episode counts as playable.
            val ts = playableFromTimestamp ?: return true
            // Large values are already milliseconds; smaller ones are seconds.
            val epochMs = if (ts > 100_000_000_000L) ts else ts * 1000L
            return epochMs <= System.currentTimeMillis()
        }
    }
}
