/*
 * Shows a movie's synopsis as a padded paragraph in the surface-variant text color.
 */
package se.dradatec.ui.details

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import se.dradatec.data.MediaDetails.MovieDetails

class MovieDetailsSynopsisItem(
    private val details: MovieDetails
) {
    @Composable
    fun LazyItemScope.Content() {
        Text(
            text = details.synopsisLong ?: details.synopsisBrief ?: "",
            modifier = Modifier.padding(start = 48.dp, end = 48.dp, top = 20.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 16.sp
        )
    }
}
