/*
 * Converts a downloaded recording with media3's Transformer. Every conversion reads the recording
 * through RecorderFix, which repairs the recorder's Matroska streams on the way in. plan sets the
 * bitrates so the result is no larger than the source; start runs the export on the main looper,
 * reports progress about twice a second and ends each job with exactly one done.
 */
package contact.setti.app

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.Clock
import androidx.media3.datasource.DataSourceBitmapLoader
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.FileDataSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.DiscardingTrackOutput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.mkv.MatroskaExtractor
import androidx.media3.extractor.text.SubtitleParser
import androidx.media3.transformer.AudioEncoderSettings
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultAssetLoaderFactory
import androidx.media3.transformer.DefaultDecoderFactory
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File

/**
 * Every member here is stateless except the main-thread handler. A caller runs plan first, then
 * passes its Target to start, and keeps the returned Job so it can cancel.
 */
object Transcode {

    /** What a page may ask for; the bitrates are ceilings in bits per second. */
    class Preset(val ext: String, val mime: String, val videoMime: String?, val audioBitrate: Int, val videoBitrate: Int)

    /**
     * The two bitrates plan chose, in bits per second, which start hands to the encoders.
     * videoBitrate is only read when the preset has a videoMime.
     */
    class Target(val audioBitrate: Int, val videoBitrate: Int)

    /**
     * A null videoMime marks an audio-only preset. plan then gives the whole budget to sound, and
     * start drops the video track.
     */
    val PRESETS = mapOf(
        "audio" to Preset(".m4a", "audio/mp4", null, 128_000, 0),
        "video" to Preset(".mp4", "video/mp4", MimeTypes.VIDEO_H264, 128_000, 2_000_000),
    )

    /** Share of the bit budget the sound gets when there is video too. */
    private const val AUDIO_SHARE = 0.1

    /**
     * Handed to done when cancel ends a job before Transformer reports an outcome.
     */
    class CanceledException : Exception("canceled")

