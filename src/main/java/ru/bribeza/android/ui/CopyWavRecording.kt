/*
 * Copies uri via copyToRecordings, using extension wav and MIME audio/wav.
 */
package ru.bribeza.android.ui

import android.net.Uri

internal suspend fun MainViewModel.copyWavRecording(uri: Uri): String = copyToRecordings(uri, "wav", "audio/wav")
