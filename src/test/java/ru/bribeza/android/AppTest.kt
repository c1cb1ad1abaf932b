/*
 * A base class for Robolectric UI tests that launch MainActivity and drive it through Compose
 * nodes found by their visible labels. The vm and state getters look up the activity's
 * MainViewModel on each access, so assertions see the current state. Helpers fill in the Yandex
 * settings, answer the document picker, put text on the clipboard and paste it, and wait for work
 * posted to the main looper. stateAfterRestart builds a fresh view model, which sees only what was
 * written to the preferences.
 */
package ru.bribeza.android

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.bribeza.android.ui.MainViewModel

/** Starts MainActivity under Robolectric and drives its screen. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    val vm get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]
    val state get() = vm.state.value
    val clipboard get() = compose.activity.getSystemService(ClipboardManager::class.java)!!

    /**
     * Scrolls the node into view before clicking, since the screen is one long scrolling column.
     */
    fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextReplacement(text)

    /**
     * Matches by substring, so a longer status line that contains the text still counts. The text
     * doubles as the failure message.
     */
    fun shows(text: String) = assertTrue(text, compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty())

    /** Background work posts to the main looper, which runs only when idled. */
    fun waitFor(condition: () -> Boolean) = compose.waitUntil(20_000) {
        // Sleeping lets IO coroutines make progress, and idling the looper runs what they posted
        // to the main thread before the condition is checked. The wait gives up after 20 s.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /** Answers the document picker with the file. */
    fun pick(file: File) {
        click("Выбрать готовый аудиофайл")
        val activity = shadowOf(compose.activity)
        // Robolectric records the picker's launch. Its intent is answered with RESULT_OK and a
        // file uri, which reaches onFilePicked through the launcher.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    fun configureYandex() {
        type("Ключ API", "key")
        type("ID каталога", "folder")
        click("Сохранить Yandex AI Studio")
    }

    fun paste(text: String) {
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
        configureYandex()
        // Saves the Yandex settings first, then clicks through to the paste button.
        click("Исправить текст")
        click("Вставить из буфера")
    }

    /** The state that the view model of a restarted app reads from the preferences. */
    fun stateAfterRestart() = MainViewModel(compose.activity.application).state.value
}
