/*
 * Contract that splits PreparedAudio into SpeakerSegment ranges for a requested speaker count.
 */
package ru.bribeza.android.domain

interface SpeakerDiarizer {
    suspend fun diarize(audio: PreparedAudio, numberOfSpeakers: Int): List<SpeakerSegment>
}
