package ru.bribeza.android.ui

/**
 * Yandex AI Studio text models; modelId goes into the request's model URI.
 */
enum class ImprovementModel(val modelId: String, private val title: String) {
    ALICE_AI("aliceai-llm", "Alice AI"),
    YANDEX_GPT_PRO("yandexgpt", "YandexGPT Pro"),
    YANDEX_GPT_LITE("yandexgpt-lite", "YandexGPT Lite");

    /** The segment label: the title without the family name. */
    fun shortTitle(): String = title.removePrefix("YandexGPT ")
}
