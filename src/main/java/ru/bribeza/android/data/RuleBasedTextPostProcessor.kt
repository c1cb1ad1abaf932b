/*
 * Cleans up Russian text in three passes run on the default dispatcher: spacing around punctuation
 * is tidied, some preposition and adjective agreement errors are corrected, and near-miss
 * spellings of caller-supplied terms are replaced by the exact terms. process runs the passes in
 * that order. The agreement pass draws on the two companion maps, and the term pass compares
 * normalized word runs with each term via levenshtein. The class keeps no mutable state between
 * calls.
 */
package ru.bribeza.android.data

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.bribeza.android.domain.TextPostProcessor

class RuleBasedTextPostProcessor : TextPostProcessor {
    override suspend fun process(text: String, terms: List<String>): String = withContext(Dispatchers.Default) {
        // Spaces or tabs before punctuation are dropped first, so "да , нет" becomes "да, нет";
        // remaining runs of two or more then collapse to one.
        var corrected = text
            .replace(Regex("[ \\t]+([,.;:!?])"), "$1")
            .replace(Regex("[ \\t]{2,}"), " ")
            .trim()

        corrected = correctRussianAgreement(corrected)

        // Longer terms go first so they win over shorter overlapping ones
        terms
            .asSequence()
            .map(String::trim)
            .filter { it.length >= 4 }
            .distinctBy(::normalize)
            .sortedByDescending(String::length)
            .forEach { term ->
                corrected = applyTerm(corrected, term)
            }

        corrected
    }

    private fun correctRussianAgreement(text: String): String {
        var result = text
        // Fixed phrases run before the general pattern, otherwise "на прошлый неделе" would become
        // "на прошлом неделе", because the map only gives the masculine form for "прошлый".
        fixedPhrases.forEach { (wrong, right) ->
            result = result.replace(Regex("(?iu)\\b${Regex.escape(wrong)}\\b")) { match ->
                match.value.preserveInitialCase(right)
            }
        }

        // Puts the adjective after a preposition into the prepositional case
        val pattern = Regex(
            "(?iu)\\b(в|на|о|об|при)\\s+(${adjectiveForms.keys.joinToString("|") { Regex.escape(it) }})\\s+([\\p{L}ёЁ-]+(?:е|ии))\\b"
        )
        // The noun must end in е or ии, so "в этот цикле" becomes "в этом цикле"; the lookup is
        // lowercased, so a capitalised adjective still matches.
        return pattern.replace(result) { match ->
            val preposition = match.groupValues[1]
            val adjective = match.groupValues[2]
            val noun = match.groupValues[3]
            val corrected = adjectiveForms[adjective.lowercase(Locale("ru"))] ?: adjective
            "$preposition ${adjective.preserveInitialCase(corrected)} $noun"
        }
    }

    private fun String.preserveInitialCase(replacement: String): String =
        if (firstOrNull()?.isUpperCase() == true && replacement.isNotEmpty()) {
            replacement.replaceFirstChar { it.uppercase(Locale("ru")) }
        } else {
            replacement
        }

    // Replaces word runs of the term's length that are a few edits away from the term
    private fun applyTerm(text: String, term: String): String {
        val wordCount = term.split(Regex("\\s+")).size
        val candidate = "[\\p{L}\\p{N}ёЁ-]+"
        val pattern = Regex("(?iu)\\b$candidate(?:\\s+$candidate){${wordCount - 1}}\\b")
        var result = text
        var match = pattern.find(result)
        while (match != null) {
            val distance = levenshtein(normalize(match.value), normalize(term))
            // A 6-character term such as Kotlin accepts Kotlen at distance 1, while terms of 14 or
            // more characters accept up to 3 edits.
            val limit = when {
                term.length >= 14 -> 3
                term.length >= 8 -> 2
                else -> 1
            }
            // Distance 0 leaves the run as written, so a match differing only in case or
            // punctuation keeps its own form.
            val replacement = if (distance in 1..limit) term else match.value
            if (replacement != match.value) result = result.replaceRange(match.range, replacement)
            // The next run starts at this run's second word, so runs overlap.
            match = pattern.find(result, match.range.first + replacement.takeWhile { !it.isWhitespace() }.length)
        }
        return result
    }

    /**
     * Makes "Кот-лин" and "котлин" compare equal.
     */
    private fun normalize(value: String): String =
        value.lowercase(Locale("ru")).replace('ё', 'е').filter(Char::isLetterOrDigit)

    private fun levenshtein(left: String, right: String): Int {
        if (left.isEmpty()) return right.length
        if (right.isEmpty()) return left.length
        // Two-row table where previous holds distances from a prefix of left to every prefix of
        // right; "кот" against "кит" ends at 1.
        var previous = IntArray(right.length + 1) { it }
        for (i in left.indices) {
            val current = IntArray(right.length + 1)
            current[0] = i + 1
            for (j in right.indices) {
                current[j + 1] = minOf(
                    current[j] + 1,
                    previous[j + 1] + 1,
                    previous[j] + if (left[i] == right[j]) 0 else 1
                )
            }
            previous = current
        }
        return previous[right.length]
    }

    private companion object {
        val fixedPhrases = mapOf(
            "в прошлый цикле" to "в прошлом цикле",
            "на прошлый неделе" to "на прошлой неделе",
            "на следующий неделе" to "на следующей неделе",
            "в следующий части" to "в следующей части",
        )

        /**
         * Nominative or accusative adjectives mapped to the prepositional form used after в, на,
         * о, об or при.
         */
        val adjectiveForms = mapOf(
            "прошлый" to "прошлом",
            "этот" to "этом",
            "следующий" to "следующем",
            "предыдущий" to "предыдущем",
            "нынешний" to "нынешнем",
            "текущий" to "текущем",
            "новый" to "новом",
            "прошлая" to "прошлой",
            "прошлую" to "прошлой",
            "следующая" to "следующей",
            "следующую" to "следующей",
            "предыдущая" to "предыдущей",
            "предыдущую" to "предыдущей",
            "новая" to "новой",
            "новую" to "новой",
            "эта" to "этой",
            "эту" to "этой",
        )
    }
}
