/*
 * Repairs recorded Matroska streams while media3 extracts them, by wrapping the extractor's output
 * so that every audio and video track goes through a filtering Track. A Track stages the main
 * sample bytes in its own buffer and decides what to forward only when sampleMetadata gives the
 * sample's size and position. For video it keeps a hash of the last keyframe and a count of delta
 * frames, and uses them to switch a skipping mode on and off. For Opus audio it carries the end
 * time of the last sample forward so that timestamps never go backwards. init must run before any
 * track is created, because that is where the output gets wrapped.
 */
package contact.setti.app

import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.mkv.MatroskaExtractor
import androidx.media3.extractor.text.SubtitleParser
import java.io.EOFException
import java.util.zip.CRC32

// Wraps the Matroska extractor and repairs recorded streams on their way out:
//  - video: once a keyframe repeats byte-for-byte after delta frames, the delta frames that follow
//    it are dropped until a keyframe with different content arrives;
//  - audio: Opus sample times are clamped so that no sample starts before the previous one ends.
class RecorderFix(private val inner: Extractor) : Extractor by inner {

    /**
     * Every track the inner extractor creates goes through Output, so Track sees all of its data
     * and metadata.
     */
    override fun init(output: ExtractorOutput) {
        inner.init(Output(output).also { this.output = it })
    }

    private var output: Output? = null

    /**
     * After a seek the extractor starts again at a keyframe, so no Track judges it by what came
     * before.
     */
    override fun seek(position: Long, timeUs: Long) {
        inner.seek(position, timeUs)
        output?.tracks?.forEach(Track::reset)
    }

    /**
     * Callers that ask for the real extractor get the Matroska one, not this wrapper.
     */
    override fun getUnderlyingImplementation(): Extractor = inner

    private class Output(private val out: ExtractorOutput) : ExtractorOutput by out {
        val tracks = ArrayList<Track>()

        override fun track(id: Int, type: Int): TrackOutput {
            // Any audio track is wrapped, but only one whose format is Opus gets its times
            // changed; other audio is staged and passed on with its own timestamps.
            if (type == C.TRACK_TYPE_AUDIO) return Track(out.track(id, type), video = false).also(tracks::add)
            if (type != C.TRACK_TYPE_VIDEO) return out.track(id, type)
            return Track(out.track(id, type), true).also(tracks::add)
        }
    }

    /**
     * Only the main sample part is held back; supplemental parts go straight through. len is the
     * number of staged bytes in buf, and everything from 0 to len waits for the next
     * sampleMetadata.
     */
    class Track(private val out: TrackOutput, private val video: Boolean) : TrackOutput {
        private var len = 0
        private var buf = ByteArray(65_536)
        private var lastKey = -1L
        private var deltasSinceKey = 0
        private var skipping = false

        private var audioEnd = Long.MIN_VALUE    // end of the last Opus sample; the next may not start earlier
        private var opus = false                 // the track carries audio/opus
        /**
         * Counts the video samples that were skipped, over the whole life of the track.
         */
        var dropped = 0; private set

        /** Forgets the staged bytes, the last keyframe and the end of the last Opus sample. */
        fun reset() {
            len = 0
            lastKey = -1L
            deltasSinceKey = 0
            skipping = false
            audioEnd = Long.MIN_VALUE
        }

        override fun format(format: Format) {
            // The Opus flag is reset on every format change, so a new non-Opus format turns
            // retiming off.
            opus = format.sampleMimeType == MimeTypes.AUDIO_OPUS
            out.format(format)
        }

        override fun durationUs(durationUs: Long) {
            out.durationUs(durationUs)
        }

        private fun room(n: Int) {
            // Grows to at least double the size, or to the exact need if that is larger. For
            // example, len 60000 plus n 10000 is 70000, which is more than 65536, so the new size
            // is max(131072, 70000) = 131072.
            if (len + n > buf.size) buf = buf.copyOf(maxOf(buf.size * 2, len + n))
        }

        // Main sample bytes are staged in buf until their sampleMetadata arrives;
        // any other sample part goes straight through.
        override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int {
            if (sampleDataPart != TrackOutput.SAMPLE_DATA_PART_MAIN) return out.sampleData(input, length, allowEndOfInput, sampleDataPart)
            room(length)
            val read = input.read(buf, len, length)
            if (read == C.RESULT_END_OF_INPUT) {
                if (!allowEndOfInput) throw EOFException()
                return C.RESULT_END_OF_INPUT
            }
            len += read
            return read
        }

        override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) {
            if (sampleDataPart != TrackOutput.SAMPLE_DATA_PART_MAIN) return out.sampleData(data, length, sampleDataPart)
            room(length)
            data.readBytes(buf, len, length)
            len += length
        }

