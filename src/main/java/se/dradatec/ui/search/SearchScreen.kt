/*
 * Shows a search screen with a back button and a text field on top, and below them a loading view,
 * an error view, a six-column grid of result cards, or a hint, picked from the view model's state.
 * Typing writes straight into the view model's query flow. The query, results, searching and error
 * flows are collected as Compose state, so the screen redraws whenever any of them changes.
 * Tapping a card passes its id to onOpenShow.
 */
package se.dradatec.ui.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import se.dradatec.ui.ErrorScreen
import se.dradatec.ui.LoadingScreen
import se.dradatec.ui.containerViewModel
import se.dradatec.ui.home.ShowCard
import se.dradatec.ui.theme.Pink

/**
 * By default the view model is built through containerViewModel from the api of the value its
 * lambda receives. Callers can pass their own view model instead.
 */
@Composable
fun SearchScreen(
    onOpenShow: (String) -> Unit,
    onBack: () -> Unit,
    viewModel: SearchViewModel = containerViewModel { SearchViewModel(it.api) },
) {
    val query by viewModel.query.collectAsState()
    val results by viewModel.results.collectAsState()
    val searching by viewModel.searching.collectAsState()
    val error by viewModel.error.collectAsState()
    // remember keeps one FocusRequester across recompositions, so the effect below and the field's
    // modifier both use the same object.
    val fieldFocus = remember { FocusRequester() }
    // Focusing can fail before the field is attached; ignore that.
    LaunchedEffect(Unit) { runCatching { fieldFocus.requestFocus() } }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 32.dp, top = 24.dp, end = 48.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
            // The field keeps no text of its own. Each keystroke sets viewModel.query, and the
            // text shown comes back through the collected query.
            OutlinedTextField(
                value = query, onValueChange = { viewModel.query.value = it },
                modifier = Modifier.weight(1f).padding(start = 8.dp).focusRequester(fieldFocus),
                singleLine = true,
                placeholder = { Text("Search shows and movies") },
                colors = OutlinedTextFieldDefaults.colors(cursorColor = Pink, focusedBorderColor = Pink),
            )
        }
        when {
            // The branches are checked in order, so searching hides any error and an error hides
            // any results. The hint shows only when none of these applies, for example when
            // results is empty and error is null.
            searching -> LoadingScreen("Searching…")
            // The !! is needed because error is a delegated property, so the null check above
            // doesn't smart-cast it.
            error != null -> ErrorScreen(error!!)
            results.isNotEmpty() -> LazyVerticalGrid(
                columns = GridCells.Fixed(6),
                contentPadding = PaddingValues(start = 48.dp, top = 16.dp, end = 48.dp, bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The key joins isSeries and id, so a series and a movie with the same id still
                // get distinct keys in the grid.
                items(results, key = { "${it.isSeries}-${it.id}" }) { hit ->
                    ShowCard(hit) {
                        // Only the id is passed on; isSeries is not.
                        onOpenShow(hit.id)
                    }
                }
            }
            else -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text("Type to search TV4 Play", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
