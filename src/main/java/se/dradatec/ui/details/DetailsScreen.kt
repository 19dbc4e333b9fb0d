/*
 * Shows the details page for one media item, loaded through DetailsViewModel, with a separate
 * layout for movies and for series. DetailsScreen collects the view model's five state flows,
 * starts a load when it enters composition, and then draws a loading, error or content state.
 * Movies get a hero image, a Play button with an availability note, a synopsis and credit rows.
 * Series get a hero, an optional brief synopsis, one button per season and the episode rows of the
 * selected season, where the first row takes focus. HeroImage is public and shared.
 */
package se.dradatec.ui.details

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import se.dradatec.data.EpisodeItem
import se.dradatec.data.MediaDetails
import se.dradatec.ui.ErrorScreen
import se.dradatec.ui.EpisodeRowCard
import se.dradatec.ui.Kit
import se.dradatec.ui.KitButton
import se.dradatec.ui.KitIconButton
import se.dradatec.ui.KitIcons
import se.dradatec.ui.LoadingScreen
import se.dradatec.ui.MetaRow
import se.dradatec.ui.containerViewModel
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Entry composable. The default view model is built by containerViewModel from the api on its
 * argument and this mediaId, so a given screen always loads one fixed item.
 */
@Composable
fun DetailsScreen(
    mediaId: String,
    onPlay: (String) -> Unit,
    onBack: () -> Unit,
    viewModel: DetailsViewModel = containerViewModel { DetailsViewModel(it.api, mediaId) },
) {
    val details by viewModel.details.collectAsState()
    // Episodes are kept per season ID, and selectedSeason picks the list. A season with no entry
    // in the map yields an empty list through orEmpty.
    val episodesBySeason by viewModel.episodes.collectAsState()
    val selectedSeason by viewModel.selectedSeason.collectAsState()
    val error by viewModel.error.collectAsState()
    val loading by viewModel.loading.collectAsState()

    // The Unit key runs load only once, when the screen enters composition. Retry from ErrorScreen
    // calls load again through the method reference.
    LaunchedEffect(Unit) { viewModel.load() }

    when {
        // Branch order matters: loading wins over a stale error, and a finished load with neither
        // error nor details still shows the spinner.
        loading -> LoadingScreen()
        error != null -> ErrorScreen(message = error!!, onRetry = viewModel::load)
        details == null -> LoadingScreen()
        else -> when (val d = details!!) {
            is MediaDetails.MovieDetails -> MovieDetailsUi(d, onPlay, onBack)
            is MediaDetails.SeriesDetails -> SeriesDetailsUi(
                d,
                episodesBySeason[selectedSeason].orEmpty(),
                selectedSeason,
                viewModel::selectSeason,
                onPlay,
                onBack,
            )
        }
    }
}

// ----- Movie -----

