/*
 * Renders one show as a focusable card for the home rows, plus a modifier that dims locked shows.
 * The card's focus state, read from its own interaction source, drives the poster's lighter fill,
 * a 3 dp focus ring and a brighter title. The poster and its frame share one aspect ratio, and the
 * overlays sit in opposite corners of the poster box.
 */
package se.dradatec.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import se.dradatec.ui.theme.FocusRing
import se.dradatec.ui.theme.OnSurface
import se.dradatec.ui.theme.Pink
import se.dradatec.ui.theme.focusedFill

/**
 * A show's card: the 2:3 poster (the 16:9 wide image when [forcedLandscape]) with the title below.
 * A locked card (paid tier) carries a lock and a card with a label shows it over the poster.
 *
 * Focus: [enterFocusRequester], when given, is attached to the card so a screen can focus it;
 * [autoFocusOnEnter] requests that focus once when the card enters composition.
 */
@Composable
fun ShowCard(
    show: se.dradatec.data.ShowCard,
    autoFocusOnEnter: Boolean = false,
    forcedLandscape: Boolean = false,
    enterFocusRequester: FocusRequester? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // When the caller passes no requester, a private one is remembered, so autoFocusOnEnter works
    // either way.
    val requester = enterFocusRequester ?: remember { FocusRequester() }
    // requestFocus throws if the card is not attached yet; that failure is dropped.
    if (autoFocusOnEnter) LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
    val shape = RoundedCornerShape(10.dp)
    val base = MaterialTheme.colorScheme.surfaceVariant

    // Portrait cards are 150 dp wide, which gives a 225 dp poster (150 × 3 / 2). Landscape cards
    // are 260 dp, which gives about 146 dp (260 × 9 / 16). focusRequester comes before clickable
    // so that it binds to the card's own focus target.
    Column(
        modifier = modifier
            .width(if (forcedLandscape) 260.dp else 150.dp)
            .focusRequester(requester)
            .clickable(interactionSource = interaction, indication = null, role = Role.Button, onClick = onClick),
    ) {
        // The box carries the fill and the ring; the fill shows wherever the image has not loaded.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(if (forcedLandscape) 16f / 9f else 2f / 3f)
                .clip(shape)
                .background(if (focused) focusedFill(base) else base)
                .border(3.dp, if (focused) FocusRing else Color.Transparent, shape),
        ) {
            // The image repeats the box's ratio, so with Crop it fills the frame exactly.
            // forcedLandscape also switches the source from poster to wide.
            AsyncImage(
                model = if (forcedLandscape) show.wide else show.poster,
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().aspectRatio(if (forcedLandscape) 16f / 9f else 2f / 3f),
                contentScale = ContentScale.Crop,
            )
            // The label is one ellipsised line at bottom-left and the lock sits at top-right, so
            // both can appear at once without overlapping.
            if (show.label != null) {
                Text(
                    show.label,
                    color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(6.dp)
                        .background(Pink, RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
            if (show.locked) {
                // A translucent black chip behind the white lock keeps it readable on light
                // posters.
                Icon(
                    Icons.Filled.Lock, contentDescription = "Requires the paid tier", tint = Color.White,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(4.dp))
                        .padding(3.dp)
                        .size(16.dp),
                )
            }
        }
        // Titles are cut to one line. A focused card's title switches to the brighter OnSurface.
        Text(
            show.title,
            color = if (focused) OnSurface else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}

/**
 * Fades a locked card a little, so cards that need the paid tier stand back in a row; other
 * cards are left as they are.
 */
fun Modifier.showCardOverlayModifiers(show: se.dradatec.data.ShowCard): Modifier =
    if (show.locked) alpha(0.75f) else this
