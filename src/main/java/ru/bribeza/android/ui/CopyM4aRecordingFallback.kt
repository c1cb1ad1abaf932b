/*
 * Fallback copy of uri through copyToRecordings, also m4a with audio/mp4.
 */
package ru.bribeza.android.ui

import android.net.Uri

internal suspend fun MainViewModel.copyM4aRecordingFallback(uri: Uri): String = copyToRecordings(uri, "m4a", "audio/mp4")
