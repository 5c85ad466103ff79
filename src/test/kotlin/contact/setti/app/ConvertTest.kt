/*
 * Drives the page's convert and cancel messages end to end, and tests Transcode and RecorderFix
 * directly on hand-built Matroska bytes. PageMessages captures the web message listener the app
 * registers, PageFeatures reports only that feature as supported, and Media stands in for
 * MediaStore under the "media" authority. send posts a JSON message as if from a page origin, and
 * every reply lands in replies. final waits for the one non-progress reply to a request id. Out
 * collects what a RecorderFix track passes on, as a list of time and payload pairs.
 */
package contact.setti.app

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.webkit.WebView
import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowStatFs
import stub.host.Host
import stub.portal.StubPortal

/** The WebView provider's part: message listeners exist, and the page's messages reach them. */
@Implements(WebViewCompat::class)
class PageMessages {
    companion object {
        /**
         * This holds the last listener registered, which send calls for every message.
         */
        var listener: WebViewCompat.WebMessageListener? = null

        @Implementation @JvmStatic
        fun addWebMessageListener(web: WebView, name: String, origins: Set<String>, to: WebViewCompat.WebMessageListener) {
            // Name and origins are not checked here, so every message reaches the listener
            // whatever its origin. The app's own origin check is what the origin argument of send
            // exercises.
            listener = to
        }
    }
}

@Implements(WebViewFeature::class)
class PageFeatures {
    companion object {
        @Implementation @JvmStatic
        fun isFeatureSupported(feature: String) = feature == WebViewFeature.WEB_MESSAGE_LISTENER
    }
}

/** MediaStore's part: keeps each inserted entry and the bytes written to it. */
class Media : ContentProvider() {
    /**
     * Rows are kept in insert order, and a row's id is its 1-based position.
     */
    val rows = ArrayList<ContentValues>()
    private fun file(uri: Uri) = File(context!!.filesDir, "media-${ContentUris.parseId(uri)}")
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // The values are copied, so the kept row is independent of the caller's object. The id
        // returned for the first insert is 1.
        rows += ContentValues(values)
        return ContentUris.withAppendedId(uri, rows.size.toLong())
    }
    override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<out String>?): Int {
        // The id picks the row, and the new values merge into it. This is how is_pending reads 0
        // at the end.
        rows[ContentUris.parseId(uri).toInt() - 1].putAll(values)
        return 1
    }
    /**
     * Each open truncates the entry's file, so its bytes are those of the last write.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri),
        ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE or ParcelFileDescriptor.MODE_WRITE_ONLY)
    /**
     * Only the trailing id is parsed, so the authority and path here do not matter.
     */
    fun bytes(row: Int) = file(Uri.parse("content://media/x/$row")).readBytes()
    override fun delete(uri: Uri, where: String?, args: Array<out String>?) = 1
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun getType(uri: Uri) = null
}

@Config(shadows = [PageMessages::class, PageFeatures::class], instrumentedPackages = ["androidx.webkit"])
class ConvertTest : AppTest() {

    /**
     * Replies can be added while final is iterating them during settle, which this list's
     * copy-on-write iteration allows.
     */
    private val replies = CopyOnWriteArrayList<JSONObject>()
    private lateinit var media: Media
    private lateinit var page: WebView

    @Before fun page() {
        media = Robolectric.setupContentProvider(Media::class.java, "media")
        page = start("https://ir.portal.example/app/recordings/").web
        // The convert cache directory gets fixed free-space figures, so the 9,000,000,000-byte
        // request below is refused for space.
        ShadowStatFs.registerStats(File(app.cacheDir, "convert"), 1_000_000, 1_000_000, 1_000_000)
        StubPortal.recordings.mkdirs()
    }

    /**
     * The default origin is the portal's own address, and the pairs become the message's JSON
     * fields.
     */
    private fun send(vararg kv: Pair<String, Any>, origin: String = "https://ir.portal.example") {
        val reply = object : JavaScriptReplyProxy() {
            override fun postMessage(message: String) { replies += JSONObject(message) }
        }
        // The argument true marks the message as coming from the main frame.
        PageMessages.listener!!.onPostMessage(page, WebMessageCompat(JSONObject(mapOf(*kv)).toString()), Uri.parse(origin), true, reply)
    }

