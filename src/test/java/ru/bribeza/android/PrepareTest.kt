/*
 * Checks the prepare-for-recorder flow. The picked file's bytes are copied unchanged into a
 * BribeZa folder under the public Recordings directory, named after state.fileName. prepare runs
 * the whole flow, checks the copied bytes and returns the copy so each test can check its name.
 */
package ru.bribeza.android

import android.os.Environment
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowMediaScannerConnection

class PrepareTest : AppTest() {
    private fun prepare(name: String, bytes: ByteArray): File {
        pick(File(compose.activity.cacheDir, name).apply { writeBytes(bytes) })
        shows(name)
        click("Подготовить для диктофона")
        waitFor { state.samsungFileReady }
        shows("Открыть диктофон")
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RECORDINGS), "BribeZa/${state.fileName}")
        assertArrayEquals(bytes, saved.readBytes())
        return saved
    }

    @Test
    fun wavFileIsCopiedAndScanned() {
        val saved = prepare("talk.wav", "RIFF WAVE".toByteArray())
        assertEquals("talk.wav", saved.name)
        // Exactly one path was handed to the media scanner: the copy's.
        assertEquals(setOf(saved.path), ShadowMediaScannerConnection.getSavedPaths())
    }

    /**
     * 300 bytes of 7 are not decodable audio. The bytes are still copied as they are, but the
     * copy's extension becomes .m4a.
     */
    @Test
    fun audioTheDecoderRefusesIsSavedAsM4a() = assertEquals("talk.m4a", prepare("talk.ogg", ByteArray(300) { 7 }).name)
}
