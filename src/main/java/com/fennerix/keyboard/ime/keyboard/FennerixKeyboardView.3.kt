package com.fennerix.keyboard.ime.keyboard

import android.content.Context
import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import com.fennerix.keyboard.ime.InputProfile
import com.fennerix.keyboard.ime.engine.InputState

class FennerixKeyboardView(
    context: Context
) : LinearLayout(context) {
    private enum class Panel { NONE, AI, CLIPBOARD, PHRASES, EDIT }

    private var listener: Listener? = null

    private val toolbarRow = LinearLayout(context)
    private val panelHost = LinearLayout(context)
    private val aiPanel = LinearLayout(context)
    private val clipboardPanel = LinearLayout(context)
    private val phrasesPanel = LinearLayout(context)
    private val editPanel = LinearLayout(context)

    private var nineKeyMode = false
    private var shiftOn = false
    private var symbolsOpen = false
    private var symbolPage = 0
    private var state = InputState("", emptyList(), true, "LocalPinyin")
    private var activePanel = Panel.NONE
    private var inputProfile = InputProfile.TEXT
    private var enterLabel = "换行"
    private val passwordDirectSymbols = listOf("@", "#", "$", "*", "!", "_", "-", ".")

    fun dailySymbolWorkflowCoverageReport(): String {
        val symbols = symbolPages.flatten().flatten().toSet()
        val longPress = longPressSymbols.values.toSet()
        val chatSymbols = symbols + longPress + chineseChatLongPressSymbols()
        val commentRequired = listOf(
            "@",
            "#",
            "#话题#",
            "\uD83D\uDC4D",
            "\u2764\uFE0F",
            "\uD83D\uDE02",
            "蹲一个",
            "求链接"
        )
        val passwordRequired = listOf("@", "#", "$", "*", "!", "_", "-", ".", "~", "+", "/", "?")
        val checks = listOf(
            "chat punctuation can finish a natural Chinese message" to
                missingFrom(chatSymbols, listOf("，", "。", "？", "！", "；", "@", "#")),
            "comment shortcuts cover social replies and topic tags" to
                missingFrom(commentShortcuts.toSet() + symbols, commentRequired),
            "password field covers common strong-password symbols" to
                missingFrom(passwordDirectSymbols.toSet() + setOf("&", "~", "?", "+", "/"), passwordRequired),
            "email field covers real address patterns" to
                missingFrom(directEmailKeys(), listOf("@", ".", "_", "-", "+", ".com", ".cn", "paste", "backspace", "enter")),
            "URL field covers protocol, path, query, and domain suffix" to
                missingFrom(
                    directUrlKeys(),
                    listOf(
                        "https://",
                        "://",
                        "/",
                        ":",
                        ".",
                        "-",
                        "?",
                        "#",
                        "&",
                        "%",
                        "=",
                        "_",
                        ".com",
                        ".cn",
                        "space",
                        "paste",
                        "backspace",
                        "enter"
                    )
                ),
            "account field covers username and social account symbols" to
                missingFrom(directAccountKeys(), listOf("@", "$", ".", "/", "_", "~", "-", "+", "#", ".com", ".cn", "paste", "backspace", "enter")),
            "ID field covers certificate suffix and separators" to
                missingFrom(directIdKeys(), listOf("X", "x", "-", "_", "/", ".", "paste", "backspace", "enter")),
            "number/date fields cover amounts, negatives, decimals, and time" to
                missingFrom(directNumberKeys() + directDateTimeKeys(), listOf(".", "0", "-", ",", "/", ":", " ", "paste", "backspace", "enter")),
            "symbol page covers ASCII forms without switching IME" to
                missingFrom(
                    symbols,
                    listOf(",", ".", "?", "!", ":", ";", "@", "#", "%", "&", "+", "-", "=", "/", "\\", "(", ")", "\"", "'", "￥", "[", "]", "{", "}", "<", ">", "|", "_", "*", "$")
                ),
            "long press keeps frequent symbols one gesture away" to
                missingFrom(
                    longPress,
                    listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "@", "#", "$", "%", "&", "*", "-", "+", "=", "?", ".", ",", "!", "￥", "'", "\"")
                )
        )
        // A check passes only when its list of missing items is empty.
        val passed = checks.count { (_, missing) -> missing.isEmpty() }
        return buildString {
            appendLine("Symbol input workflows: $passed/${checks.size} PASS")
            checks.forEach { (name, missing) ->
                appendLine(coverageLine(name, missing))
            }
            // This is append, not appendLine, so the report ends without a trailing newline. This
            // matches the trimEnd in clipboardExtractionCoverageReport.
            append("contracts=chat/comment/password/email/url/account/id/number/date/symbol-page/long-press")
        }
    }

    fun clipboardExtractionCoverageReport(): String {
        // Each sample pins the expected normalisation: separators dropped from phone and amount,
        // full-width colon, slash and ampersand converted to ASCII, and the ID's trailing X kept.
        val checks = listOf(
            "verification code" to (extractVerificationCodeOrText("心弦验证码：123456，5 分钟内有效") == "123456"),
            "phone number" to (extractPhoneOrText("联系方式：+86 138-0000-0000") == "+8613800000000"),
            "amount number" to (extractNumberOrText("金额：￥1,234.56") == "1234.56"),
            "date time" to (extractDateTimeOrText("时间：2026年06月14日 18：30") == "2026-06-14 18:30"),
            "email" to (extractEmailOrText("账号：name+test@example.com") == "name+test@example.com"),
            "full-width URL" to (extractUrlOrText("链接：https：／／example.com/path?q=1＆from=fennerix") == "https://example.com/path?q=1&from=fennerix"),
            "ID card" to (extractIdOrText("身份证号：11010519491231002X，请核对") == "11010519491231002X")
        )
        val passed = checks.count { (_, ok) -> ok }
        return buildString {
            appendLine("Clipboard extraction: $passed/${checks.size} PASS")
            checks.forEach { (name, ok) ->
                appendLine("${if (ok) "PASS" else "FAIL"} $name")
            }
        }.trimEnd()
    }

    fun toggleAi(selectedContext: String = ""): Boolean {
        // Returns the panel's new open state so the caller can react to it.
        val next = activePanel != Panel.AI
        setAiOpen(next, selectedContext)
        return next
    }

    fun toggleSymbols() {
        // Symbols and panels are mutually exclusive, so any open panel is closed before the symbol
        // page is shown.
        setPanel(Panel.NONE)
        if (symbolsOpen) {
            // Pressing the symbol key while symbols are open cycles pages and wraps around. With 3
            // pages the order is 0, 1, 2, 0. The last page is the one openEmojiPage jumps to.
            symbolPage = (symbolPage + 1) % symbolPages.size
        } else {
            symbolsOpen = true
            symbolPage = 0
        }
        renderToolbar()
        renderKeyboard()
    }

    fun setSymbolsOpen(open: Boolean) {
        symbolsOpen = open
        if (!open) symbolPage = 0
        renderToolbar()
        renderKeyboard()
    }

    fun openEmojiPage() {
        setPanel(Panel.NONE)
        symbolsOpen = true
        symbolPage = symbolPages.lastIndex
        renderToolbar()
        renderKeyboard()
    }

    fun setInputProfile(profile: InputProfile) {
        inputProfile = profile
        // Non-text profiles always use the full keyboard with no panel open. Nine-key mode and the
        // panel are forced off before rendering.
        if (inputProfile != InputProfile.TEXT) {
            nineKeyMode = false
            activePanel = Panel.NONE
        }
        renderToolbar()
        renderPanel()
        renderKeyboard()
    }

    fun setEnterLabel(label: String) {
        // A blank label from the editor falls back to the default newline label, so the enter key
        // never renders empty.
        enterLabel = label.ifBlank { "换行" }
        renderKeyboard()
    }

    fun toggleShift(): Boolean {
        shiftOn = !shiftOn
        renderToolbar()
        renderKeyboard()
        return shiftOn
    }

    fun toggleNineKey(): Boolean {
        nineKeyMode = !nineKeyMode
        symbolsOpen = false
        symbolPage = 0
        setPanel(Panel.NONE)
        renderToolbar()
        renderKeyboard()
        return nineKeyMode
    }

    fun setNineKeyMode(enabled: Boolean) {
        // Leave the view untouched when the mode is unchanged, so an open symbol page is not reset
        // by a redundant call.
        if (nineKeyMode == enabled) return
        nineKeyMode = enabled
        symbolsOpen = false
        symbolPage = 0
        // Only turning nine-key off closes the active panel. Turning it on keeps whatever panel is
        // open.
        if (!enabled) activePanel = Panel.NONE
        renderToolbar()
        renderPanel()
        renderKeyboard()
    }

    private fun setPanel(panel: Panel) {
        activePanel = panel
        // Opening any real panel closes the symbol keyboard and resets it to page 0. Closing
        // panels (NONE) leaves symbol state as it is.
        if (panel != Panel.NONE) {
            symbolsOpen = false
            symbolPage = 0
        }
        renderToolbar()
        renderPanel()
        renderKeyboard()
    }

    private fun renderToolbar() {
        toolbarRow.removeAllViews()
        if (inputProfile != InputProfile.TEXT) {
            // This render step also changes state: outside the text profile only the edit panel
            // may stay open, so AI, clipboard and phrases panels are closed here. setPanel and
            // setInputProfile call renderToolbar before renderPanel, so the panel render sees the
            // reset value.
            if (activePanel != Panel.EDIT) activePanel = Panel.NONE
            toolbarRow.addView(
                label(profileLabel(), 13f).apply {
                    typeface = Typeface.DEFAULT_BOLD
                    setPadding(dp(8), 0, dp(8), 0)
                },
                LayoutParams(0, dp(36), 1f)
            )
            toolbarRow.addView(toolKey("编辑", activePanel == Panel.EDIT) { setPanel(if (activePanel == Panel.EDIT) Panel.NONE else Panel.EDIT) })
            // Only email, URL and password profiles get a symbol toggle; other restricted profiles
            // show just the label and the edit key.
            if (inputProfile == InputProfile.EMAIL || inputProfile == InputProfile.URL || inputProfile == InputProfile.PASSWORD) {
                toolbarRow.addView(toolKey(if (symbolsOpen) "ABC" else "123", symbolsOpen) { listener?.onToggleSymbols() })
            }
            return
        }
        toolbarRow.addView(toolKey("AI", activePanel == Panel.AI) { listener?.onToggleAi() })
        toolbarRow.addView(toolKey("语音", false) { listener?.onVoice() })
        toolbarRow.addView(toolKey("剪贴", activePanel == Panel.CLIPBOARD) { setPanel(if (activePanel == Panel.CLIPBOARD) Panel.NONE else Panel.CLIPBOARD) })
        toolbarRow.addView(toolKey("短语", activePanel == Panel.PHRASES) { setPanel(if (activePanel == Panel.PHRASES) Panel.NONE else Panel.PHRASES) })
        toolbarRow.addView(toolKey("编辑", activePanel == Panel.EDIT) { setPanel(if (activePanel == Panel.EDIT) Panel.NONE else Panel.EDIT) })
        // The emoji key is highlighted only while the last symbol page, the emoji page, is
        // showing.
        toolbarRow.addView(toolKey("😊", symbolsOpen && symbolPage == symbolPages.lastIndex) { openEmojiPage() })
        toolbarRow.addView(toolKey(if (state.isChineseMode()) "中" else "EN", false) { listener?.onToggleChinese() })
        toolbarRow.addView(toolKey(if (nineKeyMode) "9*" else "9", false) { listener?.onToggleNineKey() })
        toolbarRow.addView(toolKey(if (symbolsOpen) "ABC" else "123", symbolsOpen) { listener?.onToggleSymbols() })
    }

    private fun renderPanel() {
        panelHost.removeAllViews()
        val panel = when (activePanel) {
            Panel.AI -> aiPanel
            // The clipboard panel is rebuilt each time it is shown, so its content reflects the
            // clipboard at opening time. The other panels are reattached as they are.
            Panel.CLIPBOARD -> clipboardPanel.also { renderClipboardPanel() }
            Panel.PHRASES -> phrasesPanel
            Panel.EDIT -> editPanel
            Panel.NONE -> null
        }
        panelHost.visibility = if (panel == null) GONE else VISIBLE
        if (panel != null) {
            (panel.parent as? ViewGroup)?.removeView(panel)
            if (panelUsesHeightCap(activePanel)) {
                panelHost.addView(
                    ScrollView(context).apply {
                        isVerticalScrollBarEnabled = false
                        addView(panel)
                    },
                    LayoutParams(LayoutParams.MATCH_PARENT, dp(panelMaxHeight()))
                )
            } else {
                panelHost.addView(panel)
            }
        }
    }

}
