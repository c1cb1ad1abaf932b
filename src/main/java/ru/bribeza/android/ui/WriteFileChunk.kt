/*
 * Converts samples[start, end) to 16-bit little-endian PCM on the pipe's write end and updates
 * fileProgress; write errors are swallowed.
 */
package ru.bribeza.android.ui

import android.os.ParcelFileDescriptor
import java.io.FileOutputStream

internal suspend fun MainViewModel.writeFileChunk(pipe: Array<ParcelFileDescriptor>, start: Int, end: Int, samples: FloatArray) {
    runCatching {
        FileOutputStream(pipe[1].fileDescriptor).use { output ->
            val bufferSize = 8192
            val buffer = ByteArray(bufferSize)
            var offset = start
            while (offset < end) {
                // Each pass converts at most 4096 samples, since each sample takes two bytes of
                // the 8192-byte buffer.
                val count = minOf(bufferSize / 2, end - offset)
                // Float samples to 16-bit little-endian PCM
                for (i in 0 until count) {
                    // Clamping keeps the product within Short range; for example, 0.5f gives
                    // 16383.
                    val value = (samples[offset + i].coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt()
                    buffer[i * 2] = value.toByte()
                    buffer[i * 2 + 1] = (value shr 8).toByte()
                }
                output.write(buffer, 0, count * 2)
                offset += count
                // Writing covers the 0.2..1.0 part of the progress range
                _state.value = _state.value.copy(fileProgress = offset * 0.8f / samples.size + 0.2f)
            }
        }
    }
    // Closes the write end even when writing threw.
    runCatching { pipe[1].close() }
}