    private fun recording(name: String, bytes: ByteArray) = File(StubPortal.recordings, name).writeBytes(bytes)

    /** Waits for the final reply to request id, and checks it is the only one. */
    private fun final(id: String): JSONObject {
        // Progress replies are ignored, because only the final outcome counts.
        val ends = { replies.filter { it.getString("id") == id && it.getString("type") != "progress" } }
        // The wait is up to 20 s for the final reply. The extra 0.3 s gives a second final reply
        // time to arrive, so single() would catch it.
        assertTrue(Host.settle(20.0) { ends().isNotEmpty() })
        Host.settle(0.3)
        return ends().single()
    }

    @Test fun anOriginalRecordingIsDownloadedSavedAndOffered() {
        // The 700,000 bytes are non-constant, so the byte comparison below is meaningful. The
        // message also passes their count as size.
        val bytes = ByteArray(700_000) { (it * 31).toByte() }
        recording("talk.webm", bytes)
        // The name "talk 1/2" is saved as "talk 1_2.webm": the slash becomes an underscore and the
        // extension comes from the URL.
        send("op" to "convert", "id" to "1", "kind" to "original", "name" to "talk 1/2", "size" to bytes.size,
            "url" to "https://ir.portal.example/recordings/talk.webm")
        val done = final("1")
        assertEquals(done.toString(), "done", done.getString("type"))
        assertEquals("Saved in Download/Cantabile", done.getString("text"))
        assertTrue(replies.any { it.getString("type") == "progress" && it.getDouble("value") > 0 })
        assertEquals("talk 1_2.webm", media.rows.single().getAsString("_display_name"))
        // is_pending ends at 0, meaning the entry was released once writing finished.
        assertEquals(0, media.rows.single().getAsInteger("is_pending"))
        assertArrayEquals(bytes, media.bytes(1))
        Host.settle(0.2)
        // After saving, the app offers the file through a share chooser.
        val share = org.robolectric.Shadows.shadowOf(app).nextStartedActivity
        assertEquals(android.content.Intent.ACTION_CHOOSER, share.action)
    }

    @Test fun requestsAreCheckedAndOneRunsAtATime() {
        recording("long.webm", ByteArray(8_000_000))
        send("op" to "convert", "id" to "a", "kind" to "original", "url" to "https://global.portal.example/recordings/long.webm")
        send("op" to "convert", "id" to "b", "kind" to "gif", "url" to "https://ir.portal.example/recordings/long.webm")
        // Two requests are refused as bad: one whose URL is on the global address, and one of an
        // unknown kind.
        assertEquals(listOf("bad", "bad"), listOf(final("a"), final("b")).map { it.getString("code") })
        // c is still downloading 8,000,000 bytes when d arrives, so d is refused as busy.
        // Cancelling c then ends it as canceled.
        send("op" to "convert", "id" to "c", "kind" to "original", "url" to "https://ir.portal.example/recordings/long.webm")
        send("op" to "convert", "id" to "d", "kind" to "audio", "url" to "https://ir.portal.example/recordings/long.webm")
        send("op" to "cancel", "id" to "c")
        assertEquals("busy", final("d").getString("code"))
        assertEquals("canceled", final("c").getString("type"))
        // A missing recording reports the HTTP status as its text.
        send("op" to "convert", "id" to "e", "kind" to "original", "url" to "https://ir.portal.example/recordings/none.webm")
        assertEquals("HTTP 404", final("e").getString("text"))
        // The declared size exceeds the free space registered in page, so the job ends with the
        // space code.
        send("op" to "convert", "id" to "f", "kind" to "video", "size" to 9_000_000_000L,
            "url" to "https://ir.portal.example/recordings/long.webm")
        assertEquals("space", final("f").getString("code"))
    }

    @Test fun aFailingConversionEndsInOneError() {
        // 50,000 identical bytes are no media container, so the export fails with the media3
        // error-code name as text.
        recording("broken.webm", ByteArray(50_000) { 7 })
        send("op" to "convert", "id" to "x", "kind" to "audio", "url" to "https://ir.portal.example/recordings/broken.webm")
        val error = final("x")
        assertEquals("failed", error.getString("code"))
        assertTrue(error.getString("text"), error.getString("text").startsWith("ERROR_CODE_"))
    }

