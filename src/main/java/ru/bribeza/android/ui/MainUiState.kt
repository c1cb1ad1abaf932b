/*
 * Holds one immutable snapshot of the main screen's state: speech-recognition availability and
 * language, the chosen file source, listening and preparation flags, partial and final
 * transcripts, progress values, and settings for text improvement and event dictionaries. Being a
 * data class, it gets equality and copy, so a change can be made by copying with only the altered
 * fields.
 */
package ru.bribeza.android.ui

import android.net.Uri

/**
 * The defaults describe the state before any check finishes: recognition is marked unavailable
 * while the status says the service is being checked. fileProgress can be null, but
 * improvementProgress starts at 0f. improvementModel takes the first declared ImprovementModel
 * entry, so reordering that enum changes the default.
 */
data class MainUiState(
    val recognitionAvailable: Boolean = false,
    val onDeviceAvailable: Boolean = false,
    val selectedLanguage: String = "ru-RU",
    val installedLanguages: List<String> = emptyList(),
    val fileName: String? = null,
    val source: Uri? = null,
    val listening: Boolean = false,
    val preparingFile: Boolean = false,
    val status: String = "Проверка службы распознавания…",
    val partialResult: String = "",
    val result: String = "",
    val fileProgress: Float? = null,
    val diagnostics: List<String> = emptyList(),
    val importedFromSamsung: Boolean = false,
    val preparingForSamsung: Boolean = false,
    val samsungFileReady: Boolean = false,
    val yandexConfigured: Boolean = false,
    val improvingText: Boolean = false,
    val improvementProgress: Float = 0f,
    val originalResult: String? = null,
    val yandexMessage: String? = null,
    val yandexGlossary: String = "",
    val yandexModel: String = "aliceai-llm",
    val eventDictionaries: List<EventDictionary> = emptyList(),
    val activeEventDictionary: String? = null,
    val eventDictionarySource: String = "",
    val eventDictionaryName: String = "",
    val eventDictionaryDraft: String = "",
    val extractingEventDictionary: Boolean = false,
    val openDictionaryWorkspace: Boolean = false,
    val clearClipboardAfterPaste: Boolean = false,
    val improvementModel: ImprovementModel = ImprovementModel.entries.first(),
)
