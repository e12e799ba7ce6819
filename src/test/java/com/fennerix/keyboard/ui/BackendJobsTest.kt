/*
 * Exercises MainActivity's backend actions against a StandInBackend on a local URL. These cover
 * login, keyboard AI replies, feedback and analytics events, remote configuration with failover,
 * update and status checks, asset sync, and local replies when logged out or unreachable. Tests
 * fill fields, tap buttons by label, then wait until the named result line stops showing the
 * pending text. The backend's counters, read through aiStatus, confirm how many calls reached it.
 */
package com.fennerix.keyboard.ui

import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.Switch
import com.fennerix.keyboard.KeyboardHarness
import com.fennerix.keyboard.StandInBackend
import com.fennerix.keyboard.StandInBackend.Companion.await
import com.fennerix.keyboard.data.AppSettings
import com.fennerix.keyboard.network.FennerixApi
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackendJobsTest {
    /**
     * JUnit 4 makes a new instance for each test, so every test gets its own backend, activity and
     * settings, and stop closes the backend afterwards.
     */
    private val backend = StandInBackend()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val settings = AppSettings(activity)

    @After
    fun stop() = backend.close()

    private fun root(): View = activity.window.decorView
    private fun field(hint: String): EditText = allViews(root()).filterIsInstance<EditText>().first { it.hint.toString().startsWith(hint) }
    /**
     * Pre-order walk of the view tree: first the view itself, then each child's subtree in index
     * order.
     */
    private fun allViews(view: View): List<View> = listOf(view) + ((view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } } ?: emptyList())
    private fun tap(label: String) = KeyboardHarness.find(root(), label)!!.performClick()
    /** The result line of the call named [name], once it has one. */
    private fun shown(name: String): String {
        // The labels are read again on every call, so the await below sees the line change. A
        // success line starts with the name and a full-width colon, and a failure line with the
        // name followed by 失败.
        val result = { KeyboardHarness.labels(root()).firstOrNull { it.startsWith("$name：") || it.startsWith("${name}失败：") } }
        // A missing line gives null, which is not false, so the wait goes on until a line exists
        // and no longer ends with the pending text.
        await { result()?.endsWith("请求中...") == false }
        return result()!!
    }

    private fun login(code: String? = null) {
        field("后端地址").setText(backend.url)
        field("手机号").setText("13800000000")
        tap("获取验证码")
        shown("获取验证码")
        // With no code given, the code the backend issued for this number is used, so login
        // succeeds.
        field("验证码").setText(code ?: backend.smsCode("13800000000"))
        tap("登录")
        shown("登录")
    }

    private fun status() = FennerixApi(backend.url, "").aiStatus()

    /**
     * Reply lines look like "1. text", and drop(3) removes the digit, dot and space.
     */
    private fun aiReplies(keyboard: KeyboardHarness) = KeyboardHarness.labels(keyboard.view).filter { Regex("^\\d\\. ").containsMatchIn(it) }.map { it.drop(3) }

    @Test
    fun loginStoresATokenAndAWrongCodeDoesNot() {
        login(code = "000000")
        assertTrue(shown("登录"), shown("登录").startsWith("登录失败：") && shown("登录").contains("验证码错误"))
        assertEquals("", settings.accessToken)
        login()
        assertTrue(settings.accessToken.isNotBlank())
        assertTrue(KeyboardHarness.labels(root()).contains("已登录，AI 回复可用"))
    }

    @Test
    fun aiRepliesComeFromTheStandInAndRegenerateAvoidsTheShownOnes() {
        login()
        val keyboard = KeyboardHarness(InputType.TYPE_CLASS_TEXT)
        keyboard.clipboard("今天好累啊")
        keyboard.tap("AI")
        await { keyboard.status().startsWith("stand-in") }
        val first = aiReplies(keyboard)
        assertEquals(3, first.size)
        assertTrue(first.toString(), first.any { it.contains("今天好累啊") })
        keyboard.tap("换一批")
        await { aiReplies(keyboard).none { it in first } }
        assertEquals(3, aiReplies(keyboard).size)
        // Two reply calls reached the backend: the first AI tap and the regenerate.
        assertEquals(2L, status().optLong("replies"))
    }

    @Test
    fun feedbackIsSentAndAnEventOnlyWhenAnalyticsIsOn() {
        login()
        val keyboard = KeyboardHarness(InputType.TYPE_CLASS_TEXT)
        keyboard.clipboard("周末有空吗")
        keyboard.tap("AI")
        await { keyboard.status().startsWith("stand-in") }
        keyboard.tap("好")
        await { keyboard.status() == "反馈已保存" }
        assertEquals(1L, status().optLong("feedback"))
        keyboard.tap("插首条")
        // An event that never arrives cannot be awaited, so the test sleeps briefly before
        // checking that the counter stayed at zero.
        Thread.sleep(300)
        assertEquals(0L, status().optLong("events"))

        // single fails unless the screen holds exactly one Switch.
        allViews(root()).filterIsInstance<Switch>().single().performClick()
        assertTrue(settings.usageAnalyticsEnabled)
        keyboard.tap("AI")
        keyboard.tap("插首条")
        await { status().optLong("events") == 1L }
    }

    @Test
    fun remoteConfigIsAppliedAndFailsOverToAFallback() {
        // Nothing listens on port 1, so the refresh has to fail over to the fallback and then
        // store it as the base URL.
        field("后端地址").setText("http://127.0.0.1:1")
        settings.fallbackApiBaseUrls = backend.url
        tap("刷新远程配置")
        assertTrue(shown("远程配置"), shown("远程配置").contains("v3 已应用"))
        assertEquals(backend.url, settings.apiBaseUrl)
        assertEquals(3L, settings.remoteConfigVersion)
        assertEquals("远程配置来自本机后端替身", settings.remoteConfigMessage)
        assertEquals("comfort", settings.aiDefaultGoal)
        assertFalse(settings.aiAutoGenerateOnOpen)
        assertTrue(settings.aiShowManualGenerate)
        // The keyboard built next reads the new behavior: a manual generate key.
        val keyboard = KeyboardHarness(InputType.TYPE_CLASS_TEXT)
        keyboard.tap("AI")
        assertTrue(KeyboardHarness.labels(keyboard.view).toString(), keyboard.has("生成"))
    }

    @Test
    fun updateCheckAndAiStatusShowTheBackendAnswers() {
        field("后端地址").setText(backend.url)
        tap("检查更新")
        assertTrue(shown("检查更新"), shown("检查更新").contains("最新 1.1.0-beta（2），当前 1.0.0（1）：有新版本"))
        tap("AI 状态")
        assertTrue(shown("AI 状态").contains("stand-in"))
        assertTrue(settings.lastAiBackendStatus, settings.lastAiBackendStatus.contains("ok=true"))
        tap("AI 质量自检")
        assertTrue(shown("AI 质量自检").contains("\"ok\": true"))
    }

    @Test
    fun assetSyncWritesTheFilesAndTheVersion() {
        field("后端地址").setText(backend.url)
        tap("同步资源")
        assertTrue(shown("同步资源").contains("synced, files=1"))
        val synced = File(activity.filesDir, "remote-assets/rime/default.custom.yaml")
        // The synced copy must equal the file the backend serves from the stubs directory, which
        // is resolved against the working directory.
        assertEquals(File("stubs/backend/assets/rime/default.custom.yaml").readText(), synced.readText())
        assertTrue(settings.assetManifestVersion > 0)
        tap("同步资源")
        assertTrue(shown("同步资源").contains("already current"))
    }

    @Test
    fun loggedOutOrBackendDownGivesLocalReplies() {
        val keyboard = KeyboardHarness(InputType.TYPE_CLASS_TEXT)
        keyboard.clipboard("今天好累啊")
        keyboard.tap("AI")
        assertTrue(keyboard.status(), keyboard.status().startsWith("未登录，已显示本地回复候选"))
        assertTrue(aiReplies(keyboard).isNotEmpty())
        // While logged out, replies are built locally and none reach the backend.
        assertEquals(0L, status().optLong("replies"))

        login()
        // The harness built before login reads this unreachable URL when regenerating. It must
        // still show local replies and record the degraded flag in the diagnostic snapshot.
        settings.apiBaseUrl = "http://127.0.0.1:1"
        keyboard.tap("换一批")
        await { keyboard.status().startsWith("AI 远程不可用") }
        assertTrue(aiReplies(keyboard).isNotEmpty())
        assertTrue(settings.lastImeDiagnosticSnapshot.contains("lastAiDegraded=true"))
    }
}
