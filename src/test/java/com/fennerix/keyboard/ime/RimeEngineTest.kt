/*
 * Drives the keyboard through KeyboardHarness with the native Rime library loaded. It checks
 * engine selection, pinyin commit and paging, and the simplified/traditional switch. It also
 * checks that a file fetched by AssetSyncer changes what a harness built afterwards shows. Every
 * test builds a new harness after any settings change it depends on.
 */
package com.fennerix.keyboard.ime

import android.text.InputType
import com.fennerix.keyboard.KeyboardHarness
import com.fennerix.keyboard.StandInBackend
import com.fennerix.keyboard.data.AppSettings
import com.fennerix.keyboard.network.FennerixApi
import com.fennerix.keyboard.updater.AssetSyncer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs with fennerix_rime on java.library.path (the pom's rime-test execution). */
@RunWith(RobolectricTestRunner::class)
class RimeEngineTest {
    @Test
    fun rimeTypesPinyinCommitsWithSpaceAndPages() {
        val keyboard = KeyboardHarness(InputType.TYPE_CLASS_TEXT)
        val settings = AppSettings(keyboard.service)
        assertEquals("RimeNative", settings.lastInputEngineName)
        // The detail must name librime with a major.minor version, which shows the native engine
        // answered.
        assertTrue(settings.lastInputEngineDetail, Regex("librime=\\d+\\.\\d+").containsMatchIn(settings.lastInputEngineDetail))
        keyboard.type("nihao")
        assertTrue(keyboard.candidates().toString(), "你好" in keyboard.candidates())
        keyboard.tap("空格")
        assertEquals("你好", keyboard.text())

        keyboard.type("shi")
        val first = keyboard.candidates()
        // Paging forward must give a page with no candidate from the first page. Paging back must
        // restore the first page exactly, in the same order.
        keyboard.tap("›")
        assertTrue(keyboard.candidates().none { it in first })
        keyboard.tap("‹")
        assertEquals(first, keyboard.candidates())
    }

    @Test
    fun theSimplifiedKeySwitchesRimeToTraditionalOutput() {
        val keyboard = KeyboardHarness(InputType.TYPE_CLASS_TEXT)
        keyboard.type("guojia")
        assertEquals("国家", keyboard.candidates().first())
        // The composition survives the tap, the first candidate turns into the traditional form,
        // and space then commits that form.
        keyboard.tap("简")
        assertEquals("國家", keyboard.candidates().first())
        keyboard.tap("空格")
        assertEquals("國家", keyboard.text())
    }

    @Test
    fun aRimeFileFromAssetSyncReplacesTheBundledOneOnTheNextInstall() {
        val before = KeyboardHarness(InputType.TYPE_CLASS_TEXT)
        before.type("shi")
        // The bundled configuration shows five candidates for this syllable, and the harness built
        // after the sync must show six.
        assertEquals(5, before.candidates().size)
        StandInBackend().use { backend ->
            assertTrue(AssetSyncer.sync(before.service, FennerixApi(backend.url, "")).contains("files=1"))
        }
        // The stand-in's default.custom.yaml sets the menu page size to 6.
        val after = KeyboardHarness(InputType.TYPE_CLASS_TEXT)
        after.type("shi")
        assertEquals(6, after.candidates().size)
        // The first harness still shows the page it had before the sync, so the two lists must
        // differ.
        assertNotEquals(before.candidates(), after.candidates())
    }
}
