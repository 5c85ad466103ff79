/*
 * Stand-in for the phone's media codecs, which Robolectric's host lacks: an Opus decoder and an AAC
 * encoder, registered under their names as media3 asks for them. Each copies its input to its
 * output, so an audio conversion runs through media3 and its muxer to a real MP4 file, though the
 * sound in it is not decoded or encoded. Video frames need OpenGL, which this host has not, so a
 * video track can't be transcoded here.
 */
package stub.host

import android.media.AudioFormat
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object Codecs {

    fun install() {
        add("c2.stub.opus.decoder", MediaFormat.MIMETYPE_AUDIO_OPUS, encoder = false) {
            // What the decoder gives out: 16-bit PCM.
            it.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_RAW)
            it.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
        }
        add("c2.stub.aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC, encoder = true) {
            // The AAC-LC AudioSpecificConfig for 48 kHz mono, which the muxer writes into the file.
            it.setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf(0x11, 0x88.toByte())))
        }
    }

    private fun add(name: String, mime: String, encoder: Boolean, configured: (MediaFormat) -> Unit) {
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(encoder)
            .setMediaFormat(MediaFormat.createAudioFormat(mime, 48000, 1)).build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
            .setCapabilities(caps).build())
        val codec = object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) { output.put(input) }
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) = configured(format)
        }
        val config = ShadowMediaCodec.CodecConfig(8192, 8192, codec)
        if (encoder) ShadowMediaCodec.addEncoder(name, config) else ShadowMediaCodec.addDecoder(name, config)
    }
}