        override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
            // offset counts the bytes written after this sample, so the sample sits at len -
            // offset - size. For example, with len 1000, size 800 and offset 100 the sample starts
            // at 100, and bytes 0 to 99 are not forwarded.
            val start = len - offset - size
            if (start < 0) {                          // sample payload never staged: can't judge, drop nothing
                val staged = buf.copyOf(len)
                out.sampleData(ParsableByteArray(staged), len)
                len = 0
                out.sampleMetadata(timeUs, flags, size, offset, cryptoData)
                return
            }
            val keep = if (video) keepVideo(flags, start, size) else true
            // Retiming runs on every Opus sample, so audioEnd moves forward with each one.
            val ts = if (!video && opus) retimeAudio(timeUs, start, size) else timeUs
            if (keep) {
                val payload = buf.copyOfRange(start, start + size)
                out.sampleData(ParsableByteArray(payload), size)
                // The payload was written just before and nothing follows it, so the offset passed
                // on is 0.
                out.sampleMetadata(ts, flags, size, 0, cryptoData)
            } else dropped++
            System.arraycopy(buf, start + size, buf, 0, offset)   // keep the bytes staged after this sample
            len = offset
        }

        private fun keepVideo(flags: Int, start: Int, size: Int): Boolean {
            if (flags and C.BUFFER_FLAG_KEY_FRAME != 0) {   // a keyframe starts a new (potential) run
                val crc = CRC32().also { it.update(buf, start, size) }
                // The CRC fits in 32 bits, so h is never negative and can never match the starting
                // lastKey of -1. Because of this, the first keyframe never turns skipping on.
                val h = crc.value * 31 + size
                // With K1 D D K1 D the second K1 turns skipping on and the last D is dropped until
                // a keyframe with a new hash arrives. A repeat with no delta frames in between,
                // such as K1 K1, leaves skipping as it was.
                if (h == lastKey && deltasSinceKey > 0) skipping = true   // same keyframe again after delta frames
                else if (h != lastKey) skipping = false                   // new content: stop skipping
                lastKey = h
                deltasSinceKey = 0
                // Keyframes are always forwarded, even in skipping mode.
                return true
            }
            if (skipping) return false
            deltasSinceKey++
            return true
        }

        // Moves the sample forward to the end of the previous one if it would start earlier,
        // and records where this sample ends.
        private fun retimeAudio(pts: Long, start: Int, size: Int): Long {
            var ts = pts
            // audioEnd starts at Long.MIN_VALUE, so the first sample keeps its own time. Later, if
            // the previous sample ended at 20000 µs and this one says 19000, it is moved to 20000,
            // and a 20 ms packet then sets audioEnd to 40000.
            if (ts < audioEnd) ts = audioEnd
            val dur = opusDurationUs(start, size)
            audioEnd = ts + dur
            return ts
        }

        // Opus packet duration from its TOC byte (RFC 6716), in microseconds. Frame sizes are counted
        // in 48 kHz samples: SILK 10/20/40/60 ms, hybrid 10/20 ms, CELT 2.5/5/10/20 ms.
        private fun opusDurationUs(start: Int, size: Int): Long {
            if (size < 1) return 0L            // empty packet: no duration
            val toc = buf[start].toInt() and 0xFF
            val cfg = toc shr 3
            val samples48 = when {            // samples per frame at 48 kHz, by mode
                // Only the top five bits of the TOC byte select the configuration, and the lowest
                // bits of that value pick the frame size within its mode.
                cfg < 12 -> longArrayOf(480L, 960L, 1920L, 2880L)[cfg and 3]   // SILK
                cfg < 16 -> longArrayOf(480L, 960L)[cfg and 1]                 // hybrid
                else -> longArrayOf(120L, 240L, 480L, 960L)[cfg and 3]         // CELT
            }
            val frameCount = when (toc and 3) {
                0 -> 1
                // In code 3 the low six bits of the second byte give the frame count. A packet of
                // only one byte is counted as one frame.
                3 -> if (size >= 2) buf[start + 1].toInt() and 0x3F else 1     // code 3: TOC + count byte
                else -> 2                                                      // code 1/2: two frames
            }
            // For example, config 19 is CELT with index 3, which gives 960 samples, and code 0
            // gives one frame, so the result is 960 × 1,000,000 / 48,000 = 20000 µs. The smallest
            // size, 120 samples, comes out as exactly 2500 µs.
            return samples48 * frameCount * 1_000_000L / 48_000L
        }
    }

    companion object {
        /**
         * Only the wrapped Matroska extractor is offered, so no other container format is tried,
         * and subtitle parsing is turned off.
         */
        fun factory() = ExtractorsFactory { arrayOf<Extractor>(RecorderFix(MatroskaExtractor(SubtitleParser.Factory.UNSUPPORTED, 0))) }
    }
}
