package com.fennerix.keyboard.ime

import android.Manifest
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.SystemClock
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.text.InputType
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.fennerix.keyboard.KeyboardHarness
import com.fennerix.keyboard.data.AppSettings
import com.fennerix.keyboard.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
// Cursor keys move by the text layout, which needs real text measurement.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KeyboardJobsTest {
    private val text = InputType.TYPE_CLASS_TEXT

    @Test
    fun nineKeyDigitsGiveCandidatesPagesAndCommit() {
        val keyboard = KeyboardHarness(text)
        keyboard.tap("9")
        keyboard.tap("1")
        assertEquals("1", keyboard.text())
        keyboard.tap("9 WXYZ"); keyboard.tap("6 MNO")
        val first = keyboard.candidates()
        assertEquals("我", first.first())
        keyboard.tap("›")
        assertTrue(keyboard.candidates().none { it in first })
        keyboard.tap("‹")
        assertEquals(first, keyboard.candidates())
        keyboard.tap("我")
        assertEquals("1我", keyboard.text())
        assertTrue(keyboard.candidates().isEmpty())
    }

    @Test
    fun latinModeTypesRawLettersAndShiftTypesUpperCase() {
        val keyboard = KeyboardHarness(text)
        keyboard.tap("中")
        assertTrue(keyboard.has("EN"))
        keyboard.tap("h")
        keyboard.tap("⇧")
        keyboard.tap("I")
        keyboard.tap("⇧*")
        assertEquals("hI", keyboard.text())
        assertTrue(keyboard.candidates().isEmpty())
        keyboard.tap("EN", last = true)
        keyboard.type("ni")
        assertEquals("hI", keyboard.text())
        assertEquals("你", keyboard.candidates().first())
    }

    @Test
    fun symbolPagesCycleAndTheEmojiPageOpens() {
        val keyboard = KeyboardHarness(text)
        keyboard.tap("符")
        assertTrue(keyboard.has("&"))
        keyboard.tap("#+=")
        assertTrue(keyboard.has("～"))
        keyboard.tap("#+=")
        assertTrue(keyboard.has("€"))
        keyboard.tap("€")
        keyboard.tap("😊")
        assertTrue(keyboard.has("🥰"))
        keyboard.tap("🥰")
        keyboard.tap("ABC", last = true)
        assertTrue(keyboard.has("q"))
        assertEquals("€🥰", keyboard.text())
    }

    @Test
    fun eachFieldProfileGetsItsKeyboardAndEnterLabel() {
        val keyboard = KeyboardHarness(text)
        keyboard.tap("9")
        assertTrue(keyboard.has("2 ABC"))
        data class Field(val inputType: Int, val hint: String, val action: Int, val key: String, val enter: String)
        listOf(
            Field(InputType.TYPE_CLASS_PHONE, "", EditorInfo.IME_ACTION_NONE, "+", "完成"),
            Field(text, "验证码", EditorInfo.IME_ACTION_DONE, "粘贴", "完成"),
            Field(InputType.TYPE_CLASS_NUMBER, "", EditorInfo.IME_ACTION_NEXT, ".", "下一项"),
            Field(InputType.TYPE_CLASS_DATETIME, "", EditorInfo.IME_ACTION_NONE, ":", "完成"),
            Field(text or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "", EditorInfo.IME_ACTION_NONE, ".com", "完成"),
            Field(text or InputType.TYPE_TEXT_VARIATION_URI, "", EditorInfo.IME_ACTION_SEARCH, "://", "搜索"),
            Field(text, "身份证号", EditorInfo.IME_ACTION_NONE, "X", "完成"),
            Field(text, "用户名", EditorInfo.IME_ACTION_GO, "@", "前往"),
            Field(text or InputType.TYPE_TEXT_VARIATION_PASSWORD, "", EditorInfo.IME_ACTION_DONE, "!", "完成"),
        ).forEach { field ->
            keyboard.field.inputType = field.inputType
            keyboard.field.hint = field.hint
            keyboard.field.imeOptions = field.action
            keyboard.startInput()
            assertTrue("${field.hint}/${field.inputType} shows ${field.key}", keyboard.has(field.key))
            assertTrue("${field.hint}/${field.inputType} enter ${field.enter}", keyboard.has(field.enter))
            assertFalse(keyboard.has("2 ABC"))
        }
        keyboard.tap("!")
        keyboard.tap("a")
        assertEquals("!a", keyboard.text())
    }

    @Test
    fun pasteKeysInsertTheValueExtractedForTheField() {
        val keyboard = KeyboardHarness(text)
        listOf(
            Triple(text to "验证码", "心弦验证码：123456，5 分钟内有效", "123456"),
            Triple(InputType.TYPE_CLASS_PHONE to "", "联系方式：+86 138-0000-0000", "+8613800000000"),
            Triple((InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL) to "", "金额：￥1,234.56", "1234.56"),
            Triple(InputType.TYPE_CLASS_DATETIME to "", "时间：2026年06月14日 18：30", "2026-06-14 18:30"),
            Triple((text or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) to "", "账号：name+test@example.com", "name+test@example.com"),
            Triple((text or InputType.TYPE_TEXT_VARIATION_URI) to "", "链接：https：／／example.com/path?q=1＆from=fennerix", "https://example.com/path?q=1&from=fennerix"),
            Triple((text or InputType.TYPE_TEXT_VARIATION_URI) to "", "打开 example.cn/a。", "example.cn/a"),
            Triple(text to "身份证号", "身份证号：11010519491231002X，请核对", "11010519491231002X"),
        ).forEach { (field, clip, expected) ->
            keyboard.field.setText("")
            keyboard.field.inputType = field.first
            keyboard.field.hint = field.second
            keyboard.startInput()
            keyboard.clipboard(clip)
            keyboard.tap(if (keyboard.has("粘贴")) "粘贴" else "粘")
            assertEquals(clip, expected, keyboard.text())
        }
        assertTrue(keyboard.view.clipboardExtractionCoverageReport(), keyboard.view.clipboardExtractionCoverageReport().startsWith("Clipboard extraction: 7/7 PASS"))
    }

    @Test
    fun enterRunsTheEditorActionThenFallbacksThenNewline() {
        val keyboard = KeyboardHarness(text, EditorInfo.IME_ACTION_SEND)
        var sentAction = -1
        keyboard.field.setOnEditorActionListener { _, action, _ -> sentAction = action; true }
        keyboard.type("nihao")
        keyboard.tap("发送")
        // The first enter only resolves the composing text.
        assertEquals("你好", keyboard.text())
        assertEquals(-1, sentAction)
        keyboard.tap("发送")
        assertEquals(EditorInfo.IME_ACTION_SEND, sentAction)
        assertEquals("已执行输入框动作", keyboard.status())

        // A field with no action: a single-line one gets the enter key, a multiline one a newline.
        keyboard.field.imeOptions = EditorInfo.IME_ACTION_NONE
        keyboard.startInput()
        var enterKeys = 0
        keyboard.field.setOnKeyListener { _, code, event -> if (code == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) enterKeys++; false }
        keyboard.tap("换行")
        assertEquals("已执行备用输入动作", keyboard.status())
        assertEquals(1, enterKeys)
        assertEquals("你好", keyboard.text())

        keyboard.field.inputType = text or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        keyboard.field.setSelection(2)
        keyboard.startInput()
        keyboard.tap("换行")
        assertEquals("你好\n", keyboard.text())
    }

    @Test
    fun backspaceDeletesSelectionComposingAndOneVisibleUnit() {
        val keyboard = KeyboardHarness(text)
        keyboard.field.setText("ab👍🏻")
        keyboard.field.setSelection(keyboard.field.text.length)
        keyboard.type("ni")
        keyboard.tap("⌫")
        assertEquals("ab👍🏻", keyboard.text())
        assertEquals("n", keyboard.candidates().last())
        keyboard.tap("⌫")
        assertTrue(keyboard.candidates().isEmpty())
        keyboard.tap("⌫")
        assertEquals("ab", keyboard.text())
        keyboard.field.setSelection(0, 1)
        keyboard.tap("⌫")
        assertEquals("b", keyboard.text())
    }

    @Test
    fun holdingBackspaceRepeatsUntilReleased() {
        val keyboard = KeyboardHarness(text)
        keyboard.field.setText("abcdefghijklmnopqrstuvwxyz")
        keyboard.field.setSelection(26)
        val key = KeyboardHarness.find(keyboard.view, "⌫")!!
        key.performLongClick()
        ShadowLooper.idleMainLooper(170, java.util.concurrent.TimeUnit.MILLISECONDS)
        val held = keyboard.text().length
        assertTrue("$held", held in 20..25)
        val now = SystemClock.uptimeMillis()
        key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0f, 0f, 0))
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(held, keyboard.text().length)
    }

    @Test
    fun editPanelMovesSelectsCopiesCutsPastesAndClears() {
        val keyboard = KeyboardHarness(text)
        keyboard.field.setText("hello world")
        keyboard.field.setSelection(11)
        keyboard.tap("编辑")
        keyboard.tap("←")
        assertEquals(10, keyboard.field.selectionStart)
        keyboard.tap("行首")
        assertEquals(0, keyboard.field.selectionStart)
        keyboard.tap("行尾")
        assertEquals(11, keyboard.field.selectionStart)
        keyboard.tap("词←")
        assertEquals(6, keyboard.field.selectionStart)
        keyboard.tap("→")
        assertEquals(7, keyboard.field.selectionStart)
        keyboard.tap("选前")
        // The selecting word move reaches the word start; a shift meta flag alone selects nothing.
        assertEquals(6, keyboard.field.selectionStart)
        keyboard.tap("行尾")
        keyboard.tap("删词")
        assertEquals("hello ", keyboard.text())
        keyboard.tap("删词")
        assertEquals("hello", keyboard.text())
        keyboard.tap("全选")
        keyboard.tap("复制")
        val clipboard = keyboard.activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals("hello", clipboard.primaryClip!!.getItemAt(0).text.toString())
        keyboard.tap("剪切")
        assertEquals("", keyboard.text())
        keyboard.tap("粘贴")
        keyboard.tap("粘贴")
        assertEquals("hellohello", keyboard.text())
        keyboard.tap("清空")
        assertEquals("", keyboard.text())
    }

    @Test
    fun phrasesAndCommentShortcutsInsertAndClose() {
        val keyboard = KeyboardHarness(text)
        keyboard.tap("短语")
        keyboard.tap("好的，没问题。")
        assertFalse(keyboard.has("#话题#"))
        keyboard.tap("短语")
        keyboard.tap("#话题#")
        assertEquals("好的，没问题。#话题#", keyboard.text())
    }

    @Test
    fun clipboardPanelInsertsAndStartsAnAiReply() {
        val keyboard = KeyboardHarness(text)
        keyboard.clipboard("明天几点见面？")
        keyboard.tap("剪贴")
        keyboard.tap("插入")
        assertEquals("明天几点见面？", keyboard.text())
        keyboard.tap("剪贴")
        keyboard.tap("AI 回复")
        assertTrue(keyboard.has("换一批"))
        val reply = KeyboardHarness.labels(keyboard.view).first { it.startsWith("1. ") }.removePrefix("1. ")
        keyboard.tap("插首条")
        assertEquals("明天几点见面？$reply", keyboard.text())
    }

    @Test
    fun fuzzyAndSimplifiedKeysSaveTheSettingAndChangeTheEngine() {
        val keyboard = KeyboardHarness(text)
        keyboard.type("senme")
        assertFalse(keyboard.candidates().contains("什么"))
        keyboard.tap("⌫"); keyboard.tap("⌫"); keyboard.tap("⌫"); keyboard.tap("⌫"); keyboard.tap("⌫")
        keyboard.tap("模糊")
        assertTrue(AppSettings(keyboard.service).imeFuzzyPinyin)
        keyboard.type("senme")
        assertTrue(keyboard.candidates().contains("什么"))
        keyboard.tap("简")
        assertFalse(AppSettings(keyboard.service).imeSimplifiedChinese)
        assertTrue(keyboard.has("繁"))
        assertEquals("输出繁体中文", keyboard.status())
    }

    @Test
    fun voiceCommitsTheRecognizedTextAndOffersRetryOnErrors() {
        val keyboard = KeyboardHarness(text)
        shadowOf(keyboard.service.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        keyboard.tap("语音")
        assertTrue(keyboard.status().contains("语音识别不可用"))

        shadowOf(keyboard.service.packageManager).addResolveInfoForIntent(
            Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "host.speech"; name = "host.speech.Recognizer" } },
        )
        shadowOf(keyboard.service.packageManager).addServiceIfNotPresent(ComponentName("host.speech", "host.speech.Recognizer"))
        keyboard.tap("语音")
        ShadowSpeechRecognizer.getLatestSpeechRecognizer().let { shadowOf(it) }.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        keyboard.idle()
        assertTrue(keyboard.status(), keyboard.status().startsWith("没有识别到语音，点语音可重试"))
        keyboard.tap("语音")
        assertEquals("正在重试语音输入，请开始说话", keyboard.status())
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("我到楼下了"))
        })
        keyboard.idle()
        assertEquals("我到楼下了", keyboard.text())
        keyboard.tap("语音")
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle())
        keyboard.idle()
        assertTrue(keyboard.status().startsWith("没有识别到语音文字"))
        assertEquals(null, shadowOf(keyboard.service.application).nextStartedActivity?.takeIf { it.action == MainActivity.ACTION_REQUEST_VOICE_PERMISSION })
    }

    @Test
    fun diagnosticSnapshotHoldsCountsButNoTypedText() {
        val keyboard = KeyboardHarness(text)
        keyboard.type("nihao")
        keyboard.tap("空格")
        keyboard.tap("中")
        keyboard.type("secret")
        keyboard.tap("空格")
        val snapshot = AppSettings(keyboard.service).lastImeDiagnosticSnapshot
        assertTrue(snapshot, snapshot.contains("localInputCommitCount=8"))
        assertTrue(snapshot.contains("chineseMode=false"))
        listOf("nihao", "你好", "secret", "你好secret").forEach { assertFalse(it, snapshot.contains(it)) }
    }

    @Test
    fun userLexiconRanksTheChosenCandidateFirstNextTime() {
        val keyboard = KeyboardHarness(text)
        keyboard.type("wo")
        val chosen = keyboard.candidates()[2]
        keyboard.tap(chosen)
        keyboard.type("wo")
        assertEquals(chosen, keyboard.candidates().first())
    }
}