    @Test fun aCanceledExportEndsOnce() {
        val src = File(app.cacheDir, "broken.webm").apply { writeBytes(ByteArray(50_000) { 7 }) }
        val ends = ArrayList<Exception?>()
        val preset = Transcode.PRESETS.getValue("video")
        // plan finds no readable duration in this file and returns the ceilings. The job is then
        // cancelled right after it starts.
        val job = Transcode.start(app, src, File(app.cacheDir, "out.mp4"), preset, Transcode.plan(src, preset, src.length()), {}, { ends += it })
        job.cancel()
        Host.settle(3.0)
        // Exactly one end arrives, the CanceledException, even though Transformer may report an
        // error of its own later.
        assertTrue(ends.single() is Transcode.CanceledException)
    }

    // A minimal Matroska file: EBML header, then a segment whose info gives the duration, one Opus
    // track and a cluster of 20 ms packets.
    private fun ebml(id: Long, vararg parts: ByteArray): ByteArray {
        // The body is the concatenation of all child elements.
        val body = parts.fold(ByteArray(0)) { a, b -> a + b }
        // The element id keeps only its significant bytes, so 0x4282 becomes two bytes.
        val idBytes = ByteBuffer.allocate(8).putLong(id).array().dropWhile { it == 0.toByte() }.toByteArray()
        // The size is always an 8-byte EBML number, with its marker bit in the first byte. A
        // 3-byte body is written as 01 00 00 00 00 00 00 03.
        return idBytes + ByteBuffer.allocate(8).putLong(body.size.toLong() or (1L shl 56)).array() + body
    }

    /**
     * A null durationMs leaves the duration element out, so the file has no duration for plan to
     * read. packets sets how many blocks the cluster holds.
     */
    private fun matroska(durationMs: Double?, packets: Int = 0) = ebml(0x1A45DFA3, ebml(0x4282, "webm".toByteArray())) +
        ebml(0x18538067,
            ebml(0x1549A966, ebml(0x2AD7B1, byteArrayOf(0x0F, 0x42, 0x40)),
                *listOfNotNull(durationMs?.let { ebml(0x4489, ByteBuffer.allocate(8).putDouble(it).array()) }).toTypedArray()),
            ebml(0x1654AE6B, ebml(0xAE, ebml(0xD7, byteArrayOf(1)), ebml(0x73C5, byteArrayOf(1)), ebml(0x83, byteArrayOf(2)),
                ebml(0x86, "A_OPUS".toByteArray()), ebml(0x63A2, "OpusHead".toByteArray() + byteArrayOf(1, 1, 0x38, 1, 0x80.toByte(), 0xBB.toByte(), 0, 0, 0, 0, 0)),
                ebml(0xE1, ebml(0x9F, byteArrayOf(1)), ebml(0xB5, ByteBuffer.allocate(8).putDouble(48000.0).array())))),
            ebml(0x1F43B675, ebml(0xE7, byteArrayOf(0)), *Array(packets) {
                // Each block is on track 1. It has a 16-bit big-endian time of it × 20 from the
                // cluster's start and the keyframe flag, and its payload starts with the same TOC
                // byte the Opus test calls a 20 ms CELT frame.
                ebml(0xA3, byteArrayOf(0x81.toByte(), (it * 20 shr 8).toByte(), (it * 20).toByte(), 0x80.toByte(), (19 shl 3).toByte(), 1, 2, 3))
            }))

