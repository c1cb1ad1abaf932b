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
 * Decodes the first audio track with Android's media decoder into mono float samples at
 * SAMPLE_RATE. enhanceSpeech normalises the level so the loudest sample reaches 0.9.
 */
class MediaAudioPreprocessor(private val context: Context) : AudioPreprocessor {
    override suspend fun prepare(
        source: Uri,
        enhanceSpeech: Boolean,
        onProgress: (Float) -> Unit
    ): PreparedAudio = withContext(Dispatchers.IO) {
        val extractor = MediaExtractor()
        extractor.setDataSource(context, source, null)
        val track = (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME).orEmpty().startsWith("audio/")
        } ?: error("В файле нет звуковой дорожки")
        val format = extractor.getTrackFormat(track)
        extractor.selectTrack(track)
        var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L
        val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
        var mono = FloatArray(1 shl 16)
        var size = 0
        try {
            codec.configure(format, null, null, 0)
            codec.start()
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            while (true) {
                if (!inputDone) {
                    val index = codec.dequeueInputBuffer(10_000)
                    if (index >= 0) {
                        val read = extractor.readSampleData(codec.getInputBuffer(index)!!, 0)
                        inputDone = read < 0
                        val flags = if (inputDone) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
                        codec.queueInputBuffer(index, 0, maxOf(read, 0), maxOf(extractor.sampleTime, 0L), flags)
                        if (!inputDone) extractor.advance()
                        if (durationUs > 0 && !inputDone) onProgress((extractor.sampleTime.toFloat() / durationUs).coerceIn(0f, 1f))
                    }
                }
                val index = codec.dequeueOutputBuffer(info, 10_000)
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    rate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                } else if (index >= 0) {
                    // 16-bit PCM frames averaged to mono
                    val pcm = codec.getOutputBuffer(index)!!.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                    repeat(pcm.remaining() / channels) {
                        var sum = 0f
                        repeat(channels) { sum += pcm.get() / 32768f }
                        if (size == mono.size) mono = mono.copyOf(size * 2)
                        mono[size++] = sum / channels
                    }
                    codec.releaseOutputBuffer(index, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
        } finally {
            codec.release()
            extractor.release()
        }
        // Linear interpolation to SAMPLE_RATE
        val samples = FloatArray((size.toLong() * SAMPLE_RATE / rate).toInt()) {
            val position = it.toDouble() * rate / SAMPLE_RATE
            val left = position.toInt()
            val right = minOf(left + 1, size - 1)
            (mono[left] + (mono[right] - mono[left]) * (position - left)).toFloat()
        }
        val peak = samples.maxOfOrNull { kotlin.math.abs(it) } ?: 0f
        if (enhanceSpeech && peak > 0f) samples.indices.forEach { samples[it] *= 0.9f / peak }
        onProgress(1f)
        PreparedAudio(samples, samples.size * 1000L / SAMPLE_RATE)
    }

    companion object {
        const val SAMPLE_RATE = 16_000
    }
}
