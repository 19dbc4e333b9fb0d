package se.dradatec.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import se.dradatec.data.PlaybackException
import se.dradatec.data.PlaybackInfo
import se.dradatec.di.AppContainer

/** Holds the playback session state and the ExoPlayer instance for one video. */
class PlayerViewModel(
    private val app: AppContainer,
    private val videoId: String,
) : ViewModel() {

    sealed interface UiState {
        data object Loading : UiState
        data class Ready(val playback: PlaybackInfo, val startPositionMs: Long) : UiState
        data class Error(val message: String, val canRetry: Boolean) : UiState
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state.asStateFlow()

    /** Null until a playback has been loaded, and again after [releasePlayer]. */
    var player: ExoPlayer? = null
        private set

    init { load() }

    fun load() {
        // Each load, including a retry, shows Loading again before the request.
        _state.value = UiState.Loading
        viewModelScope.launch {
            try {
                val pb = app.api.playback(videoId)
                val startMs = resumePositionFor(pb)

                // A retry calls load() again while a player may already exist, so the old instance
                // is released before the new one replaces it.
                player?.release()
                player = createPlayer(app, pb, startMs).also { it.prepare() }
                _state.value = UiState.Ready(pb, startMs)
            } catch (e: PlaybackException) {
                // Only LoginRequired is not retryable, because loading again cannot succeed until
                // the user signs in.
                _state.value = UiState.Error(friendly(e), e !is PlaybackException.LoginRequired)
            } catch (e: Exception) {
                // This catch sits after the PlaybackException catch, so PlaybackException errors
                // keep their own messages.
                _state.value = UiState.Error(e.message ?: "Playback failed", canRetry = true)
            }
        }
    }

    /** Resume only when a real position was saved and we're not basically at the end. */
    private suspend fun resumePositionFor(info: PlaybackInfo): Long {
        val saved = app.progress.progress(info.videoId) ?: return 0L
        val (positionMs, durationMs) = saved
        // Integer math gives 95%: a 600_000 ms duration makes 570_000 ms the cutoff. A
        // non-positive duration counts as unknown, so the saved position is never treated as near
        // the end.
        val nearEnd = durationMs > 0 && positionMs >= durationMs * 95 / 100
        // Saved positions of 30 s or less, and positions near the end, restart from 0.
        return if (positionMs > 30_000 && !nearEnd) positionMs else 0L
    }

    private fun friendly(e: PlaybackException): String = when (e) {
        is PlaybackException.LoginRequired ->
            "Sign-in required — open Settings and scan the QR code with your phone."
        is PlaybackException.GeoBlocked ->
            "This stream is only available in Sweden (geo-blocked)."
        is PlaybackException.NotEntitled ->
            e.message ?: "You do not have access to this video (TV4 Play Plus?)."
        is PlaybackException.Unavailable ->
            e.message ?: "This video is unavailable."
        is PlaybackException.Generic ->
            e.message ?: "Playback failed."
    }

    /** Persist the current position. */
    fun saveProgress() {
        val p = player ?: return
        val pos = p.currentPosition
        val dur = p.duration
        // A zero position is not stored. dur can be C.TIME_UNSET while the duration is unknown,
        // and resumePositionFor treats that as an unknown duration.
        if (pos > 0) {
            // Fire-and-forget on the app scope so it survives ViewModel teardown.
            app.appScope.launch { app.progress.save(videoId, pos, dur) }
        }
    }

    fun releasePlayer() {
        player?.release()
        player = null
    }

    /**
     * saveProgress reads player, so it must run before releasePlayer nulls it. In the other order
     * nothing would be saved.
     */
    override fun onCleared() {
        // ViewModel is going away: record where we were, free the player.
        saveProgress()
        releasePlayer()
        super.onCleared()
    }

    /**
     * Surface a runtime playback failure in the Error UI so the user can retry.
     */
    fun onRuntimeError(message: String) {
        // The error is always retryable, and load() builds a fresh player.
        _state.value = UiState.Error(message, canRetry = true)
    }

    companion object {
        /**
         * Builds the ExoPlayer:
         *  - Widevine DRM when the playback is protected and has a license URL
         *  - tunneling enabled
         *  - 10 s seek increments
         *  - Swedish text tracks preferred
         */
        fun createPlayer(app: AppContainer, pb: PlaybackInfo, startPositionMs: Long): ExoPlayer {
            val context = app.context

            val trackSelector = DefaultTrackSelector(context).apply {
                setParameters(
                    buildUponParameters()
                        .setPreferredTextLanguage("sv")
                        .setTunnelingEnabled(true)
                        .build(),
                )
            }

            // On the emulator, only software (non hardware-accelerated) decoders are offered.
            val renderersFactory = DefaultRenderersFactory(context).apply {
                if (isEmulator()) {
                    setMediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
                        MediaCodecUtil.getDecoderInfos(
                            mimeType, requiresSecureDecoder, requiresTunnelingDecoder,
                        ).filter { !it.hardwareAccelerated }
                    }
                }
            }

            val player = ExoPlayer.Builder(context, renderersFactory)
                .setTrackSelector(trackSelector)
                .setSeekBackIncrementMs(10_000)
                .setSeekForwardIncrementMs(10_000)
                .build()

            // Media usage, movie content, with audio focus handled by the player.
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                /* handleAudioFocus= */ true,
            )

            val mediaItem = MediaItem.Builder()
                .setUri(pb.manifestUrl)
                .setMimeType(
                    when {
                        // The DASH flag wins over the URL check. The ".m3u8" match also hits
                        // anywhere in the path or query.
                        pb.manifestIsDash -> MimeTypes.APPLICATION_MPD
                        pb.manifestUrl.contains(".m3u8") -> MimeTypes.APPLICATION_M3U8
                        else -> null // let ExoPlayer sniff
                    },
                )
                .apply {
                    val licenseUrl = pb.licenseUrl
                    // A protected playback without a license URL gets no DRM configuration.
                    if (pb.isDrmProtected && licenseUrl != null) {
                        setDrmConfiguration(
                            MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                                .setLicenseUri(licenseUrl)
                                .build(),
                        )
                    }
                }
                .build()

            // The start position goes in with the media item, so playback begins there. A value of
            // 0 starts from the beginning.
            player.setMediaItem(mediaItem, startPositionMs)
            player.playWhenReady = true
            return player
        }
    }
}