@Composable
private fun MovieDetailsUi(d: MediaDetails.MovieDetails, onPlay: (String) -> Unit, onBack: () -> Unit) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 40.dp)) {
        item {
            // Nulls are dropped before joining. An IMDb rating is preferred over the tomatometer
            // score, and a zero duration is skipped. For example, genres ["Drama"], imdbRating 7.5
            // and 5,430 seconds give "…  ·  Drama  ·  IMDb 7.5  ·  90 min", since integer division
            // truncates. With every part missing, the string is empty but not null.
            val subtitle = listOfNotNull(
                d.year,
                d.genres.firstOrNull(),
                d.ratingDetails?.imdbRating?.let { "IMDb $it" }
                    ?: d.ratingDetails?.tomatometerScore?.let { "Tomatometer $it" },
                d.durationSeconds?.takeIf { it > 0 }?.let { "${it / 60} min" },
            ).joinToString("  ·  ")
            HeroImage(d.wide, d.logo, d.title, subtitle, onBack)
        }
        item {
            Column(Modifier.padding(horizontal = 48.dp, vertical = 16.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Play appears only when the item is playable now and has no upsell tier, the
                    // same rule EpisodeRow uses. It takes focus when it appears.
                    if (d.isPlayableNow && d.upsellTier == null) {
                        KitButton("Play", KitIcons.Play, autoFocus = true) { onPlay(d.id) }
                    }
                    KitButton("Add to My List", KitIcons.Plus, secondary = true) { }
                }
                // Non-playable / geo / rental / upsell callouts.
                val callout = when {
                    // The first true case wins, so upsell outranks unavailability, geo-blocking
                    // and rental. An upsellTier of "plus" becomes "Requires Plus — …" because only
                    // the first character is uppercased.
                    d.upsellTier != null -> "Requires " + d.upsellTier.replaceFirstChar { it.uppercase() } + " — upgrade your TV4 Play plan"
                    !d.isPlayableNow -> d.playableFromHuman?.let { "Unavailable until $it" } ?: "Not currently available"
                    d.geoBlocked -> "Not available in your region"
                    d.rental -> "Rental — confirm purchase in the player"
                    else -> null
                }
                if (callout != null) {
                    val c = if (Kit.ON_AIR) Kit.Brand else Kit.Inactive
                    Text(callout, color = c, fontSize = 14.sp, modifier = Modifier.padding(top = 10.dp))
                }
            }
        }
        item {
            Column(Modifier.padding(horizontal = 48.dp, vertical = 8.dp)) {
                // The About heading and text appear only with a long synopsis. The four MetaRows
                // are always passed a comma-joined string, which is empty when the list is empty.
                if (d.synopsisLong != null) {
                    Text("ABOUT THE MOVIE", color = Kit.Surface, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Text(d.synopsisLong, color = Kit.Text, fontSize = 14.sp, lineHeight = 21.sp, modifier = Modifier.padding(top = 10.dp))
                }
                MetaRow("Genre", d.genres.joinToString(", "))
                MetaRow("Starring", d.cast.joinToString(", "))
                MetaRow("Director", d.directors.joinToString(", "))
                MetaRow("Producer", d.producers.joinToString(", "))
            }
        }
    }
}

// ----- Series -----

@Composable
private fun SeriesDetailsUi(
    d: MediaDetails.SeriesDetails,
    episodes: List<EpisodeItem>,
    selectedSeason: String,
    onSelectSeason: (String) -> Unit,
    onPlay: (String) -> Unit,
    onBack: () -> Unit,
) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 40.dp)) {
        item { SeriesHeader(d, onBack) }
        // The synopsis item is added only when a brief synopsis exists, so the orEmpty inside
        // SeriesSynopsis never sees null from this caller.
        if (d.synopsisBrief != null) item { SeriesSynopsis(d) }
        item { SeasonSelector(d, selectedSeason, onSelectSeason) }
        if (episodes.isEmpty()) {
            item {}
        }
        // Rows are keyed by episode ID, so IDs must be unique within a season or LazyColumn
        // throws. isFirst uses equality with the first element to mark the row that grabs focus.
        items(episodes, key = { it.id }) { ep -> EpisodeRow(ep, ep == episodes.first(), onPlay) }
    }
}

/** The series' brief synopsis under the hero. */
@Composable
private fun SeriesSynopsis(d: MediaDetails.SeriesDetails) {
    Text(d.synopsisBrief.orEmpty(), color = Kit.Text, fontSize = 14.sp, lineHeight = 21.sp, modifier = Modifier.padding(horizontal = 48.dp, vertical = 8.dp))
}

