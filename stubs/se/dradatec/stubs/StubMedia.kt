// Tiny fragmented-MP4 media for the stand-in server's DASH manifests (see StubServer.kt): an init segment and
// 2-second media segments per track, holding placeholder samples. The boxes are real, so ExoPlayer's extractor reads
// them; the samples are not decodable pictures or sound, which only matters on a real decoder.
package se.dradatec.stubs

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/** Builds init and media segments of one H.264 video or AAC audio track (track id 1, timescale 1000). */
internal object StubMedia {
    const val SEGMENT_MS = 2000

    private fun box(type: String, vararg parts: Any): ByteArray {
        val body = ByteArrayOutputStream().also { b -> parts.forEach { b.write(bytes(it)) } }.toByteArray()
        return bytes(listOf(8 + body.size, type)) + body
    }

    /** Ints become 4 bytes, Shorts 2, Bytes 1, Strings their ASCII, lists and arrays as they are. */
    private fun bytes(v: Any): ByteArray = ByteArrayOutputStream().also { b ->
        val d = DataOutputStream(b)
        when (v) {
            is Int -> d.writeInt(v)
            is Long -> d.writeLong(v)
            is Short -> d.writeShort(v.toInt())
            is Byte -> d.writeByte(v.toInt())
            is String -> d.writeBytes(v)
            is ByteArray -> d.write(v)
            is List<*> -> v.forEach { d.write(bytes(it!!)) }
            else -> error("$v")
        }
    }.toByteArray()

    private fun zeros(n: Int) = ByteArray(n)
    private val matrix = listOf(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)

    // Baseline-profile 16x16 SPS and a PPS: enough for the extractor, which parses the SPS.
    private val sps = byteArrayOf(0x67, 0x42, 0xC0.toByte(), 0x1E, 0xDA.toByte(), 0x79)
    private val pps = byteArrayOf(0x68, 0xCE.toByte(), 0x38, 0x80.toByte())

    /**
     * Both video representations share one 16x16 init segment, and both languages get the same
     * audio, even though the manifest declares 720 and 360 lines. A real DASH rendition carries
     * its own size.
     */
    fun init(video: Boolean): ByteArray {
        val entry = if (video) box(
            "avc1", zeros(6), 1.toShort(), zeros(16), 16.toShort(), 16.toShort(), 0x480000, 0x480000, 0, 1.toShort(),
            zeros(32), 0x18.toShort(), (-1).toShort(),
            box("avcC", 1.toByte(), 0x42.toByte(), 0xC0.toByte(), 0x1E.toByte(), 0xFF.toByte(), 0xE1.toByte(),
                sps.size.toShort(), sps, 1.toByte(), pps.size.toShort(), pps),
        ) else box(
            "mp4a", zeros(6), 1.toShort(), zeros(8), 2.toShort(), 16.toShort(), 0, 48000 shl 16,
            box("esds", 0, byteArrayOf(3, 25, 0, 1, 0, 4, 17, 0x40, 0x15, 0, 0, 0, 0, 1, 0xF4.toByte(), 0, 0, 1, 0xF4.toByte(), 0,
                5, 2, 0x11, 0x90.toByte(), 6, 1, 2)),
        )
        val trak = box(
            "trak",
            box("tkhd", 3, 0, 0, 1, 0, 0, zeros(8), 0.toShort(), 0.toShort(), (if (video) 0 else 0x100).toShort(), 0.toShort(),
                matrix, (if (video) 16 shl 16 else 0), (if (video) 16 shl 16 else 0)),
            box("mdia",
                box("mdhd", 0, 0, 0, 1000, 0, 0x55C4.toShort(), 0.toShort()),
                box("hdlr", 0, 0, if (video) "vide" else "soun", zeros(12), 0.toByte()),
                box("minf",
                    if (video) box("vmhd", 1, zeros(8)) else box("smhd", 0, 0),
                    box("dinf", box("dref", 0, 1, box("url ", 1))),
                    box("stbl", box("stsd", 0, 1, entry), box("stts", 0, 0), box("stsc", 0, 0), box("stsz", 0, 0, 0), box("stco", 0, 0)))),
        )
        return box("ftyp", "iso6", 0, "iso6", "mp41") + box(
            "moov",
            box("mvhd", 0, 0, 0, 1000, 0, 0x10000, 0x100.toShort(), zeros(10), matrix, zeros(24), 2),
            trak,
            box("mvex", box("trex", 0, 1, 1, 0, 0, 0)),
        )
    }

    /** Segment [number] (from 1): 1 video sample per second, or an audio sample each 20 ms. */
    fun segment(video: Boolean, number: Int): ByteArray {
        val count = if (video) 2 else 100
        val duration = SEGMENT_MS / count
        val sample = if (video) bytes(listOf(4, byteArrayOf(0x65, 0x88.toByte(), 0x84.toByte(), 0))) else byteArrayOf(0x21, 0, 0x49, 0x90.toByte())
        fun moof(offset: Int) = box(
            "moof", box("mfhd", 0, number),
            box("traf", box("tfhd", 0x020000, 1), box("tfdt", 0x01000000, (number - 1).toLong() * SEGMENT_MS),
                box("trun", 0x000301, count, offset, List(count) { listOf(duration, sample.size) })),
        )
        val mdat = box("mdat", List(count) { sample })
        return moof(moof(0).size + 8) + mdat
    }
}
