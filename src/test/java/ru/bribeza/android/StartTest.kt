/*
 * Checks the start screen's section titles and pins three generated resource ids to fixed values.
 */
package ru.bribeza.android

import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun showsTheScreenWithTheFirstCommitsResourceIds() {
        listOf("Подготовить аудиозапись", "Модель улучшения", "Диагностика").forEach(::shows)
        assertEquals(listOf(2131230720, 2131296257, 2131361802), listOf(R.mipmap.ic_launcher, R.string.app_name, R.style.Theme_BribeZa))
    }
}
