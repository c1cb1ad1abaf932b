/*
 * One speaker-labelled time range produced by diarization, with bounds in milliseconds.
 */
package ru.bribeza.android.domain

data class SpeakerSegment(
    val speaker: String,
    val startMs: Long,
    val endMs: Long
)
