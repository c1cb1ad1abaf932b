/*
 * Extracts terms by passing page text unchanged to extractTermsWithAlice.
 */
package ru.bribeza.android.ui

internal suspend fun MainViewModel.extractEventDictionaryTerms(apiKey: String, folderId: String, pageText: String): String =
    extractTermsWithAlice(apiKey, folderId, pageText)
