/*
 * Runs a two-column TV sign-in screen driven by a LoginViewModel: the screen collects the model's
 * state flow and a token flag, then recomposes as they change. The left column shows the steps, a
 * status line chosen from the state, and a "New code" button wired to the model's start, so a
 * restarted flow reaches the screen through the same state. The right column shows the QR image
 * and code while waiting or exchanging, a check on success, a warning on failure, and a spinner
 * while starting. QrCode turns the URL into a ZXing bit matrix and paints each set module as a
 * black square.
 */
package se.dradatec.ui.login

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import se.dradatec.ui.BannerKind
import se.dradatec.ui.KitButton
import se.dradatec.ui.KitIconButton
import se.dradatec.ui.StatusBanner
import se.dradatec.ui.containerViewModel
import se.dradatec.ui.theme.Pink
import kotlin.math.min

@Composable
fun LoginScreen(
    onBack: () -> Unit,
    viewModel: LoginViewModel = containerViewModel { LoginViewModel(it) },
) {
    val state by viewModel.state.collectAsState()
    // Collected with an initial value of false, so the "already signed in" banner stays hidden
    // until the flow emits true.
    val hasToken by viewModel.hasToken.collectAsState(false)

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 64.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(64.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Left: instructions
            Column(
                Modifier
                    .padding(top = 48.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                KitIconButton(icon = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", onClick = onBack)
                Text("Sign in to TV4 Play", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                // The banner is suppressed on Success, because the status line below already
                // reports the sign-in there.
                if (hasToken && state !is LoginViewModel.UiState.Success) {
                    StatusBanner(BannerKind.Success, "Already signed in — press Back to keep your current login.")
                }
                Text(
                    "1. Scan the QR code with your phone camera\n" +
                        "2. Log in on tv4play.se and approve this TV\n" +
                        "3. Playback unlocks automatically",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 18.sp,
                )

                // The else branch covers every remaining state, which includes Starting and
                // Waiting, so both show the "waiting for approval" line.
                when (val s = state) {
                    is LoginViewModel.UiState.Success -> Text(
                        "Signed in ✓ — press Back to continue",
                        color = Pink,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    is LoginViewModel.UiState.Failed -> Text(
                        s.message,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 18.sp,
                    )
                    is LoginViewModel.UiState.Exchanging -> Text(
                        "Approved! Getting your token…",
                        color = Pink,
                        fontSize = 18.sp,
                    )
                    else -> Text(
                        "Waiting for you to approve on your phone…",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 18.sp,
                    )
                }

                // The requester is remembered so the same instance stays attached to the button
                // across recompositions.
                val newCodeFocus = remember { FocusRequester() }
                // Keyed on Unit, this runs once when the screen enters composition and gives the
                // button initial focus. runCatching swallows any exception from requestFocus, so a
                // failed request leaves focus unset instead of crashing the screen.
                LaunchedEffect(Unit) { runCatching { newCodeFocus.requestFocus() } }
                KitButton(
                    text = "New code",
                    onClick = viewModel::start,
                    leadIcon = Icons.Filled.Refresh,
                    focusRequester = newCodeFocus,
                )
            }

            // Right: QR + code
            Column(
                Modifier
                    .padding(top = 48.dp)
                    .weight(1f),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                when (val s = state) {
                    is LoginViewModel.UiState.Waiting, is LoginViewModel.UiState.Exchanging -> {
                        // Only Waiting and Exchanging reach this branch. The safe casts read qrUrl
                        // and code from whichever of the two is current, and the empty-string
                        // fallbacks only satisfy the non-null type.
                        val qrUrl = (s as? LoginViewModel.UiState.Waiting)?.qrUrl
                            ?: (s as? LoginViewModel.UiState.Exchanging)?.qrUrl ?: ""
                        val code = (s as? LoginViewModel.UiState.Waiting)?.code
                            ?: (s as? LoginViewModel.UiState.Exchanging)?.code ?: ""
                        // The white rounded box with 16dp padding acts as the QR quiet zone,
                        // because QrCode encodes with a margin of 0.
                        Box(
                            Modifier
                                .size(320.dp)
                                .background(Color.White, RoundedCornerShape(12.dp))
                                .padding(16.dp),
                            contentAlignment = Alignment.TopStart,
                        ) { QrCode(qrUrl) }
                        Text(
                            "Code:  " + code,
                            fontSize = 34.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 6.sp,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                    // Success and Starting are matched without `is`, so they are single objects;
                    // Failed carries a message that the left column shows.
                    LoginViewModel.UiState.Success -> {
                        Text("✓", color = Pink, fontSize = 96.sp)
                        Text("Signed in", fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    }
                    is LoginViewModel.UiState.Failed -> {
                        Text("⚠", color = MaterialTheme.colorScheme.error, fontSize = 72.sp)
                        Text("Code no longer valid", fontSize = 22.sp)
                    }
                    LoginViewModel.UiState.Starting -> CircularProgressIndicator(color = Pink)
                }
            }
        }
    }
}

@Composable
private fun QrCode(url: String, modifier: Modifier = Modifier) {
    // Keyed on url, the matrix is encoded once and reused across recompositions, and it is rebuilt
    // only when a new code brings a new URL. Width and height of 0 let ZXing return the matrix at
    // its natural module size, with no border.
    val matrix: BitMatrix = remember(url) {
        QRCodeWriter().encode(
            url,
            BarcodeFormat.QR_CODE,
            0,
            0,
            mapOf(EncodeHintType.MARGIN to 0),
        )
    }
    Canvas(modifier.fillMaxSize()) {
        val w = matrix.width
        // A QR matrix is square, so w serves as both the column and row count. The cell size comes
        // from the shorter canvas side so the whole code fits. For a 300×288 px canvas and w = 24,
        // cell is 288/24 = 12, ox is (300−288)/2 = 6 and oy is 0, which centres the code
        // horizontally.
        val cell = min(size.width, size.height) / w
        val ox = (size.width - cell * w) / 2f
        val oy = (size.height - cell * w) / 2f
        for (x in 0 until w) {
            for (y in 0 until w) {
                // Only set modules are drawn; unset ones show the white box behind the Canvas.
                if (matrix[x, y]) {
                    drawRect(Color.Black, Offset(ox + x * cell, oy + y * cell), Size(cell, cell))
                }
            }
        }
    }
}
