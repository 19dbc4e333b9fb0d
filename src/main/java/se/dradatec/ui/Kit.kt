/*
 * Focusable building blocks for a remote-driven TV UI: buttons, icon buttons, status banners, fact
 * rows, episode rows and dialog options, plus the shared colours and icons. Every focusable piece
 * follows one recipe. A remembered MutableInteractionSource is given to clickable and read back
 * through collectIsFocusedAsState, and that focused flag feeds focusFrame, which swaps the fill
 * and the border. clickable runs with indication = null, so the frame is the only feedback for
 * focus or press. Optional FocusRequesters let a screen move focus onto a particular piece.
 */
package se.dradatec.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import se.dradatec.ui.theme.FocusRing
import se.dradatec.ui.theme.OnSurface
import se.dradatec.ui.theme.OnSurfaceDim
import se.dradatec.ui.theme.Pink
import se.dradatec.ui.theme.focusedFill

/** Design values shared by the screens; all text colours read on the dark background. */
object Kit {
    /** Availability callouts take the brand colour while this is on, the muted one when off. */
    const val ON_AIR = true
    val Brand = Pink
    /**
     * Muted colour; MetaRow uses it for its labels.
     */
    val Inactive = OnSurfaceDim
    /** Used for small section headings, so it stays a light grey. */
    val Surface = Color(0xFFC4C4CE)
    val Text = OnSurface
}

/**
 * Named aliases for two Material filled icons.
 */
object KitIcons {
    val Play: ImageVector = Icons.Filled.PlayArrow
    val Plus: ImageVector = Icons.Filled.Add
}

/**
 * Fill plus border of a focusable piece: a focused one is lighter ([focusedFill]) and ringed in
 * [FocusRing], so the remote's position is always visible.
 */
private fun Modifier.focusFrame(focused: Boolean, base: Color, shape: Shape, idleBorder: Color = Color.Transparent): Modifier =
    clip(shape)
        .background(if (focused) focusedFill(base) else base, shape)
        .border(2.dp, if (focused) FocusRing else idleBorder, shape)

/**
 * Leaves the chain unchanged when no requester is given, so rows work whether or not a screen
 * steers focus onto them.
 */
private fun Modifier.optionalFocusRequester(requester: FocusRequester?): Modifier =
    if (requester != null) focusRequester(requester) else this

/**
 * The app's button. [primary] fills it with the brand colour, [secondary] draws it outlined, neither
 * gives a plain surface one. [autoFocus] requests focus once when it appears, through
 * [focusRequester] when one is given.
 */
