/*
 * Turns an audio file the platform can read into a PreparedAudio of mono float samples at 16 kHz,
 * with its duration in milliseconds. prepare runs on the IO dispatcher: MediaExtractor feeds the
 * first audio track to a MediaCodec decoder, each decoded 16-bit PCM frame is averaged across
 * channels into a growing buffer, and the buffer is then resampled. Progress follows the
 * extractor's position against the track duration while decoding, then ends at 1. Codec and
 * extractor are released in finally, even when decoding throws.
 */
package ru.bribeza.android.data

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.nio.ByteOrder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.bribeza.android.domain.AudioPreprocessor
import ru.bribeza.android.domain.PreparedAudio

/**
 * Decodes the first audio track with Android's media decoder to mono samples at SAMPLE_RATE;
 * enhanceSpeech scales the level so the loudest sample reaches 0.9.
 */
class MediaAudioPreprocessor(private val context: Context) : AudioPreprocessor {
    override suspend fun prepare(source: Uri, enhanceSpeech: Boolean, onProgress: (Float) -> Unit): PreparedAudio =
        withContext(Dispatchers.IO) {
            val extractor = MediaExtractor()
            extractor.setDataSource(context, source, null)
            // first throws NoSuchElementException when the source has no audio/ track, and prepare
            // ends with that exception.
            val track = (0 until extractor.trackCount)
                .first { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME).orEmpty().startsWith("audio/") }
            val format = extractor.getTrackFormat(track)
            extractor.selectTrack(track)
            // Read from the container first. An output format change below replaces them, and the
            // PCM loop and resampler use whatever values are current.
            var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            // Without a known duration no intermediate progress is reported, because the ratio
            // below would divide by zero.
            val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L
            val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            // Starts at 65536 samples and doubles when full. size counts the valid samples, and
            // anything past it is unused.
            var mono = FloatArray(1 shl 16)
            var size = 0
            try {
                codec.configure(format, null, null, 0)
                codec.start()
                val info = MediaCodec.BufferInfo()
                var inputDone = false
                while (true) {
                    // Once end of stream has been queued, no more input buffers are requested, and
                    // the loop only drains output until the decoder passes the end flag through.
                    val input = if (inputDone) -1 else codec.dequeueInputBuffer(10_000)
                    if (input >= 0) {
                        val read = extractor.readSampleData(codec.getInputBuffer(input)!!, 0)
                        // readSampleData returns a negative count at the end of the track. That
                        // buffer is queued empty, carrying the end-of-stream flag.
                        inputDone = read < 0
                        codec.queueInputBuffer(input, 0, maxOf(read, 0), maxOf(extractor.sampleTime, 0L), if (inputDone) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                        extractor.advance()
                        // For example, a sampleTime of 30 s in a 120 s track reports 0.25. After
                        // the last advance sampleTime is -1, which coerceIn holds at 0.
                        if (durationUs > 0) onProgress((extractor.sampleTime.toFloat() / durationUs).coerceIn(0f, 1f))
                    }
                    // Polled on every pass, so decoded output is taken while input is still being
                    // fed.
                    val output = codec.dequeueOutputBuffer(info, 10_000)
                    if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        rate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    } else if (output >= 0) {
                        // 16-bit PCM frames averaged to mono
                        val pcm = codec.getOutputBuffer(output)!!.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                        // Counts whole frames: 4096 shorts of stereo give 2048 mono samples, each
                        // the mean of left and right divided by 32768 into -1..1.
                        repeat(pcm.remaining() / channels) {
                            if (size == mono.size) mono = mono.copyOf(size * 2)
                            mono[size++] = (0 until channels).sumOf { pcm.get().toDouble() }.toFloat() / channels / 32768f
                        }
                        codec.releaseOutputBuffer(output, false)
                        // The decoder marks its last output buffer with the end flag. Apart from
                        // an exception, that is the only way out of the loop.
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                    }
                }
            } finally {
                codec.release()
                extractor.release()
            }
            // Linear interpolation to SAMPLE_RATE
            val samples = FloatArray((size.toLong() * SAMPLE_RATE / rate).toInt()) {
                // For output i the source position is i·rate/16000, which stays below size, so
                // mono[left] is in range. The right neighbour is clamped to the last sample.
                val position = it.toDouble() * rate / SAMPLE_RATE
                val left = position.toInt()
                (mono[left] + (mono[minOf(left + 1, size - 1)] - mono[left]) * (position - left)).toFloat()
            }
            // Empty audio and pure silence both give a peak of 0, which skips the gain, so nothing
            // is divided by zero.
            val peak = samples.maxOfOrNull { kotlin.math.abs(it) } ?: 0f
            // With a peak of 0.3, every sample is multiplied by 3 and the loudest becomes 0.9.
            // Recordings louder than 0.9 are scaled down the same way.
            if (enhanceSpeech && peak > 0f) samples.indices.forEach { samples[it] *= 0.9f / peak }
            onProgress(1f)
            // Duration in ms comes from the resampled length: 48000 samples give 3000.
            PreparedAudio(samples, samples.size * 1000L / SAMPLE_RATE)
        }

    companion object {
        /**
         * MainViewModel also uses this rate to cut segments, feed the recognizer and encode m4a
         * files.
         */
        const val SAMPLE_RATE = 16_000
    }
}