    @Test fun anAudioConversionCompletesAndIsSavedInMusic() {
        // 50 packets at 20 ms each fill the stated 1,000 ms.
        recording("lecture-3.webm", matroska(1_000.0, packets = 50))
        send("op" to "convert", "id" to "a1", "kind" to "audio", "name" to "Lecture 3",
            "url" to "https://ir.portal.example/recordings/lecture-3.webm")
        val done = final("a1")
        assertEquals(done.toString(), "done", done.getString("type"))
        assertEquals("Saved in Music/Cantabile", done.getString("text"))
        // At least one progress reply must come before the final one.
        assertTrue(replies.indexOfFirst { it.getString("type") == "progress" } in 0 until replies.indexOf(done))
        assertEquals("Lecture 3.m4a", media.rows.single().getAsString("_display_name"))
        assertEquals("audio/mp4", media.rows.single().getAsString("mime_type"))
        // The saved bytes carry "ftyp" at offset 4, which marks an MP4-family file.
        assertEquals("ftyp", String(media.bytes(1), 4, 4))
    }

    @Test fun thePlanKeepsTheResultWithinTheSourceSize() {
        val src = File(app.cacheDir, "ten-seconds.webm").apply { writeBytes(matroska(10_000.0)) }
        val audio = Transcode.PRESETS.getValue("audio")
        val video = Transcode.PRESETS.getValue("video")
        // 100,000 bytes over 10 s: 80,000 bits a second in all.
        assertEquals(80_000, Transcode.plan(src, audio, 100_000).audioBitrate)
        // With video, sound gets 10% of 80,000, which is 8,000, and video gets the remaining
        // 72,000.
        Transcode.plan(src, video, 100_000).let { assertEquals(listOf(8_000, 72_000), listOf(it.audioBitrate, it.videoBitrate)) }
        // A budget of 80,000,000 bits per second exceeds both ceilings, so the preset's 128,000
        // and 2,000,000 come back.
        Transcode.plan(src, video, 100_000_000).let { assertEquals(listOf(128_000, 2_000_000), listOf(it.audioBitrate, it.videoBitrate)) }
        src.writeBytes(matroska(null))
        // Without a duration element, even 1,000 bytes yields the full audio ceiling.
        assertEquals(128_000, Transcode.plan(src, audio, 1_000).audioBitrate)
    }

