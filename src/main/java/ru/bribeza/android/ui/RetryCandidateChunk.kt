/*
 * Retries correction by sending retryChunk through correctChunk with the same settings.
 */
package ru.bribeza.android.ui

internal suspend fun MainViewModel.retryCandidateChunk(apiKey: String, folderId: String, model: String, retryChunk: String): String =
    correctChunk(apiKey, folderId, model, retryChunk)
