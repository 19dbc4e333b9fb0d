/*
 * Renders a selection dialog's body as a padded column with a title above a lazily built list of
 * option rows. Each row reports only its index through onSelected, so the caller maps that index
 * back to its own data. Only row zero is bound to firstFocus and asks it for focus when that row
 * is composed.
 */
package se.dradatec.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import se.dradatec.ui.DialogOptionRow

/** Dialog content: a title and the list of options; the first option takes focus. */
@Composable
internal fun TrackSelectionDialogBody(
    title: String,
    options: List<String>,
    onSelected: (Int) -> Unit,
    firstFocus: FocusRequester,
) {
    Column(modifier = Modifier.padding(24.dp)) {
        Text(title, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(12.dp))
        LazyColumn(
            modifier = Modifier.width(340.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // An empty options list composes no rows, so focus is never requested.
            items(options.size) { index ->
                LaunchedEffect(Unit) {
                    if (index == 0) {
                        // runCatching absorbs the exception requestFocus throws if the requester
                        // is not yet attached to a node.
                        runCatching { firstFocus.requestFocus() }
                    }
                }
                // Rows after the first get no requester, so firstFocus is attached to one row at
                // most.
                DialogOptionRow(
                    options[index],
                    onClick = { onSelected(index) },
                    focusRequester = if (index == 0) firstFocus else null,
                )
            }
        }
    }
}
