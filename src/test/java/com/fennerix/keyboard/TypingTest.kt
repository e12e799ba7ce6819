package com.fennerix.keyboard

import android.Manifest
import android.content.pm.PackageManager
import android.text.InputType
import com.fennerix.keyboard.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TypingTest {
    @Test
    fun pinyinCandidatesAndSpaceCommitIntoTheField() {
        val keyboard = KeyboardHarness(InputType.TYPE_CLASS_TEXT)
        // This run has no fennerix_rime on the library path: the LocalPinyin fallback says why.
        val settings = com.fennerix.keyboard.data.AppSettings(keyboard.service)
        assertEquals("LocalPinyin", settings.lastInputEngineName)
        assertTrue(settings.lastInputEngineDetail, settings.lastInputEngineDetail.startsWith("System.loadLibrary failed"))
        "nihao".forEach { keyboard.tap(it.toString()) }
        assertEquals("你好", keyboard.candidates().first())
        keyboard.tap("空格")
        assertEquals("你好", keyboard.text())
        assertTrue(keyboard.candidates().isEmpty())
    }

    @Test
    fun candidatePagesForwardAndBack() {
        val keyboard = KeyboardHarness(InputType.TYPE_CLASS_TEXT)
        keyboard.tap("w"); keyboard.tap("o")
        val first = keyboard.candidates()
        assertEquals(6, first.size)
        keyboard.tap("›")
        val second = keyboard.candidates()
        assertTrue(second.isNotEmpty())
        assertTrue(second.none { it in first })
        keyboard.tap("‹")
        assertEquals(first, keyboard.candidates())
        // Index 1 on the first page is what lands in the field.
        keyboard.tap(first[1])
        assertEquals(first[1], keyboard.text())
    }

    @Test
    fun voiceWithoutPermissionOpensMainActivityWhichAsksForTheMicrophone() {
        val keyboard = KeyboardHarness(InputType.TYPE_CLASS_TEXT)
        keyboard.tap("语音")
        val intent = shadowOf(keyboard.service.application).nextStartedActivity
        assertEquals(MainActivity.ACTION_REQUEST_VOICE_PERMISSION, intent.action)
        assertEquals(MainActivity::class.java.name, intent.component?.className)

        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions.single())
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val shown = KeyboardHarness.labels(activity.window.decorView)
        assertTrue(shown.toString(), shown.any { it.contains("麦克风权限已授予") })
        assertNotEquals(MainActivity.ACTION_REQUEST_VOICE_PERMISSION, Robolectric.buildActivity(MainActivity::class.java).setup().get().intent.action)
    }
}
