/*
 * Delegates chunk correction to correctChunk with unchanged arguments, returning its text.
 */
package ru.bribeza.android.ui

internal suspend fun MainViewModel.candidateChunk(apiKey: String, folderId: String, model: String, chunk: String): String =
    correctChunk(apiKey, folderId, model, chunk)
