/*
 * Tests the diagnostics screen under Robolectric, where the test plays the recognition service by
 * firing results or errors on whatever recognizer the app created. One test covers live microphone
 * text, errors and stopping. One feeds a synthetic PCM file through a shadow media extractor and
 * expects one line per speaker. One calls the speaker diarizer directly on synthetic audio.
 */
package ru.bribeza.android

import android.Manifest
import android.media.MediaFormat
import android.net.Uri
import android.os.Bundle
import android.speech.SpeechRecognizer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.util.DataSource
import ru.bribeza.android.data.SherpaSpeakerDiarizer
import ru.bribeza.android.domain.PreparedAudio

class DiagnosticsTest : AppTest() {
    /**
     * Remembers the recognizer already answered, so each answer call waits for a newer one instead
     * of replaying the same one.
     */
    private var answered: SpeechRecognizer? = null

    /** Waits for the next recognizer to listen, then plays the recognition service's part. */
    private fun answer(action: ShadowSpeechRecognizer.() -> Unit) {
        // A recognizer counts as listening once its shadow has recorded a recognizer intent.
        waitFor { ShadowSpeechRecognizer.getLatestSpeechRecognizer().let { it !== answered && shadowOf(it).lastRecognizerIntent != null } }
        answered = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        // Lets pending UI work settle before the callbacks fire.
        compose.waitForIdle()
        shadowOf(answered).action()
    }

    private fun results(text: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

    /** One second of a square wave per level, at 16 kHz; 0 is silence. */
    private fun speech(vararg levels: Float) = FloatArray(levels.size * 16_000) { levels[it / 16_000] * if (it % 40 < 20) 1 else -1 }

    @Test
    fun microphoneTestShowsTextAndErrorsAndStops() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click("Микрофон: тест 5 секунд")
        // A second click before any answer; answer then takes whichever recognizer is newest.
        click("Микрофон: тест 5 секунд")
        answer {
            triggerOnPartialResults(results("добрый"))
            triggerOnResults(results("добрый день"))
        }
        waitFor { !state.listening }
        // The final result does not overwrite partialResult, which keeps the last partial text.
        assertEquals("добрый", state.partialResult)
        shows("• Микрофон: добрый день")
        click("Микрофон: тест 5 секунд")
        answer { triggerOnError(SpeechRecognizer.ERROR_NO_MATCH) }
        shows("• Микрофон: речь не распознана")
        click("Микрофон: тест 5 секунд")
        // Stopping before any answer must drop listening at once, without any recognizer callback.
        click("Остановить")
        assertFalse(state.listening)
    }

    @Test
    fun fileIsRecognizedSpeakerBySpeaker() {
        // speech(0.8f, 0f, 0.3f) gives 3 × 16,000 = 48,000 samples, written as 16-bit shorts in
        // 96,000 bytes; little-endian, as raw PCM is read.
        val pcm = ByteBuffer.allocate(96_000).order(ByteOrder.LITTLE_ENDIAN)
        // Each sample is scaled to the short range and truncated, so 0.8 becomes 26,213 and
        // silence stays 0.
        speech(0.8f, 0f, 0.3f).forEach { pcm.putShort((it * Short.MAX_VALUE).toInt().toShort()) }
        val file = File(compose.activity.cacheDir, "talk.pcm").apply { writeBytes(pcm.array()) }
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 16_000, 1)
        // Registers the bytes as one 16 kHz mono raw track for this file's Uri, so the app's
        // MediaExtractor reads them without a real decoder.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(compose.activity, Uri.fromFile(file)), format, pcm.array())
        pick(file)
        click("Диагностика распознавания")
        // One answer per speech run, in time order: the loud first run is expected as speaker 1
        // and the quiet last run as speaker 2.
        answer { triggerOnResults(results("раз")) }
        answer { triggerOnResults(results("два")) }
        waitFor { !state.listening }
        shows("• Спикер 1: раз")
        shows("• Спикер 2: два")
        // result joins the per-speaker texts with a single space.
        assertEquals("раз два", state.result)
    }

    @Test
    fun autoModeReclustersTooManySpeakers() = runBlocking {
        // Levels roughly halve from each run to the next, with silence between them, so
        // neighbouring runs differ in loudness by just over half: 1 − 0.49/1 = 0.51, 1 − 0.24/0.49
        // ≈ 0.51, 1 − 0.115/0.24 ≈ 0.52.
        val audio = PreparedAudio(speech(1f, 0f, 0.49f, 0f, 0.24f, 0f, 0.115f), 7_000)
        val diarizer = SherpaSpeakerDiarizer(compose.activity)
        // With 0, the automatic count, the four loudness levels must come out as three speakers.
        assertEquals(3, diarizer.diarize(audio, 0).map { it.speaker }.distinct().size)
        // An explicit count of 4 gives one speaker per level.
        assertEquals(4, diarizer.diarize(audio, 4).map { it.speaker }.distinct().size)
    }
}
