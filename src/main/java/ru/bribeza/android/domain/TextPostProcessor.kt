/*
 * Contract that asynchronously rewrites recognized text using a given list of terms.
 */
package ru.bribeza.android.domain

interface TextPostProcessor {
    suspend fun process(
        text: String,
        terms: List<String>
    ): String
}
