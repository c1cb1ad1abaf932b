/*
 * Covers event dictionaries. Terms are extracted from a page served by a throwaway loopback HTTP
 * server. Dictionaries are saved, sorted by name, kept across a restart, activated and
 * deactivated, and the active one corrects pasted text.
 */
package ru.bribeza.android

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Test

class DictionaryTest : AppTest() {
    private fun save(name: String, terms: String) {
        type("Название словаря", name)
        type("Термины", terms)
        click("Сохранить словарь")
    }

    @Test
    fun extractsTermsFromAPageOnLoopback() {
        val page = "<html><style>p {}</style><h1>форум связи</h1><p>доклад Связьинвест</p></html>".toByteArray()
        // Port 0 lets the system choose a free port, which is read back through
        // server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path gets the same page, with status 200 and its exact byte length.
        server.createContext("/") { it.sendResponseHeaders(200, page.size.toLong()); it.responseBody.use { body -> body.write(page) } }
        server.start()
        try {
            configureYandex()
            click("Словари событий")
            type("Адрес страницы или текст", "http://127.0.0.1:${server.address.port}/")
            click("Извлечь термины")
            waitFor { state.eventDictionaryDraft.isNotEmpty() }
        } finally {
            // Stopped in finally, so a failed wait does not leave the server bound.
            server.stop(0)
        }
        // The style content is dropped. The heading and paragraph texts are joined with a space,
        // capitalized and ended with a period.
        assertEquals("Форум связи доклад Связьинвест.", state.eventDictionaryDraft)
    }

    @Test
    fun savedDictionariesAreSortedKeptAndTheActiveOneCorrectsText() {
        click("Словари событий")
        click("Сохранить словарь")
        // Saving with an empty name shows this prompt instead of saving.
        shows("Введите название словаря")
        save("форум", "Связьинвест\nМосковский форум")
        save("Альфа", "термин")
        // "Альфа" sorts before "форум" even though it was saved second.
        assertEquals(listOf("Альфа", "форум"), state.eventDictionaries.map { it.name })
        assertEquals(state.eventDictionaries, stateAfterRestart().eventDictionaries)
        click("форум")
        paste("выступил связинвест на моковский форум")
        // The misspelt "связинвест" and "моковский" are replaced by the active dictionary's terms.
        waitFor { state.result == "выступил Связьинвест на Московский форум" }
        click("Назад")
        // The active dictionary is labelled with a check mark, and clicking it again deactivates
        // it.
        click("✓ форум")
        assertEquals(null, state.activeEventDictionary)
    }
}