    /** What the muxer would get from a RecorderFix track. */
    private class Out : TrackOutput {
        /**
         * sampleData only stages bytes, and sampleMetadata closes one sample with whatever was
         * staged since the last one.
         */
        val staged = ByteArrayOutputStream()
        val samples = ArrayList<Pair<Long, ByteArray>>()
        override fun format(format: Format) {}
        override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int) = error("unused")
        override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) {
            staged.write(ByteArray(length).also { data.readBytes(it, 0, length) })
        }
        override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
            samples += timeUs to staged.toByteArray()
            staged.reset()
        }
    }

    /**
     * This stages the payload, then commits it with its time, with the keyframe flag when key is
     * set.
     */
    private fun RecorderFix.Track.sample(timeUs: Long, bytes: ByteArray, key: Boolean = false) {
        sampleData(ParsableByteArray(bytes), bytes.size, TrackOutput.SAMPLE_DATA_PART_MAIN)
        sampleMetadata(timeUs, if (key) C.BUFFER_FLAG_KEY_FRAME else 0, bytes.size, 0, null)
    }

    @Test fun deltaFramesAfterARepeatedKeyframeAreDropped() {
        val out = Out()
        val track = RecorderFix.Track(out, video = true)
        val k1 = byteArrayOf(1, 1, 1)
        val k2 = byteArrayOf(2, 2, 2)
        // Trace: k1 at 0, then the same k1 at once at 1, both pass with the delta at 2. The same
        // k1 at 3, after a delta, passes, but the deltas at 4 and 5 are dropped. A different
        // keyframe at 6 ends the dropping, so the delta at 7 passes.
        track.sample(0, k1, key = true)
        track.sample(1, k1, key = true)
        track.sample(2, byteArrayOf(10))
        track.sample(3, k1, key = true)
        track.sample(4, byteArrayOf(11))
        track.sample(5, byteArrayOf(12))
        track.sample(6, k2, key = true)
        track.sample(7, byteArrayOf(13))
        assertEquals(listOf(0L, 1, 2, 3, 6, 7), out.samples.map { it.first })
        assertEquals(2, track.dropped)
        assertArrayEquals(byteArrayOf(13), out.samples.last().second)
    }

    @Test fun aSeekBackReplaysTheDeltaFramesAfterItsKeyframe() {
        // One VP8 track and a cluster of a keyframe and two delta frames, 1 ms apart.
        val cluster = ebml(0x1F43B675, ebml(0xE7, byteArrayOf(0)), *listOf(1, 10, 11).mapIndexed { i, b ->
            ebml(0xA3, byteArrayOf(0x81.toByte(), 0, i.toByte(), if (i == 0) 0x80.toByte() else 0, b.toByte()))
        }.toTypedArray())
        val file = ebml(0x1A45DFA3, ebml(0x4282, "webm".toByteArray())) + ebml(0x18538067,
            ebml(0x1549A966, ebml(0x2AD7B1, byteArrayOf(0x0F, 0x42, 0x40))),
            ebml(0x1654AE6B, ebml(0xAE, ebml(0xD7, byteArrayOf(1)), ebml(0x83, byteArrayOf(1)), ebml(0x86, "V_VP8".toByteArray()))),
            cluster)
        val out = Out()
        // The factory offers exactly one extractor, which is the fixing one.
        val fix = RecorderFix.factory().createExtractors().single()
        fix.init(object : ExtractorOutput {
            override fun track(id: Int, type: Int) = out
            override fun endTracks() {}
            override fun seekMap(seekMap: SeekMap) {}
        })
        fun readFrom(at: Int) {
            val bytes = ByteArrayInputStream(file, at, file.size - at)
            // The reader adapts the byte stream, turning -1 into C.RESULT_END_OF_INPUT. The input
            // reports its position starting at the offset read from.
            val input = DefaultExtractorInput({ b, o, l -> bytes.read(b, o, l).takeIf { it >= 0 } ?: C.RESULT_END_OF_INPUT }, at.toLong(), file.size.toLong())
            // Reading stops at the first result that is not CONTINUE, which is end of input here.
            while (fix.read(input, PositionHolder()) == Extractor.RESULT_CONTINUE) Unit
        }
        readFrom(0)
        // The seek goes back to the cluster's start at time 0, then the cluster is read again from
        // there. The keyframe and both deltas must come out a second time.
        fix.seek((file.size - cluster.size).toLong(), 0)
        readFrom(file.size - cluster.size)
        assertEquals(listOf(1, 10, 11, 1, 10, 11), out.samples.map { it.second.single().toInt() })
    }

    @Test fun opusSamplesNeverStartBeforeThePreviousEnds() {
        val out = Out()
        val track = RecorderFix.Track(out, video = false)
        track.format(Format.Builder().setSampleMimeType(MimeTypes.AUDIO_OPUS).build())
        // Trace: the 20 ms frame at 1,000 ends at 21,000, so the packet stamped 19,000 moves to
        // 21,000. Its code-3 header with count 3 means 60 ms, so it ends at 81,000 and pushes
        // 70,000 to 81,000. That frame ends at 101,000, so 90,000 moves to 101,000.
        val celt20ms = byteArrayOf((19 shl 3).toByte(), 0)
        val threeFrames = byteArrayOf(((19 shl 3) or 3).toByte(), 3)
        track.sample(1_000, celt20ms)
        track.sample(19_000, threeFrames)
        track.sample(70_000, celt20ms)
        track.sample(90_000, celt20ms)
        assertEquals(listOf(1_000L, 21_000, 81_000, 101_000), out.samples.map { it.first })
        // Other audio keeps its own times.
        track.format(Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).build())
        track.sample(5_000, celt20ms)
        assertEquals(5_000L, out.samples.last().first)
    }

    @Test fun aSampleWhosePayloadWasNeverStagedPassesAsItCame() {
        val out = Out()
        val track = RecorderFix.Track(out, video = true)
        // Two bytes are staged, while the metadata claims four. The sample passes with its time
        // and the two bytes that were staged.
        track.sampleData(ParsableByteArray(byteArrayOf(5, 6)), 2, TrackOutput.SAMPLE_DATA_PART_MAIN)
        track.sampleMetadata(9, C.BUFFER_FLAG_KEY_FRAME, 4, 0, null)
        assertEquals(9L, out.samples.single().first)
        assertArrayEquals(byteArrayOf(5, 6), out.samples.single().second)
    }
}
