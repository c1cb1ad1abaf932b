/*
 * Tests Yandex improvement and translation against the endpoint named by the bribeza.yandex.base
 * system property. It covers settings checks and their persistence, chunked improvement with
 * retry, a refused request and translation. improve sets the result directly through vm, runs the
 * improve action and waits until it ends.
 */
package ru.bribeza.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class YandexTest : AppTest() {
    private fun improve(text: String) {
        configureYandex()
        vm.edit { copy(result = text) }
        click("Исправить текст")
        click("Улучшить текст")
        waitFor { !state.improvingText }
    }

    @Test
    fun settingsAreCheckedAndKeptWithTheModel() {
        // An empty API key leaves the service unconfigured.
        vm.saveYandexSettings("", "folder")
        assertFalse(state.yandexConfigured)
        shows("Не указан ключ API")
        configureYandex()
        click("Pro")
        // The chosen model must survive the restart together with the settings.
        assertTrue(stateAfterRestart().run { yandexConfigured && yandexModel == "yandexgpt" })
    }

    @Test
    fun improvesChunkByChunkAndOffersRetry() {
        // Eighty short sentences, about 2,300 characters in all.
        val text = (1..80).joinToString(" ") { "сказано предложение номер $it." }
        improve(text)
        assertEquals(text, state.originalResult)
        // Every sentence start is capitalized: each " с" becomes " С" and the first letter is
        // raised, so "сказано … 1. сказано" becomes "Сказано … 1. Сказано".
        assertEquals(text.split(" с").joinToString(" С").replaceFirstChar(Char::uppercase), state.result)
        click("Повторить улучшение")
        waitFor { !state.improvingText }
        // Retrying leaves originalResult as the first input.
        assertEquals(text, state.originalResult)
    }

    @Test
    fun chunkRefusedTwiceStaysAsItWas() {
        // Requests to this base fail with HTTP 404; the normal base is restored in finally so
        // later tests are unaffected.
        System.setProperty("bribeza.yandex.base", "http://127.0.0.1:8765/refused")
        try {
            improve("первый текст")
        } finally {
            System.setProperty("bribeza.yandex.base", "http://127.0.0.1:8765")
        }
        // After the refusals the chunk keeps its text, and the reason is shown.
        assertEquals("первый текст", state.result)
        shows("оставлен как был: HTTP 404")
    }

    @Test
    fun translationReplacesTheText() {
        configureYandex()
        vm.edit { copy(result = "hello world") }
        click("Перевести")
        click("Перевести на английский")
        waitFor { state.result == "Hello world." }
        // Translation replaces result but keeps the source in originalResult.
        assertEquals("hello world", state.originalResult)
    }
}
