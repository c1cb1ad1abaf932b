package ru.bribeza.android

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.bribeza.android.ui.MainUiState
import ru.bribeza.android.ui.MainViewModel

/** Starts MainActivity under Robolectric and drives its screen. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    val vm get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]
    val state get() = vm.state.value

    fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextInput(text)

    fun shows(text: String) = assertTrue(text, compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty())

    fun waitFor(condition: () -> Boolean) = compose.waitUntil(20_000, condition)

    fun configureYandex() {
        type("Ключ API", "key")
        type("ID каталога", "folder")
        click("Сохранить Yandex AI Studio")
    }

    /** The state of a MainActivity started anew, with a view model of its own. */
    fun stateOfNewActivity(): MainUiState {
        lateinit var state: MainUiState
        ActivityScenario.launch(MainActivity::class.java).onActivity { state = ViewModelProvider(it)[MainViewModel::class.java].state.value }
        return state
    }
}
