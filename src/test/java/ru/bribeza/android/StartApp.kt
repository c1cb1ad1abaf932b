package ru.bribeza.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start outside the tests: MainActivity under Robolectric takes the steps of -Dsteps
 * ("Label=text" types into the field with that label, any other step clicks that text), then the
 * screen's texts are printed and a screenshot is written to -Dpng (target/screen.png).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
class StartApp : AppTest() {
    @Test
    fun start() {
        System.getProperty("steps").orEmpty().split('|').filter(String::isNotBlank).forEach { step ->
            val parts = step.split('=', limit = 2)
            if (parts.size == 2) type(parts[0], parts[1]) else click(step)
            compose.waitForIdle()
        }
        println(compose.onRoot(useUnmergedTree = true).printToString())
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(System.getProperty("png", "target/screen.png")).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
