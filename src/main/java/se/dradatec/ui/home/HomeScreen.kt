/*
 * Renders a home screen from the view model's panels, loading flag and error flows. While no
 * panels exist it shows a loading or error screen. Otherwise a vertical list holds a header with
 * search and settings actions, then one horizontal row of show cards per panel. Only the row
 * flagged as the first listed panel hands a focus requester to its first card and requests focus
 * once its items arrive. Card clicks pass the show id to the caller.
 */
package se.dradatec.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import se.dradatec.data.PanelRow
import se.dradatec.ui.ErrorScreen
import se.dradatec.ui.LoadingScreen
import se.dradatec.ui.containerViewModel

/**
 * Home screen — LazyColumn of panel rows, each row a LazyRow of show cards.
 *
 * Focus: panel rows have stable ids. The first card of the first panel row requests focus
 * once that panel has items.
 *
 * Full-width, 48dp horizontal inset.
 */
@Composable
fun HomeScreen(
    onOpenShow: (String) -> Unit,
    onOpenSearch: () -> Unit,
    onOpenSettings: () -> Unit,
    viewModel: HomeViewModel = containerViewModel { HomeViewModel(it.api) },
) {
    val panels by viewModel.panels.collectAsState()
    val loading by viewModel.loading.collectAsState()
    val error by viewModel.error.collectAsState()

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        when {
            // Loading and error replace the list only while panels is empty, so a reload or
            // failure after data has arrived keeps the list on screen. Loading is checked first,
            // so if both hold with no panels, the loading screen wins.
            loading && panels.isEmpty() -> LoadingScreen("Loading TV4 Play…")
            // Retry calls load on the same view model, which feeds the three collected flows
            // again.
            error != null && panels.isEmpty() -> ErrorScreen(error!!, onRetry = viewModel::load)
            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 40.dp),
                ) {
                    item { HomeScreenHeader(onOpenSearch, onOpenSettings) }

                    // Keys must be unique across panels, since a lazy list rejects repeated keys.
                    // Stable keys let rows keep their state when the list changes.
                    items(panels, key = { it.panelId }) { panel ->
                        PanelRowUI(
                            panel = panel,
                            onOpenShow = onOpenShow,
                            isFirstListedPanel = panel == panels.firstOrNull(),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun PanelRowUI(
    panel: PanelRow,
    onOpenShow: (String) -> Unit,
    isFirstListedPanel: Boolean,
) {
    Text(
        text = panel.title,
        style = MaterialTheme.typography.titleLarge,
        fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onBackground,
        modifier = Modifier.padding(start = 48.dp, top = 20.dp, bottom = 10.dp),
    )
    // Remembered so the card in the row and the effect below share one requester across
    // recompositions.
    val firstCardRequester = remember { FocusRequester() }
    LazyRow(
        contentPadding = PaddingValues(horizontal = 48.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        items(panel.items, key = { it.id }) { show ->
            val isFirstProgramInTopPanel = isFirstListedPanel && show.id == panel.items.firstOrNull()?.id
            ShowCard(
                show = show,
                autoFocusOnEnter = false,
                forcedLandscape = false,
                enterFocusRequester = if (isFirstProgramInTopPanel) firstCardRequester else null,
                onClick = { onOpenShow(show.id) },
                modifier = Modifier.showCardOverlayModifiers(show),
            )
        }
    }
    if (isFirstListedPanel) {
        // Keyed on the panel id; focus is requested once the panel has items.
        key(panel.panelId) {
            val canRequestFirst = panel.items.isNotEmpty()
            // The effect restarts when canRequestFirst changes. For example, a panel that arrives
            // empty and later gains items runs it again and requests focus then.
            LaunchedEffect(canRequestFirst) {
                if (panel.items.isNotEmpty()) {
                    // Any exception from requestFocus, such as when the card is not yet attached,
                    // is swallowed, so focus simply stays where it was.
                    runCatching { firstCardRequester.requestFocus() }
                }
            }
        }
    }
}
