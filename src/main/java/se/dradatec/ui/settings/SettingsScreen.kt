/*
 * Settings screen for the app's sign-in token. It reads two flows from the view model: tokenState
 * picks the status banner and whether Sign out appears, and busy changes the Save button's label.
 * Text typed into the token field stays in local state until Save & Validate hands it to
 * saveToken. Sign out and Clear token both call clearToken. The QR button takes focus once when
 * the screen enters composition.
 */
package se.dradatec.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState

import se.dradatec.ui.BannerKind
import se.dradatec.ui.KitButton
import se.dradatec.ui.KitIconButton
import se.dradatec.ui.StatusBanner
import se.dradatec.ui.containerViewModel
import se.dradatec.ui.theme.Pink

/**
 * The settings screen: back bar, a token-status banner, QR sign-in, the token input
 * (+ Save & Validate / Clear), and an about block.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onOpenLogin: () -> Unit,
    viewModel: SettingsViewModel = containerViewModel { SettingsViewModel(it) },
) {
    // Token text is held with remember, so it survives recomposition but starts empty each time
    // the screen enters composition; nothing here copies a stored token back into it.
    var field by remember { mutableStateOf("") }
    // Each value emitted by these flows recomposes the screen, which switches the banner, the Sign
    // out button and the Save label.
    val tokenState by viewModel.tokenState.collectAsState()
    val busy by viewModel.busy.collectAsState()

    // The padding comes after verticalScroll, so it is applied to the scrolled content rather than
    // the viewport. There is no top padding, so the back row starts at the top edge.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 48.dp, end = 48.dp, bottom = 48.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            KitIconButton(Icons.AutoMirrored.Filled.ArrowBack, "Back", onBack)
            Text("Settings", Modifier.padding(start = 12.dp), style = MaterialTheme.typography.headlineMedium)
        }
        Spacer(Modifier.height(20.dp))

        // The subject is bound to s so the Invalid branch can read its reason. Unknown draws no
        // banner, so only the 20 dp spacer is shown.
        when (val s = tokenState) {
            SettingsViewModel.TokenState.Valid ->
                StatusBanner(BannerKind.Success, "Signed in — TV4 account active, playback enabled.")
            SettingsViewModel.TokenState.NotSet ->
                StatusBanner(BannerKind.Warning, "Not signed in — browsing works, playback is disabled.")
            SettingsViewModel.TokenState.Checking ->
                StatusBanner(BannerKind.Warning, "Checking your sign-in…")
            is SettingsViewModel.TokenState.Invalid ->
                StatusBanner(BannerKind.Error, s.reason)
            SettingsViewModel.TokenState.Unknown -> Unit
        }
        Spacer(Modifier.height(20.dp))

        // Primary sign-in: QR / device login. The button gets initial focus.
        val qrFocus = remember { FocusRequester() }
        // Keyed on Unit, this runs once per entry into composition. requestFocus throws if the
        // requester is not yet attached to a focusable node; runCatching drops that failure, so
        // the screen still appears, just without initial focus.
        LaunchedEffect(Unit) { runCatching { qrFocus.requestFocus() } }
        KitButton(
            "Sign in with your phone (QR)",
            onClick = onOpenLogin,
            leadIcon = Icons.Filled.PlayArrow,
            primary = true,
            focusRequester = qrFocus,
        )
        // Sign out appears only for the Valid state and calls the same clearToken as the Clear
        // token button below.
        if (tokenState is SettingsViewModel.TokenState.Valid) {
            Spacer(Modifier.height(12.dp))
            KitButton("Sign out", onClick = viewModel::clearToken, leadIcon = Icons.Filled.Logout)
        }
        Spacer(Modifier.height(28.dp))
        // Manual token paste as a fallback to the QR flow.
        Text(
            "…or paste a token manually",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            "Copy your token from a browser where you are logged in at tv4play.se and paste it below.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp,
        )
        Spacer(Modifier.height(12.dp))
        Surface(shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.surface) { }
        Spacer(Modifier.height(20.dp))

        // singleLine keeps a pasted token on one row, and the monospace style makes long token
        // strings easier to check by eye.
        OutlinedTextField(
            value = field,
            onValueChange = { field = it },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(fontSize = 14.sp, fontFamily = FontFamily.Monospace),
            placeholder = { Text("Paste your token here") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Pink,
                cursorColor = Pink,
            ),
        )
        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // busy changes only the label; the button stays clickable while a check runs.
            KitButton(
                if (busy) "Checking…" else "Save & Validate",
                onClick = { if (field.isNotBlank()) viewModel.saveToken(field) else viewModel.validate() },
                primary = true,
            )
            // clearToken is not shown to reset the local field, so any typed text stays visible
            // after clearing.
            KitButton("Clear token", onClick = viewModel::clearToken)
        }

        Spacer(Modifier.height(32.dp))
        Text("About", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(6.dp))
        // The version and description are string literals here, so they must be edited by hand to
        // change.
        Text(
            "Play4TV 0.1.0 — unofficial Android TV client for TV4 Play.\n" +
                "Uses the same public web APIs as the tv4play.se website (same approach as svtplay-dl). " +
                "Streams are geo-restricted to Sweden.\n" +
                "Premium (TV4 Play Plus) titles need a paying account.\n\n" +
                "Design and controls follow docs/DESIGN.md and docs/CONTROLS.md.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp,
        )
    }
}