@Composable
fun KitButton(
    text: String,
    leadIcon: ImageVector? = null,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    secondary: Boolean = false,
    autoFocus: Boolean = false,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit,
) {
    // One interaction source per button. clickable reports focus on it, and
    // collectIsFocusedAsState turns that into the focused flag below.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // A caller's requester lets the screen move focus here later. Without one, a private requester
    // is remembered and is used only by autoFocus.
    val requester = focusRequester ?: remember { FocusRequester() }
    // requestFocus throws if the button is not attached yet; that failure is dropped.
    if (autoFocus) LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
    // primary is checked first, so setting both primary and secondary still gives the filled pink
    // button.
    val base = when {
        primary -> Pink
        secondary -> Color.Transparent
        else -> MaterialTheme.colorScheme.surfaceVariant
    }
    // Text and icon are white only on the pink fill; the outlined and surface buttons use
    // OnSurface.
    val content = if (primary) Color.White else OnSurface
    // focusRequester comes before clickable because a requester attaches to the focus target that
    // follows it in the chain. The padding comes last, inside the frame, so the whole padded area
    // is framed and clickable.
    Row(
        modifier = modifier
            .focusRequester(requester)
            .focusFrame(focused, base, RoundedCornerShape(10.dp), if (secondary) OnSurfaceDim else Color.Transparent)
            .clickable(interactionSource = interaction, indication = null, role = Role.Button, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon takes the content colour and has no description, so the text alone names the
        // button.
        if (leadIcon != null) {
            Icon(leadIcon, contentDescription = null, tint = content, modifier = Modifier.padding(end = 8.dp).size(20.dp))
        }
        Text(text, color = content, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Round icon-only button, e.g. Back. */
@Composable
fun KitIconButton(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = OnSurface,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // A fixed 48 dp circle. The frame's base is transparent, so only a focused button shows a fill
    // and a ring.
    Box(
        modifier = modifier
            .size(48.dp)
            .focusFrame(focused, Color.Transparent, CircleShape)
            .clickable(interactionSource = interaction, indication = null, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The caller's contentDescription is the button's only accessible name, since it has no
        // text.
        Icon(icon, contentDescription = contentDescription, tint = tint, modifier = Modifier.size(26.dp))
    }
}

/** A message in a box of its kind's colour: green for Success, amber for Warning, red for Error. */
@Composable
fun StatusBanner(kind: BannerKind, text: String) {
    // Each kind picks a colour and an icon together. Error follows the theme's error colour, while
    // the other two colours are fixed.
    val (color, icon) = when (kind) {
        BannerKind.Success -> Color(0xFF4CD48A) to Icons.Filled.CheckCircle
        BannerKind.Warning -> Color(0xFFFFC24B) to Icons.Filled.Warning
        BannerKind.Error -> MaterialTheme.colorScheme.error to Icons.Filled.Error
    }
    val shape = RoundedCornerShape(10.dp)
    // The fill is the kind's colour at 16% alpha, with a 1 dp border in the full colour. The box
    // tints the background while the text stays readable.
    Row(
        modifier = Modifier
            .clip(shape)
            .background(color.copy(alpha = 0.16f), shape)
            .border(1.dp, color, shape)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(22.dp))
        Text(text, color = OnSurface, fontSize = 16.sp, modifier = Modifier.padding(start = 12.dp))
    }
}

/** One "label  value" line of a details fact list. */
@Composable
fun MetaRow(label: String, value: String) {
    Row(Modifier.padding(top = 10.dp)) {
        // A fixed 110 dp label width makes the values of stacked rows start in one column.
        Text(label, color = Kit.Inactive, fontSize = 14.sp, modifier = Modifier.width(110.dp))
        Text(value, color = Kit.Text, fontSize = 14.sp)
    }
}

/**
 * An episode line: 16:9 thumbnail, title and meta text, and a lock when it needs the paid tier.
 */
@Composable
fun EpisodeRowCard(
    thumb: String?,
    title: String,
    meta: String,
    locked: Boolean,
    focusRequester: FocusRequester?,
    onClick: () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // The outer padding comes before fillMaxWidth and the frame, so it is a margin outside the
    // focus ring: 48 dp at the sides and 6 dp between rows. The inner 10 dp padding sits inside
    // the ring.
    Row(
        modifier = Modifier
            .padding(horizontal = 48.dp, vertical = 6.dp)
            .fillMaxWidth()
            .optionalFocusRequester(focusRequester)
            .focusFrame(focused, MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp))
            .clickable(interactionSource = interaction, indication = null, role = Role.Button, onClick = onClick)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 192 dp wide at 16:9 gives a thumbnail 108 dp tall (192 × 9 / 16). Until an image loads,
        // the surfaceVariant background shows.
        AsyncImage(
            model = thumb,
            contentDescription = null,
            modifier = Modifier
                .width(192.dp)
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentScale = ContentScale.Crop,
        )
        // weight(1f) gives the text whatever width is left after the thumbnail, which keeps the
        // lock pinned at the end.
        Column(Modifier.weight(1f).padding(start = 16.dp)) {
            Text(title, color = OnSurface, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // An empty meta adds no line, so a lone title stays vertically centred.
            if (meta.isNotEmpty()) Text(meta, color = OnSurfaceDim, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
        }
        if (locked) {
            // This is the row's only described icon, so the lock is announced while the thumbnail
            // is not.
            Icon(Icons.Filled.Lock, contentDescription = "Requires the paid tier", tint = Pink, modifier = Modifier.padding(start = 12.dp).size(22.dp))
        }
    }
}

/** One choice in a track dialog. */
@Composable
fun DialogOptionRow(text: String, onClick: () -> Unit, focusRequester: FocusRequester? = null) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // Same frame recipe as EpisodeRowCard, on the surfaceVariant fill. The optional requester lets
    // the dialog put focus on one chosen option.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .optionalFocusRequester(focusRequester)
            .focusFrame(focused, MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp))
            .clickable(interactionSource = interaction, indication = null, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, color = OnSurface, fontSize = 18.sp)
    }
}
