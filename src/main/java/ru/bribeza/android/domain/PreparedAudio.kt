/*
 * Decoded float samples plus their duration, shared by diarizer and recognizer.
 */
package ru.bribeza.android.domain

data class PreparedAudio(
    val samples: FloatArray,
    val durationMs: Long
)
