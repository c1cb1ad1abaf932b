/*
 * Runs the app under Robolectric, replays the requested UI steps in order, then prints the full
 * unmerged semantics tree.
 */
package ru.bribeza.android

import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Test
import org.robolectric.annotation.Config

/** The app's start: the -Dsteps of the README, then the screen's texts. */
@Config(qualifiers = "w400dp-h1000dp")
class StartApp : AppTest() {
    @Test
    fun start() {
        // Steps are separated by '|', and blank ones are skipped.
        System.getProperty("steps").orEmpty().split('|').filter(String::isNotBlank).forEach { step ->
            val parts = step.split('=', limit = 2)
            // "label=text" types into the field with that label, and split's limit of 2 lets the
            // text hold '=', as in "Термины=a=b"; any other step is a click.
            if (parts.size == 2) type(parts[0], parts[1]) else click(step)
            // Waits until all four busy flags are clear before the next step.
            waitFor { state.run { !improvingText && !extractingEventDictionary && !preparingForSamsung && !preparingFile } }
        }
        println(compose.onRoot(useUnmergedTree = true).printToString())
    }
}
