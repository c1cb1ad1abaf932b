/*
 * Contract that turns PreparedAudio into timed text segments, guided by a context prompt.
 */
package ru.bribeza.android.domain

interface SpeechRecognizer {
    suspend fun transcribe(audio: PreparedAudio, contextPrompt: String): List<TranscribedSegment>
}
