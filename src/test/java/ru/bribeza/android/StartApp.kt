package ru.bribeza.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The app's start: the -Dsteps of the README, then the screen's texts and target/screen.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
class StartApp : AppTest() {
    @Test
    fun start() {
        System.getProperty("steps").orEmpty().split('|').filter(String::isNotBlank).forEach { step ->
            val parts = step.split('=', limit = 2)
            if (parts.size == 2) type(parts[0], parts[1]) else click(step)
            waitFor { state.run { !improvingText && !extractingEventDictionary && !preparingForSamsung && !preparingFile } }
        }
        println(compose.onRoot(useUnmergedTree = true).printToString())
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(System.getProperty("png", "target/screen.png")).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
