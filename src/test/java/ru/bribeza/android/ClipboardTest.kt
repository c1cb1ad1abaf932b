/*
 * Drives the clipboard flow through the UI. With the clear-after-paste switch on, pasted text
 * comes back corrected and the clip is removed. With the switch off, the clip stays, and pasting
 * from an emptied clipboard leaves the earlier result untouched.
 */
package ru.bribeza.android

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ClipboardTest : AppTest() {
    @Test
    fun pasteCorrectsTheTextAndClearsTheClipWhenSwitchedOn() {
        // onNode fails unless exactly one toggleable node exists, so this targets the
        // clear-after-paste switch; it is scrolled into view before the click.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        paste("Встреча на прошлый неделе")
        waitFor { state.result == "Встреча на прошлой неделе" }
        assertFalse(clipboard.hasPrimaryClip())
        assertTrue(stateAfterRestart().clearClipboardAfterPaste)
    }

    @Test
    fun switchedOffKeepsTheClipAndAnEmptyClipboardChangesNothing() {
        paste("первый текст")
        waitFor { state.result == "первый текст" }
        assertTrue(clipboard.hasPrimaryClip())
        click("Назад")
        click("Очистить буфер сейчас")
        click("Исправить текст")
        click("Вставить из буфера")
        // The empty paste must not overwrite the earlier result; it only shows the empty-clipboard
        // notice.
        assertEquals("первый текст", state.result)
        shows("Буфер обмена пуст")
    }
}
