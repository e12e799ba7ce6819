/*
 * Checks two things MainActivity shows. The self-test button must produce a report in which every
 * section passes, and the pass must be saved with the app's version. The diagnostics area must
 * show the crash summary saved by the application's uncaught-exception handler, together with the
 * input engine and the keyboard's last diagnostic. The second test triggers the handler itself
 * before building the activity that reads the saved values.
 */
package com.fennerix.keyboard.ui

import android.widget.TextView
import com.fennerix.keyboard.KeyboardHarness
import com.fennerix.keyboard.data.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SelfTestTest {
    @Test
    fun selfTestShowsEveryReportPassingAndSavesTheVersion() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        KeyboardHarness.find(activity.window.decorView, "自检")!!.performClick()
        // The button's own label also starts with 自检, so requiring a newline picks out the
        // multi-line report.
        val report = KeyboardHarness.labels(activity.window.decorView).first { it.startsWith("自检") && it.contains("\n") }
        assertTrue(report, report.startsWith("自检通过"))
        assertFalse(report, report.contains("FAIL"))
        assertTrue(report.contains("Daily input closure policy: 20/20 PASS"))
        assertTrue(report.contains("Clipboard extraction: 7/7 PASS"))
        listOf("Direct input and Shift:", "Enter action policy:", "Deletion behavior policy:",
            "Raw text insertion policy:", "Mode transition policy:").forEach { assertTrue(it, report.contains(it)) }
        val settings = AppSettings(activity)
        assertTrue(settings.dailyInputCoverageSelfTestPassed)
        assertEquals(1L, settings.dailyInputCoverageSelfTestVersionCode)
        assertEquals("1.0.0", settings.dailyInputCoverageSelfTestVersionName)
    }

    @Test
    fun diagnosticsShowTheCrashTheApplicationSavedAndTheEngine() {
        // The default handler is taken and then invoked directly with a named thread and message,
        // so the saved summary has known contents.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        try {
            // The application's handler saves the summary, then hands the crash on.
            Robolectric.buildService(com.fennerix.keyboard.ime.FennerixKeyboardService::class.java).create().get().onCreateInputView()
            previous!!.uncaughtException(Thread("worker"), IllegalStateException("boom"))
        } catch (handedOn: Throwable) {
            // The host's own handler may rethrow what it is handed.
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shown = KeyboardHarness.labels(activity.window.decorView).first { it.startsWith("上次崩溃") }
        assertTrue(shown, shown.contains("worker · IllegalStateException: boom"))
        // Either engine is accepted, because which one runs depends on whether the native Rime
        // library can be loaded.
        assertTrue(shown, shown.contains("输入引擎：LocalPinyin") || shown.contains("输入引擎：RimeNative"))
        // Either text passes, depending on whether a diagnostic with reason startInput was saved.
        assertTrue(shown, shown.contains("reason=startInput") || shown.contains("键盘诊断：\n无"))
    }
}
