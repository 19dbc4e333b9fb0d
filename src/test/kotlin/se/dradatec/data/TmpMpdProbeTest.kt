package se.dradatec.data

import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import se.dradatec.stubs.StubServer

@RunWith(AndroidJUnit4::class)
class TmpMpdProbeTest {
    @get:Rule val stub = StubServer()

    @Test fun probe() {
        if (true) {
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.v").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(android.media.MediaFormat.createVideoFormat(MimeTypes.VIDEO_H264, 1280, 720)).build()).build())
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.a").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(android.media.MediaFormat.createAudioFormat(MimeTypes.AUDIO_AAC, 48000, 2)).build()).build())
        }
        val p = ExoPlayer.Builder(ApplicationProvider.getApplicationContext()).build()
        var err: Any? = null
        p.addListener(object : Player.Listener { override fun onPlayerError(error: androidx.media3.common.PlaybackException) { err = error; error.printStackTrace() } })
        p.setMediaItem(MediaItem.Builder().setUri(stub.baseUrl + "/manifest/movie-plain.mpd").setMimeType(MimeTypes.APPLICATION_MPD).build())
        p.prepare(); p.play()
        repeat(60) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(50) }
        for (g in p.currentTracks.groups) for (i in 0 until g.length) println("TRACK type=${g.type} supported=${g.isTrackSupported(i)} sel=${g.isTrackSelected(i)} ${g.getTrackFormat(i)}")
        println("STATE ${p.playbackState} err=$err")
        generateSequence { stub.server.takeRequest(0, java.util.concurrent.TimeUnit.SECONDS) }.forEach { println("REQ ${it.path} ${it.getHeader("Range")}") }
    }
}
