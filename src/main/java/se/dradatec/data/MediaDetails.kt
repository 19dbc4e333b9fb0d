/*
 * Holds the detail models for one media item. Being sealed, a `when` over MediaDetails can cover
 * the movie and series variants exhaustively without an else branch.
 */
package se.dradatec.data

/**
 * Media-detalj-modeller med varianterna [MovieDetails] och [SeriesDetails].
 */
sealed interface MediaDetails {

    /**
     * Movie variant. A null field means the value is absent, and the lists may be empty.
     * durationSeconds and durationReadable are stored independently, with neither derived from the
     * other here.
     */
    data class MovieDetails(
        val id: String,
        val title: String,
        val genres: List<String>,
        val year: Int?,
        val synopsisBrief: String?,
        val synopsisLong: String?,
        val wide: String?,
        val poster: String?,
        val logo: String?,
        val durationSeconds: Long?,
        val durationReadable: String?,
        val locked: Boolean,
        val ratingDetails: RatingDetails?,
        val isPlayableNow: Boolean,
        val upsellTier: String?,
        val playableFromHuman: String?,
        val geoBlocked: Boolean,
        val rental: Boolean,
        val cast: List<String>,
        val directors: List<String>,
        val producers: List<String>,
    ) : MediaDetails {
        /**
         * Always returns id, read on each access. Being outside the constructor, it takes no part
         * in equals, hashCode, toString or copy.
         */
        val videoId: String get() = id
    }

    /** A movie's ratings as the service writes them, e.g. "7.1" and "88%"; either may be absent. */
    data class RatingDetails(val imdbRating: String?, val tomatometerScore: String?)

    /**
     * Series variant, which holds only links to its seasons rather than episode data.
     */
    data class SeriesDetails(
        val id: String,
        val title: String,
        val genres: List<String>,
        val category: String?,
        val synopsisBrief: String?,
        val synopsisLong: String?,
        val wide: String?,
        val poster: String?,
        val logo: String?,
        val label: String?,
        val seasons: List<SeasonLink>,
    ) : MediaDetails
}