    /**
     * The progress polls in start are posted here, so progress runs on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    // size bytes over the recording's duration give the bits per second the result may use.
    fun plan(src: File, preset: Preset, size: Long): Target {
        val durationUs = durationUs(src)
        /**
         * A duration that is unknown or zero would divide by nothing. C.TIME_UNSET is negative, so
         * it also lands here, and the preset ceilings are returned unchanged.
         */
        if (durationUs <= 0) return Target(preset.audioBitrate, preset.videoBitrate)
        /**
         * Bytes become bits, then bits per microsecond become bits per second. For example,
         * 100,000 bytes over 10,000,000 µs gives 800,000 × 1,000,000 / 10,000,000 = 80,000 bits
         * per second.
         */
        val budget = size * 8.0 * 1_000_000 / durationUs
        /**
         * With video, sound gets 10% of the budget, which is 8,000 of 80,000, capped at 128,000.
         * Without video it may use the whole budget, again capped.
         */
        val audio = minOf(preset.audioBitrate.toDouble(), if (preset.videoMime == null) budget else budget * AUDIO_SHARE)
        /**
         * Video gets what sound leaves, which is 72,000 of 80,000, capped at the preset ceiling.
         * For the audio preset the ceiling is 0, so this is 0.
         */
        val video = minOf(preset.videoBitrate.toDouble(), budget - audio)
        return Target(audio.toInt(), video.toInt())
    }

    // Reads the Matroska header up to the seek map, which carries the duration; C.TIME_UNSET when
    // the file gives none.
    private fun durationUs(src: File): Long {
        // Both locals are written from the seekMap callback below, which is how the read loop
        // learns it is done.
        var duration = C.TIME_UNSET
        var mapped = false
        val extractor = MatroskaExtractor(SubtitleParser.Factory.UNSUPPORTED, 0)
        extractor.init(object : ExtractorOutput {
            // Samples are discarded; only the seek map is wanted.
            override fun track(id: Int, type: Int) = DiscardingTrackOutput()
            override fun endTracks() {}
            override fun seekMap(seekMap: SeekMap) { duration = seekMap.durationUs; mapped = true }
        })
        val seek = PositionHolder()
        var position = 0L
        val source = FileDataSource()
        try {
            // Each pass opens the file at position and feeds the extractor. When it asks to jump
            // elsewhere, the next pass reopens there.
            while (!mapped) {
                // The opened length is what remains from position, and the input is told it starts
                // at that offset.
                val length = source.open(DataSpec.Builder().setUri(Uri.fromFile(src)).setPosition(position).build())
                val input = DefaultExtractorInput(source, position, length)
                var result = Extractor.RESULT_CONTINUE
                // Reading stops as soon as the seek map arrived or the extractor returns anything
                // but CONTINUE.
                while (!mapped && result == Extractor.RESULT_CONTINUE) result = extractor.read(input, seek)
                source.close()
                // End of input or any result other than a seek leaves without a map, so duration
                // stays C.TIME_UNSET.
                if (result != Extractor.RESULT_SEEK) break
                position = seek.position
            }
        } catch (_: Exception) {
            // Unreadable or malformed files count as having no duration, so plan falls back to the
            // ceilings.
            return C.TIME_UNSET
        } finally {
            // This also closes the source when an exception left the loop between open and close.
            source.close()
            extractor.release()
        }
        return duration
    }

    /**
     * The job's single rule is that done runs at most once. end is the only caller of done, and
     * ended guards it.
     */
    class Job internal constructor(private val done: (Exception?) -> Unit) {
        internal var transformer: Transformer? = null
        internal var ended = false

        /**
         * The first outcome wins. A completion or error reported after cancel already ended the
         * job is dropped here.
         */
        internal fun end(e: Exception?) {
            if (ended) return
            ended = true
            done(e)
        }

        fun cancel() {
            if (ended) return
            // The job is ended right away rather than waiting for Transformer. ConvertTest checks
            // that only the CanceledException reaches done.
            transformer?.cancel()
            end(CanceledException())
        }
    }

    fun start(
        context: Context,
        src: File,
        dst: File,
        preset: Preset,
        target: Target,
        progress: (Double) -> Unit,
        done: (Exception?) -> Unit,
    ): Job {
        val job = Job(done)
        // Audio always gets the planned bitrate. Video encoder settings are requested only when
        // the preset keeps video.
        val encoders = DefaultEncoderFactory.Builder(context)
            .setRequestedAudioEncoderSettings(AudioEncoderSettings.Builder().setBitrate(target.audioBitrate).build())
            .apply {
                if (preset.videoMime != null)
                    setRequestedVideoEncoderSettings(VideoEncoderSettings.Builder().setBitrate(target.videoBitrate).build())
            }
            .build()
        // The media source factory is built on RecorderFix.factory(), so every input is parsed by
        // its extractors.
        val loader = DefaultAssetLoaderFactory(context, DefaultDecoderFactory.Builder(context).build(), Clock.DEFAULT,
            DefaultMediaSourceFactory(context, RecorderFix.factory()), DataSourceBitmapLoader(context))
        val transformer = Transformer.Builder(context)
            .setAudioMimeType(MimeTypes.AUDIO_AAC)
            .apply { preset.videoMime?.let(::setVideoMimeType) }
            .setEncoderFactory(encoders)
            .setAssetLoaderFactory(loader)
            .addListener(object : Transformer.Listener {
                // Both outcomes go through job.end, so they also stop the progress poll.
                override fun onCompleted(composition: Composition, result: ExportResult) = job.end(null)
                override fun onError(composition: Composition, result: ExportResult, e: ExportException) = job.end(e)
            })
            .build()
        // Set before the export starts, so cancel can reach the transformer.
        job.transformer = transformer
        // For the audio preset the video track is removed from the input item itself.
        val item = EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(src)))
            .setRemoveVideo(preset.videoMime == null)
            .build()
        transformer.start(item, dst.path)
        val holder = ProgressHolder()
        // The first poll runs 500 ms after start, and the poll re-posts itself until the job ends.
        // Transformer reports percent, so 50 becomes 0.5; -1.0 tells the caller the progress is
        // unknown.
        main.postDelayed(object : Runnable {
            override fun run() {
                if (job.ended) return
                val known = transformer.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE
                progress(if (known) holder.progress / 100.0 else -1.0)
                main.postDelayed(this, 500)
            }
        }, 500)
        return job
    }
}
