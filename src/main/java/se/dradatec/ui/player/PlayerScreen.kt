/*
 * Shows the video player screen for one video id and switches between a spinner, an error view
 * with a back button, and the video with its overlay, based on the view model's UI state. The view
 * model owns the player. This screen starts loading, and on leaving composition it saves progress
 * and then releases the player. The video surface follows the player's reported video size to keep
 * the frame's aspect ratio and keeps the screen awake while shown.
 */
package se.dradatec.ui.player

import android.os.Build
import android.view.SurfaceView
import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import se.dradatec.ui.ErrorScreen
import se.dradatec.ui.containerViewModel
import se.dradatec.ui.theme.Pink

/**
 * True as soon as any one of the hardware, fingerprint or model checks matches; the surface
 * factory below uses it to choose a TextureView instead of a SurfaceView.
 */
internal fun isEmulator(): Boolean {
    return Build.HARDWARE.contains("goldfish") ||
            Build.HARDWARE.contains("ranchu") ||
            Build.FINGERPRINT.startsWith("generic") ||
            Build.MODEL.contains("Emulator", ignoreCase = true)
}

@Composable
fun PlayerScreen(
    videoId: String,
    onExit: () -> Unit,
    viewModel: PlayerViewModel = containerViewModel { PlayerViewModel(it, videoId) },
) {
    val state by viewModel.state.collectAsState()

    // Progress is saved before the player is released, when the screen leaves composition. Composed
    // again over a view model that outlived it (a configuration change), the screen loads anew.
    DisposableEffect(Unit) {
        // Both conditions are needed: while the state is still Loading or Error, no load is
        // started here.
        if (viewModel.player == null && state is PlayerViewModel.UiState.Ready) viewModel.load()
        onDispose {
            viewModel.saveProgress()
            viewModel.releasePlayer()
        }
    }

    when (val s = state) {
        is PlayerViewModel.UiState.Loading -> {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = Pink)
            }
        }

        is PlayerViewModel.UiState.Error -> {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black)
            ) {
                // Passing null instead of a no-op when the error cannot be retried lets
                // ErrorScreen leave out its retry action.
                ErrorScreen(s.message, onRetry = if (s.canRetry) viewModel::load else null)
                Box(Modifier.align(Alignment.TopStart)) {
                    val backFocus = remember { FocusRequester() }
                    // runCatching swallows any exception from the focus request, so a failed
                    // request cannot crash the error screen.
                    LaunchedEffect(Unit) { runCatching { backFocus.requestFocus() } }
                    TextButton(
                        onClick = onExit,
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .focusRequester(backFocus),
                    ) { Text("Tillbaka", color = Color.White) }
                }
            }
        }

        is PlayerViewModel.UiState.Ready -> {
            // Ready can be observed while the player is still null, before load has created a new
            // one; in that case nothing is drawn until the state changes.
            val player = viewModel.player ?: return
            VideoSurface(player = player)
            PlayerOverlay(
                player = player,
                playback = s.playback,
                onExit = onExit,
                onRuntimeError = viewModel::onRuntimeError,
            )
        }
    }
}

@Composable
private fun VideoSurface(player: Player) {
    // 16:9 is used until the player reports a real video size.
    var aspect by remember { mutableStateOf(16f / 9f) }

    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // Zero sizes are ignored and the last good ratio is kept. For example, 720x576
                // with a pixel ratio of about 1.422 gives about 1.778, and 1920x1080 at 1.0 gives
                // about 1.778.
                if (videoSize.width > 0 && videoSize.height > 0) {
                    aspect = videoSize.width *
                        videoSize.pixelWidthHeightRatio /
                        videoSize.height
                }
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The factory runs only when the view is created, so the choice of view and the player
        // binding are not repeated on recomposition.
        AndroidView(
            modifier = Modifier
                .fillMaxSize()
                .aspectRatio(aspect, matchHeightConstraintsFirst = aspect < 1f),
            factory = { ctx ->
                if (isEmulator()) {
                    TextureView(ctx).also { player.setVideoTextureView(it) }
                } else {
                    SurfaceView(ctx).also { player.setVideoSurfaceView(it) }
                }
            },
        )
    }

    val view = LocalView.current
    DisposableEffect(view) {
        // The flag sits on the hosting view, and removing it on dispose lets the screen sleep
        // again once the video surface leaves composition.
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }
}
