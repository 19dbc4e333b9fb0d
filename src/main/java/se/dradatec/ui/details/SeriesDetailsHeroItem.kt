/*
 * Builds a series hero image and provides SeriesHeader to place it in a lazy list item with one
 * call.
 */
package se.dradatec.ui.details

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import se.dradatec.data.MediaDetails.SeriesDetails

class SeriesDetailsHeroItem(
    private val details: SeriesDetails,
    private val onBack: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        HeroImage(
            imageUrl = details.wide,
            logoUrl = details.logo,
            title = details.title,
            subtitle = listOfNotNull(
                details.label,
                details.genres.joinToString(" • ").ifEmpty { null },
            ).joinToString("  ·  "),
            onBack = onBack,
        )
    }
}

/** The series hero: [SeriesDetailsHeroItem] in a list item. */
@Composable
fun LazyItemScope.SeriesHeader(d: SeriesDetails, onBack: () -> Unit) = with(SeriesDetailsHeroItem(d, onBack)) { Content() }
