/*
 * One recognized text span, with start and end in milliseconds.
 */
package ru.bribeza.android.domain

data class TranscribedSegment(
    val text: String,
    val startMs: Long,
    val endMs: Long
)
