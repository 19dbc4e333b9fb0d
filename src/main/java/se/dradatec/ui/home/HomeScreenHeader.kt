/*
 * Draws the home screen's header row: the Play4TV wordmark at the left and two plain buttons at
 * the right. The buttons only call the callbacks they are given.
 */
package se.dradatec.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import se.dradatec.ui.KitButton
import se.dradatec.ui.theme.Pink

/** Top of the home list: the brand, then the Search and Settings buttons. */
@Composable
fun HomeScreenHeader(onOpenSearch: () -> Unit, onOpenSettings: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 48.dp, top = 24.dp, end = 48.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Play4TV", color = Pink, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        // The weighted spacer takes all the free width, which pushes both buttons to the right
        // edge.
        Spacer(Modifier.weight(1f))
        // Neither style flag is set, so these are surface-coloured buttons, and neither asks for
        // focus on its own.
        KitButton("Search", Icons.Filled.Search, onClick = onOpenSearch)
        KitButton("Settings", Icons.Filled.Settings, onClick = onOpenSettings)
    }
}
