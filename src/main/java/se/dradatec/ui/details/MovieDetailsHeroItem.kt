/*
 * Shows a movie's hero image with a subtitle built from its year, first genre and readable
 * duration.
 */
package se.dradatec.ui.details

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import se.dradatec.data.MediaDetails.MovieDetails

class MovieDetailsHeroItem(
    private val details: MovieDetails,
    private val onBack: () -> Unit
) {
    @Composable
    fun LazyItemScope.Content() {
        HeroImage(
            imageUrl = details.wide,
            logoUrl = details.logo,
            title = details.title,
            subtitle = listOfNotNull(
                details.year?.toString(),
                details.genres.firstOrNull(),
                details.durationReadable
            ).joinToString("  ·  "),
            onBack = onBack
        )
    }
}
