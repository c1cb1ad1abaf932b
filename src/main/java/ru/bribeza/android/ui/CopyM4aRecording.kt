/*
 * Copies uri via copyToRecordings, using extension m4a and MIME audio/mp4.
 */
package ru.bribeza.android.ui

import android.net.Uri

internal suspend fun MainViewModel.copyM4aRecording(uri: Uri): String = copyToRecordings(uri, "m4a", "audio/mp4")
