package se.dradatec.data

/**
 * Media-detalj-modeller med varianterna [MovieDetails] och [SeriesDetails].
 */
sealed interface MediaDetails {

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
    ) : MediaDetails {
        /**
         * The video id is always the movie id; as a body property it is left out of equals,
         * hashCode and copy.
         */
        val videoId: String get() = id
    }

    /**
     * Because MediaDetails is sealed, a when handling both variants needs no else branch.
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
