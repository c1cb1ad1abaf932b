/*
 * Contract that turns a source Uri into PreparedAudio and reports progress through a callback.
 */
package ru.bribeza.android.domain

import android.net.Uri

interface AudioPreprocessor {
    suspend fun prepare(
        source: Uri,
        enhanceSpeech: Boolean,
        onProgress: (Float) -> Unit
    ): PreparedAudio
}
