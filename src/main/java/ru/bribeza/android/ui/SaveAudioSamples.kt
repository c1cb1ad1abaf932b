/*
 * Saves only the prepared audio's samples, as m4a, via saveM4aToRecordings.
 */
package ru.bribeza.android.ui

import ru.bribeza.android.domain.PreparedAudio

internal suspend fun MainViewModel.saveAudioSamples(audio: PreparedAudio): String = saveM4aToRecordings(audio.samples)