/** One button per season; the [selected] one is drawn as primary. */
@Composable
private fun SeasonSelector(d: MediaDetails.SeriesDetails, selected: String, onSelect: (String) -> Unit) {
    // The primary and secondary flags are always opposite, so exactly the button whose seasonId
    // equals selected is drawn as primary.
    LazyRow(contentPadding = PaddingValues(horizontal = 48.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        items(d.seasons) { s ->
            KitButton(s.title, primary = s.seasonId == selected, secondary = s.seasonId != selected) { onSelect(s.seasonId) }
        }
    }
}

/**
 * One episode row. The FocusRequester is remembered across recompositions, and only the first row
 * attaches it and requests focus once. runCatching swallows the exception requestFocus throws if
 * the requester is not yet attached.
 */
@Composable
private fun EpisodeRow(episode: EpisodeItem, isFirst: Boolean, onPlay: (String) -> Unit) {
    val fr = remember { FocusRequester() }
    if (isFirst) LaunchedEffect(Unit) { runCatching { fr.requestFocus() } }
    // Non-playable or upsell episodes still render and can be clicked, but the click does nothing.
    val playable = episode.isPlayableNow && episode.upsellTier == null
    val title = buildString {
        episode.episodeNumber?.let { append("E$it · ") }
        append(episode.title)
    }
    // Parts are joined with a separator only when something precedes them. For example, a duration
    // of "45 min" plus an upsell tier gives "45 min  ·  TV4 Play Plus". The availability time is
    // shown only for episodes not yet playable.
    val meta = buildString {
        episode.durationReadable?.let { append(it) }
        if (!episode.isPlayableNow) episode.playableFromHuman?.let { t ->
            if (isNotEmpty()) append("  ·  ")
            append("Available $t")
        }
        if (episode.upsellTier != null) {
            if (isNotEmpty()) append("  ·  ")
            append("TV4 Play Plus")
        }
    }
    EpisodeRowCard(
        thumb = episode.thumbnail,
        title = title,
        meta = meta,
        locked = episode.upsellTier != null,
        focusRequester = if (isFirst) fr else null,
        onClick = { if (playable) onPlay(episode.id) },
    )
}

// ----- Shared pieces -----

@Composable
fun HeroImage(imageUrl: String?, logoUrl: String?, title: String, subtitle: String?, onBack: () -> Unit) {
    // Children stack in order inside the 340 dp box, so each draws over the previous one: the
    // cropped image, a gradient from 15% black through transparent at 65% to solid black at the
    // bottom, the back button, and the bottom title block.
    Box(Modifier.fillMaxWidth().height(340.dp)) {
        AsyncImage(imageUrl, title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // Readability gradient.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0f to Color.Black.copy(alpha = 0.15f),
                    0.65f to Color.Transparent,
                    1f to Color.Black,
                )
            )
        )
        KitIconButton(Icons.AutoMirrored.Filled.ArrowBack, "Back", onBack, Modifier.align(Alignment.TopStart).padding(8.dp), tint = Color.White)
        Column(Modifier.align(Alignment.BottomStart).padding(start = 48.dp, end = 48.dp, bottom = 16.dp)) {
            // A logo replaces the text title. The logo has a null content description because it
            // repeats the title.
            if (logoUrl != null) {
                AsyncImage(logoUrl, null, Modifier.width(260.dp).padding(bottom = 8.dp))
            } else {
                Text(title, color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold)
            }
            if (subtitle != null) Text(subtitle, color = Color.White.copy(alpha = 0.8f), fontSize = 16.sp)
        }
    }
}

/**
 * Formats the playable-from time in the device's default time zone, using a day without padding,
 * an abbreviated month in the default locale and a four-digit year. Returns null when the episode
 * has no timestamp.
 */
private fun formatAirDate(e: EpisodeItem): String? {
    val formatter = DateTimeFormatter.ofPattern("d MMM yyyy")
    return e.playableFromInstant?.atZone(ZoneId.systemDefault())?.format(formatter)
}

/**
 * The timestamp is read as epoch seconds, not milliseconds.
 */
private val EpisodeItem.playableFromInstant: Instant?
    get() = playableFromTimestamp?.let { Instant.ofEpochSecond(it) }
