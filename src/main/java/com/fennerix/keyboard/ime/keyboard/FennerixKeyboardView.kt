/*
 * Draws an input-method keyboard as one vertical layout: a status line, a candidate strip, a
 * scrolling toolbar, a host for at most one side panel (AI replies, clipboard, quick phrases or
 * cursor editing) and the key rows. Mode fields such as the input profile, symbol page, nine-key
 * mode, shift and the active panel are changed only through setters, and each setter rebuilds the
 * affected rows from scratch. Keys never edit text themselves; every tap, long press and panel
 * action is passed to the Listener, and the owner pushes results back through setInputState,
 * setReplies and setStatus. The AI panel takes context from selected text or the clipboard, asks
 * the listener to generate replies, and falls back to canned local replies when there is no
 * context. Clipboard helpers pull a code, phone number, amount, date, email, URL or ID out of
 * copied text for each profile's paste key, and several report and check functions compare the key
 * tables against required symbol lists.
 */
package com.fennerix.keyboard.ime.keyboard

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.fennerix.keyboard.data.AppSettings
import com.fennerix.keyboard.ime.DeletionBehaviorPolicy
import com.fennerix.keyboard.ime.InputProfile
import com.fennerix.keyboard.ime.KeyboardStatusFeedbackPolicy
import com.fennerix.keyboard.ime.engine.InputState

/**
 * Touch listeners below return false, so the normal click and long-click handling still runs after
 * them.
 */
@SuppressLint("ClickableViewAccessibility")
class FennerixKeyboardView(context: Context) : LinearLayout(context) {

    /**
     * Only one panel can be open at a time; NONE hides panelHost entirely.
     */
    private enum class Panel { NONE, AI, CLIPBOARD, PHRASES, EDIT }

    /**
     * Starting state before setInputState is called: empty composing text and no candidates, so
     * the first refreshCandidates draws only the mode label and the two paging keys.
     */
    private var state: InputState = InputState("", emptyList(), true, "LocalPinyin")
    private var nineKeyMode = false
    private var shiftOn = false
    private var symbolsOpen = false
    /**
     * Index into symbolPages; toggleSymbols keeps it in range by wrapping, and renderKeyboard
     * clamps it again before use.
     */
    private var symbolPage = 0
    /**
     * Read by the repeat runnable on every run; clearing it makes an already queued run return
     * without deleting.
     */
    private var backspaceRepeating = false
    /**
     * Read by the toolbar and panel renderers; renderToolbar and setInputProfile may force it back
     * to NONE for non-text profiles.
     */
    private var activePanel = Panel.NONE
    /**
     * Chooses both the toolbar layout and the key layout; anything other than TEXT gets a
     * direct-entry keyboard.
     */
    private var inputProfile = InputProfile.TEXT
    /**
     * The direct keyboards compare against this exact default literal to decide whether to show
     * their own enter label instead.
     */
    private var enterLabel = "换行"
    /**
     * Every key and panel action goes through this; while it is null, taps only give haptic
     * feedback.
     */
    var listener: Listener? = null

    /**
     * Each phrase becomes one full-width row in the phrases panel; tapping it sends the phrase
     * through onText and closes the panel.
     */
    private val visibleQuickPhrases = listOf(
        "收到，我看一下。",
        "好的，没问题。",
        "我现在不方便，稍后回复你。",
        "麻烦你把地址发我。",
        "麻烦你把链接发我。",
        "验证码收不到，可以重新发送吗？",
        "这个链接打不开。",
        "多少钱？有优惠吗？",
        "什么时候发货？",
        "什么时候到？",
        "我再确认一下。",
        "我试试看。",
        "谢谢，辛苦啦。",
        "已收到，谢谢。",
        "可以，发给我吧。",
        "评论区蹲一个。",
        "求推荐，谢谢。",
        "我也想知道。",
        "先收藏了，晚点看。",
        "这个很有用。",
        "我在，你慢慢说。",
        "别急，我先听你讲完。",
        "今天辛苦了，要不要先休息一下？",
        "我想你了。",
        "好的，那我等你。",
        "我不是想和你吵，是想好好说清楚。",
        "要不我们晚点见面聊？",
        "抱抱，你不用一个人扛着。",
        "我刚刚在忙，现在回来了。",
        "我没有不理你，只是想认真回你。",
        "你说的我记住了。",
        "这件事我确实没做好，对不起。",
        "我想和你站在一起，不是和你对着来。",
        "你先忙，晚点我们再聊。",
        "到家记得跟我说一声。",
        "今天有没有好好吃饭？",
        "想见你，不是随口说说。",
        "我会改，你也给我一点时间。",
        "我不想让你带着委屈睡觉。",
        "晚安，明天也要好好的。"
    )
    /**
     * Laid out three per row by wrapShortcutRows and also checked by the comment-shortcut line of
     * the coverage report.
     */
    private val commentShortcuts = listOf(
        "@", "#", "#话题#", "\ud83d\udc4d", "\u2764\ufe0f", "\ud83d\ude02",
        "蹲一个", "求链接", "太有用了", "收藏了", "说得很对", "我也想知道"
    )
    /**
     * Keyed by the lowercase letter, so the lookup still works when shift shows uppercase labels;
     * a long press sends the mapped value instead of the letter.
     */
    private val longPressSymbols = mapOf(
        "q" to "1", "w" to "2", "e" to "3", "r" to "4", "t" to "5",
        "y" to "6", "u" to "7", "i" to "8", "o" to "9", "p" to "0",
        "a" to "@", "s" to "#", "d" to "\$", "f" to "%", "g" to "&",
        "h" to "*", "j" to "-", "k" to "+", "l" to "=",
        "z" to "?", "x" to ".", "c" to ",", "v" to "!", "b" to "￥",
        "n" to "'", "m" to "\""
    )
    /**
     * Drawn in this order in the password bottom row; five of them get a long-press alternate
     * there, which the coverage report counts separately.
     */
    private val passwordDirectSymbols = listOf("@", "#", "\$", "*", "!", "_", "-", ".")
    /**
     * Indexed as page, row, key. toggleSymbols cycles through the pages, while openEmojiPage and
     * the toolbar's emoji highlight both use lastIndex, so the emoji page has to remain last.
     */
    private val symbolPages: List<List<List<String>>> = listOf(
        listOf(
            listOf(",", ".", "?", "!", ":", ";", "@", "#", "%", "&"),
            listOf("+", "-", "=", "/", "\\", "(", ")", "\"", "'", "￥"),
            listOf("，", "。", "？", "！", "：", "；", "（", "）")
        ),
        listOf(
            listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0"),
            listOf("，", "。", "？", "！", "～", "@", "#", "&", "%"),
            listOf("：", "；", "（", "）", "“", "”", "、", "…")
        ),
        listOf(
            listOf("[", "]", "{", "}", "<", ">", "/", "\\", "|", "_"),
            listOf("+", "-", "*", "=", "^", "\$", "￥", "€", "£"),
            listOf(".", ",", "?", "!", "'", "\"", "`", "·")
        ),
        listOf(
            listOf("\ud83d\ude0a", "\ud83d\ude02", "\ud83e\udd70", "\ud83d\ude18", "\ud83d\ude2d", "\ud83d\ude21"),
            listOf("\u2764\ufe0f", "\ud83d\udc95", "\ud83d\udc4d", "\ud83d\ude4f", "\ud83c\udf39", "\u2728"),
            listOf("\ud83d\ude0c", "\ud83d\ude09", "\ud83d\ude0e", "\ud83e\udd14", "\ud83d\ude05", "\ud83d\ude02"),
            listOf("@", "#", "#话题#", "蹲一个", "求链接", "520")
        )
    )
    /**
     * Bound to the main looper, so the repeat runnable runs on the same thread as the touch
     * callbacks that start and stop it, and the plain Boolean flag is enough.
     */
    private val repeatHandler = Handler(Looper.getMainLooper())

    // Sends a backspace every 55 ms for as long as the key is held.
    private val backspaceRepeat = object : Runnable {
        // Each run sends one backspace and schedules the next run, until stopBackspaceRepeat
        // clears the flag and removes the pending callback.
        override fun run() {
            if (!backspaceRepeating) return
            listener?.onBackspace()
            repeatHandler.postDelayed(this, DeletionBehaviorPolicy.BACKSPACE_REPEAT_DELAY_MS)
        }
    }

    /**
     * Its text is replaced by setStatus; AI actions and clipboard reads report their outcome here.
     */
    private val status = label("心弦键盘：普通打字不上传", 12f)
    /**
     * Rebuilt in full by refreshCandidates whenever the input state changes.
     */
    private val candidateRow = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }
    private val toolbarRow = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }
    /**
     * The text-mode toolbar has eleven keys of fixed minimum width, so it scrolls sideways instead
     * of squeezing them.
     */
    private val toolbarScroller = HorizontalScrollView(context).apply {
        isHorizontalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        addView(toolbarRow)
    }
    /**
     * Stays GONE until renderPanel puts a panel into it.
     */
    private val panelHost = LinearLayout(context).apply {
        orientation = VERTICAL
        visibility = GONE
    }
    private val keyboardRows = LinearLayout(context).apply {
        orientation = VERTICAL
    }
    /**
     * The AI, phrases and edit panels are filled once in init; renderPanel only moves them in and
     * out of panelHost.
     */
    private val aiPanel = LinearLayout(context).apply {
        orientation = VERTICAL
    }
    /**
     * Filled by buildClipboardPanel at construction and refilled by renderClipboardPanel each time
     * the clipboard panel is shown.
     */
    private val clipboardPanel = LinearLayout(context).apply {
        orientation = VERTICAL
    }
    private val phrasesPanel = LinearLayout(context).apply {
        orientation = VERTICAL
    }
    private val editPanel = LinearLayout(context).apply {
        orientation = VERTICAL
    }
    /**
     * Holds the context text sent to onGenerate and onRegenerate; setIncomingContext writes a
     * trimmed form of at most 220 characters, and the user can also edit it directly.
     */
    private val incoming = EditText(context).apply {
        hint = "粘贴 TA 的消息"
        minLines = 2
        maxLines = 4
        textSize = 14f
        setSingleLine(false)
        setPadding(dp(10), dp(6), dp(10), dp(6))
    }
    /**
     * Optional hint passed along with every generate request; when it is non-blank,
     * localAiStarters builds its replies from it instead of from goal.
     */
    private val draft = EditText(context).apply {
        hint = "你想表达，可选"
        textSize = 14f
        setPadding(dp(10), dp(4), dp(10), dp(4))
    }
    /**
     * Rewritten by setReplies and showAiThinking; setIncomingContext checks its child count to
     * decide whether canned replies are needed.
     */
    private val replies = LinearLayout(context).apply {
        orientation = VERTICAL
    }
    /**
     * Goal and tone are string keys sent to the listener; applyBehaviorConfig resets both to the
     * configured defaults.
     */
    private var goal = "continue"
    private var tone = "balanced"
    private var aiAutoReadClipboard = true
    private var aiAutoGenerateOnOpen = true
    private var aiShowManualGenerate = false
    private var aiGenerateOnOptionTap = true
    /**
     * Remembers the last context that auto-generation ran on, so re-reading the same text does not
     * send another request.
     */
    private var lastAutoGeneratedContextText = ""

    /**
     * applyBehaviorConfig runs before buildAiPanel because the AI panel reads aiShowManualGenerate
     * only while it is built. Children are added in display order, and the panels are filled
     * before panelHost is attached and the first render runs.
     */
    init {
        orientation = VERTICAL
        setPadding(dp(8), dp(6), dp(8), dp(8))
        setBackgroundColor(Color.rgb(246, 247, 250))
        applyBehaviorConfig()

        addView(status)
        addView(candidateRow)
        addView(toolbarScroller, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        buildAiPanel()
        buildClipboardPanel()
        buildPhrasesPanel()
        buildEditPanel()
        addView(panelHost)
        addView(keyboardRows)
        // The toolbar renders before the panel because renderToolbar can reset activePanel, and
        // renderPanel must see that result.
        renderToolbar()
        renderPanel()
        renderKeyboard()
        refreshCandidates()
    }

    /**
     * Added to the chat symbol set in the coverage report.
     */
    private fun chineseChatLongPressSymbols(): List<String> = listOf("；", "？", "！")

    /**
     * enterKey gives a newline long press only for profiles in this list, and only when the caller
     * allows it.
     */
    private fun enterLongPressNewlineProfiles(): List<InputProfile> = listOf(InputProfile.TEXT)

    private fun nineKeyDirectDigits(): List<String> = listOf("0")

    private fun urlChineseSearchNineKeyEnabled(): Boolean = true

    private fun directPhoneKeys(): Set<String> =
        setOf("+", "0", "-", "paste", "backspace", "enter")

    private fun directCodeKeys(): Set<String> =
        setOf("paste", "0", "backspace", "enter")

    /**
     * This and the date-time, email, URL, account and ID sets below are read only by
     * dailySymbolWorkflowCoverageReport. The bottom rows are built separately, so a key added to
     * or removed from a keyboard must be changed here too for the report to stay accurate.
     */
    private fun directNumberKeys(): Set<String> =
        setOf(".", "0", "-", ",", "paste", "backspace", "enter")

    private fun directDateTimeKeys(): Set<String> =
        setOf("/", "0", ":", "-", ".", " ", "paste", "backspace", "enter")

    private fun directEmailKeys(): Set<String> =
        setOf(
            "123", "paste", "@", ".", "_", "-", "+", "\$", "#", "~", ".com", ".cn",
            "backspace", "enter"
        )

    private fun directUrlKeys(): Set<String> =
        setOf(
            "123", "CN/EN", "9KEY", "paste", "/", ":", ".", "-", "://", "https://", "?",
            "#", "&", "%", "=", "_", ".com", ".cn", "space", "backspace", "enter"
        )

    private fun directAccountKeys(): Set<String> =
        setOf(
            "123", "paste", "@", "\$", ".", "/", "_", "~", "-", "+", "#", ".com", ".cn",
            "backspace", "enter"
        )

    private fun directIdKeys(): Set<String> =
        setOf("123", "paste", "X", "x", "-", "_", "/", ".", "backspace", "enter")

    /**
     * Redraws the candidates, the toolbar (language, fuzzy and simplified keys read state) and the
     * keyboard (punctuation and the URL row depend on Chinese mode); the open panel is left as it
     * is.
     */
    fun setInputState(next: InputState) {
        state = next
        refreshCandidates()
        renderToolbar()
        renderKeyboard()
    }

    fun setStatus(text: String) {
        status.text = text
    }

    /**
     * An empty list shows a notice and leaves typing untouched. Otherwise at most four replies are
     * shown: a header, a row of actions that act on the first reply, then one card per reply.
     * Example: six items give the count 4 in both texts and four cards.
     */
    fun setReplies(items: List<String>) {
        replies.removeAllViews()
        if (items.isEmpty()) {
            replies.addView(
                label("暂无可用回复，点换一批重试；普通打字仍可继续", 12f).apply {
                    setPadding(dp(8), dp(6), dp(8), dp(6))
                }
            )
            setStatus("暂无 AI 回复，普通打字不受影响。")
            return
        }

        val visibleItems = items.take(4)
        setStatus("AI 已生成 ${visibleItems.size} 条：点卡片插入，或点发送直接发出。")
        replies.addView(
            label("为你准备了 ${visibleItems.size} 条，点卡片直接插入", 12f).apply {
                setPadding(dp(6), dp(4), dp(6), dp(2))
            }
        )

        val actionRow = LinearLayout(context).apply {
            orientation = HORIZONTAL
        }
        // Safe because the empty case returned above.
        val first = visibleItems.first()
        actionRow.addView(actionKey("插首条", minHeight = panelButtonHeight()) {
            insertReply(first, false)
        })
        actionRow.addView(actionKey("插入发送", minHeight = panelButtonHeight()) {
            insertReply(first, true)
        })
        actionRow.addView(actionKey("复制首条", minHeight = panelButtonHeight()) {
            copyReply(first)
        })
        // Sends what incoming and draft hold now, so manual edits are used, and it does not go
        // through the unchanged-context check in setIncomingContext.
        actionRow.addView(actionKey("换一批", minHeight = panelButtonHeight()) {
            listener?.onRegenerate(incoming.text.toString(), draft.text.toString(), goal, tone)
        })
        replies.addView(actionRow)

        visibleItems.forEachIndexed { i, text ->
            replies.addView(replyCandidateRow(i, text))
        }
    }

    /**
     * setPanel runs first so the panel is visible before any request starts. A non-blank selection
     * wins over the clipboard; the clipboard is read only when aiAutoReadClipboard is on; whether
     * generation starts follows aiAutoGenerateOnOpen in both cases.
     */
    fun setAiOpen(open: Boolean, selectedContext: String = "") {
        setPanel(if (open) Panel.AI else Panel.NONE)
        if (!open) {
            return
        }
        val selected = selectedContext.trim()
        when {
            selected.isNotBlank() -> setIncomingContext(selected, "已读取选中文本", aiAutoGenerateOnOpen)
            aiAutoReadClipboard -> pasteClipboardToIncoming(aiAutoGenerateOnOpen)
        }
    }

    /**
     * Reads a fresh AppSettings each call and resets goal and tone to the configured defaults,
     * discarding a choice made in the panel. aiShowManualGenerate only affects the AI panel when
     * it is built in init.
     */
    fun applyBehaviorConfig() {
        val settings = AppSettings(context)
        aiAutoReadClipboard = settings.aiAutoReadClipboard
        aiAutoGenerateOnOpen = settings.aiAutoGenerateOnOpen
        aiGenerateOnOptionTap = settings.aiGenerateOnOptionTap
        aiShowManualGenerate = settings.aiShowManualGenerate
        goal = settings.aiDefaultGoal
        tone = settings.aiDefaultTone
    }

    /**
     * Collects every key on the symbol pages and every long-press value, then pairs each workflow
     * name with the required tokens missing from what that workflow offers. There are ten checks;
     * if "_" were dropped from directIdKeys, the ID line would read FAIL with missing=_ and the
     * header would read 9/10 PASS.
     */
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
        // The check below adds the five long-press alternates of the password row to the direct
        // symbols, because the row offers them one long press away.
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
        // A check passes only when nothing is missing from it.
        val passed = checks.count { (_, missing) -> missing.isEmpty() }
        return buildString {
            appendLine("Symbol input workflows: $passed/${checks.size} PASS")
            checks.forEach { (name, missing) ->
                appendLine(coverageLine(name, missing))
            }
            // Appended without a trailing newline so the report ends on this line.
            append("contracts=chat/comment/password/email/url/account/id/number/date/symbol-page/long-press")
        }
    }

    /**
     * Runs each extractor on a fixed sample string and compares the output with the expected exact
     * value; one PASS or FAIL line per extractor, with the trailing newline trimmed.
     */
    fun clipboardExtractionCoverageReport(): String {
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

    /**
     * Returns the new open state so the caller can mirror it.
     */
    fun toggleAi(selectedContext: String = ""): Boolean {
        val next = activePanel != Panel.AI
        setAiOpen(next, selectedContext)
        return next
    }

    /**
     * Closes any panel first. If symbols are already open, it moves to the next page and wraps:
     * with four pages, page 3 becomes (3 + 1) % 4 = 0. Otherwise it opens on page 0.
     */
    fun toggleSymbols() {
        setPanel(Panel.NONE)
        if (symbolsOpen) {
            symbolPage = (symbolPage + 1) % symbolPages.size
        } else {
            symbolsOpen = true
            symbolPage = 0
        }
        renderToolbar()
        renderKeyboard()
    }

    /**
     * Leaves the panel as it is; closing resets the page so the next open starts on the first
     * page, while opening keeps the current page.
     */
    fun setSymbolsOpen(open: Boolean) {
        symbolsOpen = open
        if (!open) symbolPage = 0
        renderToolbar()
        renderKeyboard()
    }

    /**
     * Jumps straight to the last symbol page, where the emoji keys are.
     */
    fun openEmojiPage() {
        setPanel(Panel.NONE)
        symbolsOpen = true
        symbolPage = symbolPages.lastIndex
        renderToolbar()
        renderKeyboard()
    }

    /**
     * Any profile except TEXT drops nine-key mode and closes the panel directly, without going
     * through setPanel; all three areas are then redrawn.
     */
    fun setInputProfile(profile: InputProfile) {
        inputProfile = profile
        if (inputProfile != InputProfile.TEXT) {
            nineKeyMode = false
            activePanel = Panel.NONE
        }
        renderToolbar()
        renderPanel()
        renderKeyboard()
    }

    /**
     * A blank label falls back to the default literal, which the direct keyboards then replace
     * with their own text.
     */
    fun setEnterLabel(label: String) {
        enterLabel = label.ifBlank { "换行" }
        renderKeyboard()
    }

    /**
     * Shift changes both the label and the letter that letterRow sends.
     */
    fun toggleShift(): Boolean {
        shiftOn = !shiftOn
        renderToolbar()
        renderKeyboard()
        return shiftOn
    }

    /**
     * Leaves the symbol pages and closes any panel; setPanel already redraws, and the toolbar and
     * keys are drawn again with the new mode.
     */
    fun toggleNineKey(): Boolean {
        nineKeyMode = !nineKeyMode
        symbolsOpen = false
        symbolPage = 0
        setPanel(Panel.NONE)
        renderToolbar()
        renderKeyboard()
        return nineKeyMode
    }

    /**
     * Returns early when nothing changes. Turning the mode off also clears the panel field
     * directly; turning it on keeps the current panel.
     */
    fun setNineKeyMode(enabled: Boolean) {
        if (nineKeyMode == enabled) return
        nineKeyMode = enabled
        symbolsOpen = false
        symbolPage = 0
        if (!enabled) activePanel = Panel.NONE
        renderToolbar()
        renderPanel()
        renderKeyboard()
    }

    /**
     * Opening any panel closes the symbol pages and resets them to page 0; choosing NONE leaves
     * the symbol state as it is.
     */
    private fun setPanel(panel: Panel) {
        activePanel = panel
        if (panel != Panel.NONE) {
            symbolsOpen = false
            symbolPage = 0
        }
        renderToolbar()
        renderPanel()
        renderKeyboard()
    }

    /**
     * For direct profiles the toolbar holds only the profile name, the edit toggle and, for email,
     * URL and password, a symbol toggle; any panel other than EDIT is forced closed here as a side
     * effect. In text mode, clipboard, phrases, edit and emoji toggle locally, while AI, voice,
     * language, nine-key, fuzzy, script and symbols are passed to the listener.
     */
    private fun renderToolbar() {
        toolbarRow.removeAllViews()
        if (inputProfile != InputProfile.TEXT) {
            if (activePanel != Panel.EDIT) activePanel = Panel.NONE
            toolbarRow.addView(
                label(profileLabel(), 13f).apply {
                    typeface = Typeface.DEFAULT_BOLD
                    setPadding(dp(8), 0, dp(8), 0)
                },
                LayoutParams(0, dp(36), 1f)
            )
            toolbarRow.addView(toolKey("编辑", activePanel == Panel.EDIT) { setPanel(if (activePanel == Panel.EDIT) Panel.NONE else Panel.EDIT) })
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
        // Highlighted only while the last symbol page is showing.
        toolbarRow.addView(toolKey("😊", symbolsOpen && symbolPage == symbolPages.lastIndex) { openEmojiPage() })
        toolbarRow.addView(toolKey(if (state.isChineseMode) "中" else "EN", false) { listener?.onToggleChinese() })
        toolbarRow.addView(toolKey(if (nineKeyMode) "9*" else "9", false) { listener?.onToggleNineKey() })
        toolbarRow.addView(toolKey("模糊", state.fuzzyPinyinEnabled) { listener?.onToggleFuzzyPinyin() })
        toolbarRow.addView(toolKey(if (state.simplifiedChineseEnabled) "简" else "繁", state.simplifiedChineseEnabled) { listener?.onToggleSimplifiedChinese() })
        toolbarRow.addView(toolKey(if (symbolsOpen) "ABC" else "123", symbolsOpen) { listener?.onToggleSymbols() })
    }

    /**
     * The clipboard panel is refilled on every render, so it always shows the current clipboard.
     * The chosen panel is first detached from its previous parent, because a View can have only
     * one parent and adding it again would throw. Height-capped panels go inside a fresh
     * ScrollView of panelMaxHeight dp.
     */
    private fun renderPanel() {
        panelHost.removeAllViews()
        val panel = when (activePanel) {
            Panel.AI -> aiPanel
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

    /**
     * Order from top: title, quick goal and tone row, replies, action rail, incoming context,
     * draft, two goal rows, two tone rows, feedback. The optional manual generate key is added
     * only if aiShowManualGenerate was set when this ran.
     */
    private fun buildAiPanel() {
        aiPanel.addView(label("\u5e2e\u6211\u56de\u590d \u00b7 \u9009\u6a21\u5f0f\u5c31\u751f\u6210", 12f).apply { typeface = Typeface.DEFAULT_BOLD; setPadding(dp(6), dp(2), dp(6), dp(2)) })
        // Quick row: one tap picks a goal or tone
        aiPanel.addView(LinearLayout(context).apply {
            orientation = HORIZONTAL
            addView(actionKey("\u5e2e\u4f60\u56de", minHeight = panelButtonHeight()) { chooseGoal("continue") })
            addView(actionKey("\u9ad8\u60c5\u5546", minHeight = panelButtonHeight()) { chooseTone("smart") })
            addView(actionKey("\u6492\u5a07", minHeight = panelButtonHeight()) { chooseTone("sweet") })
            addView(actionKey("\u62d2\u7edd", minHeight = panelButtonHeight()) { chooseGoal("refuse") })
        })
        aiPanel.addView(replies)
        aiPanel.addView(LinearLayout(context).apply {
            orientation = HORIZONTAL
            if (aiShowManualGenerate) {
                addView(actionKey("\u751f\u6210", minHeight = panelButtonHeight()) { generateWithCurrentContext() })
            }
            addView(actionKey("\u6362\u4e00\u6279", minHeight = panelButtonHeight()) { listener?.onRegenerate(incoming.text.toString(), draft.text.toString(), goal, tone) })
            addView(actionKey("\u8bfb\u526a\u8d34", minHeight = panelButtonHeight()) { pasteClipboardToIncoming(autoGenerate = true) })
            // lastAutoGeneratedContextText is not cleared, so reading the same clipboard again
            // takes the unchanged-context path, which fills canned replies because replies is now
            // empty.
            addView(actionKey("\u6e05\u7a7a", minHeight = panelButtonHeight()) { incoming.setText(""); draft.setText(""); replies.removeAllViews(); setStatus("AI \u4e0a\u4e0b\u6587\u5df2\u6e05\u7a7a") })
        })
        aiPanel.addView(incoming)
        aiPanel.addView(draft)
        // Each pair is a visible label and the key value stored into goal or tone.
        aiPanel.addView(choiceRow(arrayOf("\u63a5\u7740\u804a" to "continue", "\u5347\u6e29" to "flirt", "\u9080\u7ea6" to "meet", "\u5b89\u629a" to "comfort")) { chooseGoal(it) })
        aiPanel.addView(choiceRow(arrayOf("\u9053\u6b49" to "apologize", "\u62d2\u7edd" to "refuse", "\u5938\u4eba" to "praise", "\u50ac\u4fc3" to "urge")) { chooseGoal(it) })
        aiPanel.addView(choiceRow(arrayOf("\u5fc3\u5f26" to "balanced", "\u9ad8\u60c5\u5546" to "smart", "\u5e7d\u9ed8" to "playful", "\u771f\u8bda" to "sincere")) { chooseTone(it) })
        aiPanel.addView(choiceRow(arrayOf("\u9ad8\u51b7" to "cool", "\u6492\u5a07" to "sweet", "\u575a\u5b9a" to "firm", "\u514b\u5236" to "restrained")) { chooseTone(it) })
        aiPanel.addView(LinearLayout(context).apply {
            orientation = HORIZONTAL
            addView(actionKey("\u597d", minHeight = panelButtonHeight()) { listener?.onFeedback("good", "good") })
            addView(actionKey("\u602a", minHeight = panelButtonHeight()) { listener?.onFeedback("bad", "unnatural") })
        })
    }

    /**
     * The status set here is replaced by generateWithCurrentContext when generation on option tap
     * is enabled.
     */
    private fun chooseGoal(value: String) {
        goal = value
        setStatus("${goalDisplayName(value)} \u00b7 AI \u751f\u6210\u4e2d")
        if (aiGenerateOnOptionTap) generateWithCurrentContext()
    }

    private fun chooseTone(value: String) {
        tone = value
        setStatus("${toneDisplayName(value)} \u00b7 AI \u751f\u6210\u4e2d")
        if (aiGenerateOnOptionTap) generateWithCurrentContext()
    }

    /**
     * Clears old replies so a stale list is not tapped while a request is pending.
     */
    private fun showAiThinking() {
        replies.removeAllViews()
        replies.addView(label("\u6b63\u5728\u5206\u6790\u4e0a\u4e0b\u6587...", 12f).apply { setPadding(dp(8), dp(6), dp(8), dp(2)) })
        replies.addView(label("\u4f60\u53ef\u4ee5\u7ee7\u7eed\u6253\u5b57\uff0cAI \u4e0d\u4f1a\u963b\u585e\u952e\u76d8", 12f).apply { setPadding(dp(8), dp(2), dp(8), dp(6)) })
    }

    /**
     * With autoSend, only a true result from onSendReply counts as sent, so a null listener reads
     * as not sent; without it the text goes through onText. The panel closes in all cases.
     */
    private fun insertReply(text: String, autoSend: Boolean) {
        val sent = if (autoSend) listener?.onSendReply(text) == true else { listener?.onText(text); false }
        setStatus(
            when {
                autoSend && sent -> "\u5df2\u63d2\u5165\u5e76\u89e6\u53d1\u53d1\u9001"
                autoSend -> "\u5df2\u63d2\u5165\uff0c\u8bf7\u624b\u52a8\u53d1\u9001"
                else -> "\u5df2\u63d2\u5165\u5019\u9009"
            }
        )
        setPanel(Panel.NONE)
    }

    /**
     * If the clipboard service cannot be obtained, the copy silently does nothing but the status
     * still changes.
     */
    private fun copyReply(text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        clipboard?.setPrimaryClip(ClipData.newPlainText("fennerix_reply", text))
        setStatus("\u5df2\u590d\u5236\u5019\u9009\u56de\u590d")
    }

    /**
     * Tapping anywhere on the card inserts without sending; the card's own buttons insert, send or
     * copy the same text.
     */
    private fun replyCandidateRow(index: Int, text: String): LinearLayout {
        return LinearLayout(context).apply {
            orientation = VERTICAL
            isClickable = true
            background = replyBackground()
            setPadding(dp(8), dp(6), dp(8), dp(6))
            setOnClickListener {
                performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                insertReply(text, autoSend = false)
            }
            addView(TextView(context).apply {
                // Numbered from 1 for display; the index is not used anywhere else.
                this.text = "${index + 1}. $text"
                textSize = if (isCompactLayout()) 14f else 15f
                setTextColor(Color.rgb(22, 35, 28))
                gravity = Gravity.CENTER_VERTICAL
                maxLines = 3
                minHeight = dp(if (isCompactLayout()) 34 else 40)
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(LinearLayout(context).apply {
                orientation = HORIZONTAL
                addView(actionKey("\u63d2\u5165", minHeight = replyCardActionHeight()) { insertReply(text, autoSend = false) })
                addView(actionKey("\u53d1\u9001", minHeight = replyCardActionHeight()) { insertReply(text, autoSend = true) }.apply {
                    typeface = Typeface.DEFAULT_BOLD
                    background = keyBackground(selected = true)
                })
                addView(actionKey("\u590d\u5236", minHeight = replyCardActionHeight()) { copyReply(text) })
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                setMargins(dp(2), dp(3), dp(2), dp(3))
            }
        }
    }

    /**
     * Shows only a header and a notice, without reading the clipboard; renderClipboardPanel
     * replaces these views when the panel opens.
     */
    private fun buildClipboardPanel() {
        clipboardPanel.removeAllViews()
        clipboardPanel.addView(label("\u526a\u8d34\u677f", 13f).apply { typeface = Typeface.DEFAULT_BOLD; setPadding(dp(6), dp(4), dp(6), dp(2)) })
        clipboardPanel.addView(label("\u6253\u5f00\u526a\u8d34\u677f\u9762\u677f\u65f6\u624d\u8bfb\u53d6\u5185\u5bb9", 13f).apply { setPadding(dp(6), dp(4), dp(6), dp(6)) })
    }

    /**
     * Empty or whitespace-only clipboard text gets a short notice and no actions. The preview
     * shows the first 120 characters, but the insert action sends the whole text.
     */
    private fun renderClipboardPanel() {
        clipboardPanel.removeAllViews()
        val text = clipboardText()
        clipboardPanel.addView(label("\u526a\u8d34\u677f", 13f).apply { typeface = Typeface.DEFAULT_BOLD; setPadding(dp(6), dp(4), dp(6), dp(2)) })
        if (text.isBlank()) {
            clipboardPanel.addView(label("\u6682\u65e0\u53ef\u7528\u6587\u672c", 13f).apply { setPadding(dp(6), dp(4), dp(6), dp(6)) })
            return
        }
        clipboardPanel.addView(label(text.take(120), 13f).apply {
            setPadding(dp(8), dp(4), dp(8), dp(6))
            setBackgroundColor(Color.WHITE)
        })
        clipboardPanel.addView(LinearLayout(context).apply {
            orientation = HORIZONTAL
            addView(actionKey("\u63d2\u5165") { listener?.onText(text); setPanel(Panel.NONE) })
            // incoming first gets the full text; with auto-read on, setAiOpen reads the clipboard
            // again and replaces it with the trimmed, 220-character form, and
            // generateWithCurrentContext then sends whatever incoming holds.
            addView(actionKey("AI \u56de\u590d") {
                incoming.setText(text)
                incoming.setSelection(incoming.text.length)
                setAiOpen(true)
                generateWithCurrentContext()
            })
            addView(actionKey("\u5237\u65b0") { renderClipboardPanel() })
        })
    }

    /**
     * Builds the comment shortcut grid, then a fixed-height scrolling list of the quick phrases;
     * the height comes from panelListHeight and the minHeight of 40 is turned into dp by
     * actionKey.
     */
    private fun buildPhrasesPanel() {
        phrasesPanel.removeAllViews()
        phrasesPanel.addView(
            label("常用语", 13f).apply {
                setTypeface(Typeface.DEFAULT_BOLD)
                setPadding(dp(6), dp(4), dp(6), dp(2))
            }
        )
        phrasesPanel.addView(
            label("评论快捷", 12f).apply {
                setPadding(dp(6), dp(2), dp(6), dp(2))
            }
        )
        phrasesPanel.addView(wrapShortcutRows(commentShortcuts))

        val scroll = ScrollView(context).apply {
            isVerticalScrollBarEnabled = false
        }
        val list = LinearLayout(context).apply {
            orientation = VERTICAL
        }
        visibleQuickPhrases.forEach { phrase ->
            list.addView(
                actionKey(phrase, minHeight = 40) {
                    listener?.onText(phrase)
                    setPanel(Panel.NONE)
                }.apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(12), 0, dp(12), 0)
                }
            )
        }
        scroll.addView(list)
        phrasesPanel.addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, dp(panelListHeight())))
    }

    /**
     * Splits items into rows of three; twelve shortcuts give four full rows, and a shorter last
     * row spreads its keys wider because each key has weight 1.
     */
    private fun wrapShortcutRows(items: List<String>): LinearLayout {
        val wrapper = LinearLayout(context).apply {
            orientation = VERTICAL
        }
        items.chunked(3).forEach { rowItems ->
            wrapper.addView(
                LinearLayout(wrapper.context).apply {
                    orientation = HORIZONTAL
                    rowItems.forEach { text ->
                        addView(
                            actionKey(text, minHeight = if (isCompactLayout()) 34 else 38) {
                                listener?.onText(text)
                                setPanel(Panel.NONE)
                            }
                        )
                    }
                }
            )
        }
        return wrapper
    }

    /**
     * Every button only calls the listener, and none of them closes the panel, so several cursor
     * moves can be made in a row.
     */
    private fun buildEditPanel() {
        editPanel.removeAllViews()
        editPanel.addView(
            label("编辑", 13f).apply {
                setTypeface(Typeface.DEFAULT_BOLD)
                setPadding(dp(6), dp(4), dp(6), dp(2))
            }
        )
        editPanel.addView(
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                addView(actionKey("←") { listener?.onMoveCursorLeft() })
                addView(actionKey("→") { listener?.onMoveCursorRight() })
                addView(actionKey("行首") { listener?.onMoveLineStart() })
                addView(actionKey("行尾") { listener?.onMoveLineEnd() })
            }
        )
        editPanel.addView(
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                addView(actionKey("词←") { listener?.onMoveWordLeft() })
                addView(actionKey("词→") { listener?.onMoveWordRight() })
                addView(actionKey("选前") { listener?.onSelectWordLeft() })
                addView(actionKey("选后") { listener?.onSelectWordRight() })
            }
        )
        editPanel.addView(
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                addView(actionKey("删词") { listener?.onDeletePreviousChunk() })
                addView(actionKey("清空") { listener?.onClearAllText() })
                addView(actionKey("全选") { listener?.onSelectAll() })
            }
        )
        editPanel.addView(
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                addView(actionKey("复制") { listener?.onCopy() })
                addView(actionKey("剪切") { listener?.onCut() })
                addView(actionKey("粘贴") { listener?.onPaste() })
            }
        )
    }

    /**
     * An empty context box is first filled from the clipboard without starting another generation.
     * If it is still blank, canned replies are shown. This path does not update
     * lastAutoGeneratedContextText, so it always sends onGenerate, even for unchanged text.
     */
    private fun generateWithCurrentContext() {
        if (incoming.text.toString().isBlank()) {
            pasteClipboardToIncoming(autoGenerate = false)
        }
        // Re-read after the paste, because the clipboard may have filled the box.
        val incomingText = incoming.text.toString()
        if (incomingText.isBlank()) {
            setStatus("没有剪贴内容，已给你本地回复")
            setReplies(localAiStarters())
            return
        }

        setStatus(KeyboardStatusFeedbackPolicy.AI_GENERATING)
        showAiThinking()
        listener?.onGenerate(incomingText, draft.text.toString(), goal, tone)
    }

    /**
     * A non-blank draft wins: each reply embeds the trimmed draft. Otherwise the goal picks a set;
     * "continue" and any unknown goal fall through to the tone-based set.
     */
    private fun localAiStarters(): List<String> {
        val hint = draft.text.toString().trim()
        if (hint.isNotBlank()) {
            return listOf(
                "我想说的是，$hint",
                "我先把话说清楚：$hint",
                "这件事我想认真回你：$hint"
            )
        }
        return when (goal) {
            "praise" -> listOf(
                "你这样真的很难得，我很喜欢你这份认真。",
                "说真的，你刚才那下还挺打动我的。",
                "你比自己想的更好，我有看到。"
            )
            "comfort" -> listOf(
                "别急，我在听你说。",
                "辛苦你了，我们慢慢来。",
                "我会陪着你，不用一个人扛着。"
            )
            "apologize" -> listOf(
                "这件事我确实没处理好，对不起。",
                "我不想用借口敷衍你，我会认真改。",
                "对不起，让你难受了，我想好好弥补。"
            )
            "meet" -> listOf(
                "我也想见你，我们找个合适的时间吧。",
                "这周你哪天方便？",
                "要不找个舒服的地方坐一坐？"
            )
            "refuse" -> listOf(
                "谢谢你想到我，但这次我可能不太方便。",
                "我想先说清楚，这件事我暂时不能答应。",
                "我不想勉强答应后又做不到，这次先不行。"
            )
            "urge" -> listOf(
                "我想确认一下，这件事今天能有个结果吗？",
                "不好意思再催一下，我这边需要尽快确定。",
                "方便的话麻烦你回我一下，我好安排后面的事。"
            )
            "flirt" -> listOf(
                "你这么说，我会有点心动。",
                "那我先认真想你一下。",
                "想和你多聊一会儿，可以吗？"
            )
            else -> toneFallbackReplies()
        }
    }

    /**
     * Keys match tone values; any tone not listed, including the default "balanced", gets the last
     * generic set.
     */
    private fun toneFallbackReplies(): List<String> {
        return when (tone) {
            "restrained" -> listOf("我先不把话说满，但我愿意认真聊。", "我不想情绪化地回你，先把事情说清楚。", "我听到了，给我一点时间好好回应。")
            "honest" -> listOf("我说真的，这件事我有点在意。", "我不想装没事，想和你坦诚说一下。", "我的真实想法是，我想把这件事说明白。")
            "playful" -> listOf("好，这个问题我要认真但不严肃地回一下。", "我承认，你这句话确实把我问住了。", "行，那我先站在你这边三秒钟。")
            "cool" -> listOf("我知道了，但我想再想清楚一点。", "嗯，我看到了，稍后认真回你。", "先不急着下结论，我想听你说完。")
            "firm" -> listOf("这件事我想说清楚，我不想再含糊了。", "我尊重你的想法，但我也需要表达我的边界。", "我愿意好好聊，但不想再用猜的方式相处。")
            "smart" -> listOf("我懂你的意思，我会好好回应这件事。", "你这样说我收到了，我不想敷衍你。", "我先认真听你说完，再和你一起想怎么办。")
            "sweet" -> listOf("好呀，那我就认真陪你聊一会儿。", "你这样说，我心里有点软了。", "我在呢，你慢慢说，我好好听。")
            else -> listOf("我懂你的意思，我们慢慢聊。", "我想先听听你怎么想。", "谢谢你告诉我，我会认真回应。")
        }
    }

    /**
     * An empty clipboard leaves incoming unchanged; with autoGenerate it shows canned replies,
     * otherwise it only reports on the status line.
     */
    private fun pasteClipboardToIncoming(autoGenerate: Boolean = true) {
        val text = clipboardText()
        if (text.isBlank()) {
            if (autoGenerate) {
                setStatus("没有剪贴内容，已给你本地候选")
                setReplies(localAiStarters())
            } else {
                setStatus("剪贴板没有文本")
            }
            return
        }
        setIncomingContext(text, "已读取剪贴板", autoGenerate)
    }

    /**
     * Text that is blank after trimming returns with no change and no status. The cursor goes to
     * the end of the new text. When auto-generating, the same context as last time keeps the
     * current replies, adding canned ones only if none are shown; new context is recorded before
     * the request is sent.
     */
    private fun setIncomingContext(text: String, statusText: String, autoGenerate: Boolean) {
        val cleaned = normalizeAiContextForPanel(text)
        if (cleaned.isBlank()) return
        incoming.setText(cleaned)
        incoming.setSelection(incoming.text.length)
        if (!autoGenerate) {
            setStatus(statusText)
            return
        }
        if (cleaned == lastAutoGeneratedContextText) {
            if (replies.childCount == 0) setReplies(localAiStarters())
            setStatus("上下文未变，已保留候选；点换一批可重写")
            return
        }
        lastAutoGeneratedContextText = cleaned
        setStatus(statusText + "")
        showAiThinking()
        listener?.onGenerate(cleaned, draft.text.toString(), goal, tone)
    }

    /**
     * Trims first, then keeps at most 220 characters; a 300-character run of x becomes 220
     * characters.
     */
    private fun normalizeAiContextForPanel(text: String): String {
        return text.trim().take(220)
    }

    /**
     * Returns an empty string when there is no clipboard service, no primary clip or a clip with
     * zero items; otherwise the first item coerced to text.
     */
    private fun clipboardText(): String {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        val clip = clipboard?.primaryClip?.takeIf { clipData ->
            clipData.itemCount > 0
        }
        return clip?.getItemAt(0)?.coerceToText(context)?.toString().orEmpty()
    }

    /**
     * These wrappers give each profile's paste key its extractor; each one returns the whole
     * clipboard text when nothing matches.
     */
    private fun clipboardVerificationCodeOrText(): String {
        return extractVerificationCodeOrText(clipboardText())
    }

    private fun clipboardPhoneOrText(): String {
        return extractPhoneOrText(clipboardText())
    }

    private fun clipboardNumberOrText(): String {
        return extractNumberOrText(clipboardText())
    }

    private fun clipboardDateTimeOrText(): String {
        return extractDateTimeOrText(clipboardText())
    }

    private fun clipboardEmailOrText(): String {
        return extractEmailOrText(clipboardText())
    }

    private fun clipboardUrlOrText(): String {
        return extractUrlOrText(clipboardText())
    }

    private fun clipboardIdOrText(): String {
        return extractIdOrText(clipboardText())
    }

    /**
     * Takes the first run of 4 to 8 digits with no digit on either side. In "code 12345, valid 5
     * min" it returns 12345; the lone 5 is too short, and a 10-digit run has no match at all, so
     * the full text comes back.
     */
    private fun extractVerificationCodeOrText(text: String): String {
        if (text.isBlank()) return ""
        val pattern = Regex("(?<!\\d)\\d{4,8}(?!\\d)")
        return pattern.find(text)?.value ?: text
    }

    /**
     * Keeps every digit plus only the first '+', wherever it appears; "tel +1 (23) 4-5" becomes
     * +12345. Text with neither gives a blank result, so the original text is returned.
     */
    private fun extractPhoneOrText(text: String): String {
        if (text.isBlank()) return ""
        val firstPlus = text.indexOf('+')
        val result = buildString {
            text.forEachIndexed { index, char ->
                if (char.isDigit() || (char == '+' && index == firstPlus)) append(char)
            }
        }
        return result.ifBlank { text }
    }

    /**
     * Removes ASCII commas so thousands separators don't split the number, then takes the first
     * optionally signed decimal; "total ￥1,234.56" gives 1234.56. Full-width commas are not
     * removed.
     */
    private fun extractNumberOrText(text: String): String {
        if (text.isBlank()) return ""
        val normalized = text.replace(",", "")
        val pattern = Regex("-?\\d+(?:\\.\\d+)?")
        return pattern.find(normalized)?.value ?: text
    }

    /**
     * The year and month characters become '-', the day character becomes a space and a full-width
     * colon becomes ':'. Whitespace runs then collapse to one space, so the space from the day
     * character plus the space before the time still match the single space the optional time
     * group needs.
     */
    private fun extractDateTimeOrText(text: String): String {
        if (text.isBlank()) return ""
        val normalized = text
            .replace('年', '-')
            .replace('月', '-')
            .replace('日', ' ')
            .replace('：', ':')
            .replace(Regex("\\s+"), " ")
        // Four-digit year, then one- or two-digit month and day separated by '-', '/' or '.', with
        // an optional hour:minute.
        val pattern = Regex("\\d{4}[-/.]\\d{1,2}[-/.]\\d{1,2}(?: \\d{1,2}:\\d{2})?")
        return pattern.find(normalized)?.value?.trim() ?: text
    }

    /**
     * First address-shaped run, ending in a dot and a top-level part of at least two letters;
     * characters outside the allowed set end the match.
     */
    private fun extractEmailOrText(text: String): String {
        if (text.isBlank()) return ""
        val pattern = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
        return pattern.find(text)?.value ?: text
    }

    private fun legacyMojibakeExtractUrlOrText(text: String): String {
        if (text.isBlank()) return ""
        val normalized = text
            .replace('：', ':')
            .replace('／', '/')
            .replace('？', '?')
            .replace('＆', '&')
        val pattern = Regex("")
        val fullUrl = pattern.find(normalized)?.value
        if (!fullUrl.isNullOrBlank()) return fullUrl.trimEnd(*charArrayOf())
        val barePattern = Regex("")
        return barePattern.find(normalized)?.value?.trimEnd(*charArrayOf()) ?: text
    }

    /**
     * Spaces and hyphens are removed so grouped digits join up; then either 17 digits followed by
     * a digit or X or x, or exactly 15 digits, is taken, with the 18-character form tried first.
     */
    private fun extractIdOrText(text: String): String {
        if (text.isBlank()) return ""
        val normalized = text
            .replace(" ", "")
            .replace("-", "")
        val pattern = Regex("\\d{17}[\\dXx]|\\d{15}")
        return pattern.find(normalized)?.value ?: text
    }

    private fun legacyMojibakeSafeExtractUrlOrText(text: String): String {
        if (text.isBlank()) return ""
        val normalized = text
            .replace('：', ':')
            .replace('／', '/')
            .replace('？', '?')
            .replace('＆', '&')
        val pattern = Regex("")
        val fullUrl = pattern.find(normalized)?.value
        if (!fullUrl.isNullOrBlank()) return trimCopiedUrl(fullUrl)
        val barePattern = Regex("")
        return barePattern.find(normalized)?.value?.let(::trimCopiedUrl) ?: text
    }

    /**
     * Strips trailing sentence punctuation and closing brackets or quotes, so a link copied from
     * the end of a sentence does not keep the final period.
     */
    private fun trimCopiedUrl(url: String): String {
        return url.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '"', '\'')
    }

    /**
     * Full-width colon, slash, question mark and ampersand are mapped to ASCII first, so a link
     * typed with full-width symbols still matches. A link with an http or https scheme is
     * preferred; it ends at whitespace, CJK punctuation, brackets or quotes.
     */
    private fun extractUrlOrText(text: String): String {
        if (text.isBlank()) return ""
        val normalized = text
            .replace('：', ':')
            .replace('／', '/')
            .replace('？', '?')
            .replace('＆', '&')
        val stopChars = "\\s，。！？、；“”‘’（）《》【】<>\"'"
        val pattern = Regex("https?://[^" + stopChars + "]+")
        val fullUrl = pattern.find(normalized)?.value
        if (!fullUrl.isNullOrBlank()) return trimCopiedUrl(fullUrl)
        // Without a scheme, the first dotted host whose last label has two or more letters is
        // taken, with an optional path, query or fragment; otherwise the original text is
        // returned.
        return Regex("[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}(?:[/?#][^" + stopChars + "]*)?").find(normalized)?.value
            ?.let(::trimCopiedUrl)
            ?: text
    }

    private fun choiceRow(items: Array<Pair<String, String>>, onPick: (String) -> Unit): LinearLayout {
        return LinearLayout(context).apply {
            orientation = HORIZONTAL
            items.forEach { (label, value) -> addView(actionKey(label) { onPick(value) }) }
        }
    }

    /**
     * The mode label shows the composing text, or a language marker when nothing is being
     * composed. Each candidate reports its index in state.candidates. The page keys are always
     * present; when paging is not possible they are dimmed and a tap only gives haptic feedback.
     */
    private fun refreshCandidates() {
        candidateRow.removeAllViews()
        val prefix = state.composingText.ifBlank { if (state.isChineseMode) "中文" else "EN" }
        candidateRow.addView(
            label(prefix, if (isCompactLayout()) 13f else 14f).apply {
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(Color.rgb(234, 75, 116))
                setPadding(dp(8), 0, dp(8), 0)
            },
            LayoutParams(dp(if (isCompactLayout()) 60 else 76), dp(candidateHeight()))
        )

        val scroller = HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
        }
        val candidateStrip = LinearLayout(context).apply {
            orientation = HORIZONTAL
        }
        state.candidates.forEachIndexed { index, candidate ->
            val candidateKey = actionKey(candidate, weight = 0f, minHeight = 34) {
                listener?.onCandidate(index)
            }.apply {
                minWidth = dp(72)
            }
            candidateStrip.addView(
                candidateKey,
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    setMargins(dp(2), dp(2), dp(2), dp(2))
                }
            )
        }
        scroller.addView(candidateStrip)
        candidateRow.addView(scroller, LayoutParams(0, dp(candidateHeight() + 2), 1f))
        candidateRow.addView(actionKey("‹", weight = 0f, minHeight = pageKeyHeight()) {
            if (state.canPageBackward) listener?.onCandidatePageUp()
        }.apply {
            alpha = if (state.canPageBackward) 1f else 0.32f
            minWidth = dp(34)
        })
        candidateRow.addView(actionKey("›", weight = 0f, minHeight = pageKeyHeight()) {
            if (state.canPageForward) listener?.onCandidatePageDown()
        }.apply {
            alpha = if (state.canPageForward) 1f else 0.32f
            minWidth = dp(34)
        })
    }

    /**
     * Precedence: symbol pages, then the nine-key grid, then the profile keyboards, then QWERTY.
     * In the URL profile the bottom row offers a nine-key toggle in Chinese mode; once that mode
     * is on, the grid replaces the URL letters but bottomRow still draws the URL row.
     */
    private fun renderKeyboard() {
        keyboardRows.removeAllViews()
        if (symbolsOpen) {
            val page = symbolPages[symbolPage.coerceIn(symbolPages.indices)]
            page.forEach { row -> keyboardRows.addView(textRow(row)) }
            // With symbols set, every profile branch in bottomRow is skipped, so all profiles
            // share the generic symbol bottom row.
            keyboardRows.addView(bottomRow(symbols = true))
            return
        }
        when {
            nineKeyMode -> {
                keyboardRows.addView(nineKeyRow(listOf("1", "2 ABC", "3 DEF")))
                keyboardRows.addView(nineKeyRow(listOf("4 GHI", "5 JKL", "6 MNO")))
                keyboardRows.addView(nineKeyRow(listOf("7 PQRS", "8 TUV", "9 WXYZ")))
                keyboardRows.addView(bottomRow(symbols = false))
            }
            inputProfile == InputProfile.PHONE -> renderPhoneKeyboard()
            inputProfile == InputProfile.CODE -> renderCodeKeyboard()
            inputProfile == InputProfile.NUMBER -> renderNumberKeyboard()
            inputProfile == InputProfile.DATETIME -> renderDateTimeKeyboard()
            inputProfile == InputProfile.PASSWORD ||
                inputProfile == InputProfile.ACCOUNT ||
                inputProfile == InputProfile.ID ||
                inputProfile == InputProfile.EMAIL ||
                inputProfile == InputProfile.URL -> renderDirectTextKeyboard()
            else -> {
                keyboardRows.addView(letterRow("qwertyuiop"))
                keyboardRows.addView(letterRow("asdfghjkl"))
                keyboardRows.addView(thirdLetterRow())
                keyboardRows.addView(bottomRow(symbols = false))
            }
        }
    }

    /**
     * The paste key sends only the digits and the first plus sign found in the clipboard.
     */
    private fun renderPhoneKeyboard() {
        keyboardRows.addView(textRow(listOf("1", "2", "3")))
        keyboardRows.addView(textRow(listOf("4", "5", "6")))
        keyboardRows.addView(textRow(listOf("7", "8", "9")))
        keyboardRows.addView(LinearLayout(context).apply {
            orientation = HORIZONTAL
            addView(actionKey("+") { listener?.onText("+") })
            addView(actionKey("0") { listener?.onText("0") })
            addView(actionKey("-") { listener?.onText("-") })
            addPasteKey { clipboardPhoneOrText() }
            addView(backspaceKey())
            addView(enterKey(directEnterLabel(), 1.2f, false))
        })
    }

    /**
     * The paste key skips blank results; because the extractor falls back to the whole text, a
     * clipboard with no 4 to 8 digit code pastes its full content.
     */
    private fun renderCodeKeyboard() {
        keyboardRows.addView(textRow(listOf("1", "2", "3")))
        keyboardRows.addView(textRow(listOf("4", "5", "6")))
        keyboardRows.addView(textRow(listOf("7", "8", "9")))
        keyboardRows.addView(LinearLayout(context).apply {
            orientation = HORIZONTAL
            addView(actionKey("粘贴", weight = 1f) {
                clipboardVerificationCodeOrText().takeIf { it.isNotBlank() }?.let { listener?.onText(it) }
            })
            addView(actionKey("0") { listener?.onText("0") })
            addView(backspaceKey())
            addView(enterKey(directEnterLabel(), 1.2f, false))
        })
    }

    /**
     * The minus key gives a comma on long press, for amounts typed with separators.
     */
    private fun renderNumberKeyboard() {
        keyboardRows.addView(textRow(listOf("1", "2", "3")))
        keyboardRows.addView(textRow(listOf("4", "5", "6")))
        keyboardRows.addView(textRow(listOf("7", "8", "9")))
        keyboardRows.addView(LinearLayout(context).apply {
            orientation = HORIZONTAL
            addView(actionKey(".") { listener?.onText(".") })
            addView(actionKey("0") { listener?.onText("0") })
            addView(actionKey("-", longText = ",") { listener?.onText("-") })
            addPasteKey { clipboardNumberOrText() }
            addView(backspaceKey())
            addView(enterKey(directEnterLabel(), 1.2f, false))
        })
    }

    /**
     * Long presses give '.' on the slash and minus keys and a space on the colon key.
     */
    private fun renderDateTimeKeyboard() {
        keyboardRows.addView(textRow(listOf("1", "2", "3")))
        keyboardRows.addView(textRow(listOf("4", "5", "6")))
        keyboardRows.addView(textRow(listOf("7", "8", "9")))
        keyboardRows.addView(LinearLayout(context).apply {
            orientation = HORIZONTAL
            addView(actionKey("/", longText = ".") { listener?.onText("/") })
            addView(actionKey("0") { listener?.onText("0") })
            addView(actionKey(":", longText = " ") { listener?.onText(":") })
            addView(actionKey("-", longText = ".") { listener?.onText("-") })
            addPasteKey { clipboardDateTimeOrText() }
            addView(backspaceKey())
            addView(enterKey(directEnterLabel(), 1.2f, false))
        })
    }

    // Direct-entry keyboards show "done" instead of the default "newline" label.
    private fun directEnterLabel(): String = if (enterLabel == "换行") "完成" else enterLabel

    /**
     * The default source is the raw clipboard; blank text is not sent.
     */
    private fun LinearLayout.addPasteKey(source: () -> String = { clipboardText() }) {
        addView(actionKey("粘贴", weight = 1.05f) {
            val text = source()
            if (text.isNotBlank()) listener?.onText(text)
        })
    }

    private fun LinearLayout.addCompactPasteKey(source: () -> String = { clipboardText() }) {
        addView(actionKey("粘", weight = 0.85f, longText = "粘贴") {
            val text = source()
            if (text.isNotBlank()) listener?.onText(text)
        })
    }

    /**
     * A digit row sits above the letters; the profile-specific symbols come from bottomRow.
     */
    private fun renderDirectTextKeyboard() {
        keyboardRows.addView(textRow(listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0")))
        keyboardRows.addView(letterRow("qwertyuiop"))
        keyboardRows.addView(letterRow("asdfghjkl"))
        keyboardRows.addView(thirdLetterRow())
        keyboardRows.addView(bottomRow(symbols = false))
    }

    /**
     * The first character of each label is the digit: "2 ABC" gives 2. Key 1 sends a literal 1,
     * the others go to onNineKeyDigit, and a long press on any key sends its digit as text.
     */
    private fun nineKeyRow(keys: List<String>): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL
        keys.forEach { key ->
            val digit = key.take(1)
            addView(actionKey(key, minHeight = if (isCompactLayout()) 44 else 52, longText = digit) {
                if (digit == "1") listener?.onText("1") else listener?.onNineKeyDigit(digit)
            })
        }
    }

    /**
     * The long-press lookup uses the lowercase character, so it works whether shift is on or off.
     */
    private fun letterRow(keys: String): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL
        keys.forEach { key ->
            val onScreen = if (shiftOn) key.uppercaseChar().toString() else key.toString()
            addView(actionKey(onScreen, longText = longPressSymbols[key.toString()]) { listener?.onLetter(onScreen) })
        }
    }

    /**
     * The shift key asks the listener instead of calling toggleShift, so the owner decides the new
     * state.
     */
    private fun thirdLetterRow(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(actionKey(if (shiftOn) "⇧*" else "⇧", 1.25f) { listener?.onToggleShift() })
        "zxcvbnm".forEach { ch ->
            val key = if (shiftOn) ch.uppercaseChar().toString() else ch.toString()
            addView(actionKey(key, longText = longPressSymbols[ch.toString()]) { listener?.onLetter(key) })
        }
        addView(backspaceKey())
    }

    private fun textRow(keys: List<String>): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        keys.forEach { key -> addView(actionKey(key) { listener?.onText(key) }) }
    }

    /**
     * For direct profiles without symbols, each branch builds its own row and returns early; the
     * generic row at the end serves text mode and every symbol page. Enter keys in the direct
     * branches pass false, so they never get the newline long press.
     */
    private fun bottomRow(symbols: Boolean): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        if (!symbols && inputProfile == InputProfile.EMAIL) {
            addView(actionKey("123", 1.05f) { listener?.onToggleSymbols() })
            addCompactPasteKey { clipboardEmailOrText() }
            addView(actionKey("@", longText = "$") { listener?.onText("@") })
            addView(actionKey(".") { listener?.onText(".") })
            addView(actionKey("_", longText = "~") { listener?.onText("_") })
            addView(actionKey("-", 0.9f, longText = "+") { listener?.onText("-") })
            addView(actionKey("+", 0.9f, longText = "#") { listener?.onText("+") })
            addView(actionKey(".com", 1.45f, longText = ".cn") { listener?.onText(".com") })
            addView(backspaceKey())
            addView(enterKey(if (enterLabel != "换行") enterLabel else "完成", 1.1f, false))
            return@apply
        }
        if (!symbols && inputProfile == InputProfile.URL) {
            addView(actionKey("123", 1.05f) { listener?.onToggleSymbols() })
            // Chinese mode adds a nine-key toggle and ends the row with space and a search-style
            // enter label; otherwise the row carries URL tokens and a go-style enter label.
            addView(actionKey(if (state.isChineseMode) "中" else "EN", 0.85f) { listener?.onToggleChinese() })
            if (state.isChineseMode) {
                addView(actionKey(if (nineKeyMode) "QWERTY" else "9KEY", 1.25f) { listener?.onToggleNineKey() })
            }
            addCompactPasteKey { clipboardUrlOrText() }
            addView(actionKey("/", longText = ":") { listener?.onText("/") })
            addView(actionKey(".", longText = "-") { listener?.onText(".") })
            if (state.isChineseMode) {
                addView(actionKey("空格", 1.05f, longText = " ") { listener?.onSpace() })
                addView(backspaceKey())
                addView(enterKey(if (enterLabel == "换行") "搜索" else enterLabel, 1.1f, false))
            } else {
                addView(actionKey("://", 1.05f, longText = "https://") { listener?.onText("://") })
                addView(actionKey("?", 0.9f, longText = "#") { listener?.onText("?") })
                addView(actionKey("&", 0.9f, longText = "%") { listener?.onText("&") })
                addView(actionKey("=", 0.9f, longText = "_") { listener?.onText("=") })
                addView(actionKey(".com", 1.45f, longText = ".cn") { listener?.onText(".com") })
                addView(backspaceKey())
                addView(enterKey(if (enterLabel == "换行") "前往" else enterLabel, 1.1f, false))
            }
            return@apply
        }
        if (!symbols && inputProfile == InputProfile.PASSWORD) {
            addView(actionKey("123", 0.9f) { listener?.onToggleSymbols() })
            addCompactPasteKey()
            // Only five of the eight symbols get a long-press alternate; the rest have none.
            passwordDirectSymbols.forEach { key ->
                val longText = when (key) {
                    "!" -> "?"
                    "$" -> "&"
                    "*" -> "~"
                    "-" -> "+"
                    "." -> "/"
                    else -> null
                }
                addView(actionKey(key, 0.8f, longText = longText) { listener?.onText(key) })
            }
            addView(backspaceKey())
            addView(enterKey(if (enterLabel != "换行") enterLabel else "完成", 1.1f, false))
            return@apply
        }
        if (!symbols && inputProfile == InputProfile.ACCOUNT) {
            addView(actionKey("123", 1.05f) { listener?.onToggleSymbols() })
            addCompactPasteKey()
            addView(actionKey("@", longText = "$") { listener?.onText("@") })
            addView(actionKey(".", longText = "/") { listener?.onText(".") })
            addView(actionKey("_", 0.9f, longText = "~") { listener?.onText("_") })
            addView(actionKey("-", 0.9f, longText = "+") { listener?.onText("-") })
            addView(actionKey("+", 0.9f, longText = "#") { listener?.onText("+") })
            addView(actionKey(".com", 1.45f, longText = ".cn") { listener?.onText(".com") })
            addView(backspaceKey())
            addView(enterKey(directEnterLabel(), 1.1f, false))
            return@apply
        }
        if (!symbols && inputProfile == InputProfile.ID) {
            addView(actionKey("123", 1.05f) { listener?.onToggleSymbols() })
            addCompactPasteKey { clipboardIdOrText() }
            addView(actionKey("X", longText = "x") { listener?.onText("X") })
            addView(actionKey("-", longText = "_") { listener?.onText("-") })
            addView(actionKey("/", longText = ".") { listener?.onText("/") })
            addView(backspaceKey())
            addView(enterKey(directEnterLabel(), 1.1f, false))
            return@apply
        }
        // On a symbol page this key closes symbols locally; in letter mode it asks the listener to
        // open them.
        addView(actionKey(if (symbols) "ABC" else "符", 1.05f) {
            if (symbols) setSymbolsOpen(false) else listener?.onToggleSymbols()
        })
        if (!symbols) {
            addView(actionKey(if (nineKeyMode) "QWERTY" else "9KEY", 1.25f) { listener?.onToggleNineKey() })
            addView(actionKey(if (state.isChineseMode) "中" else "EN", 1f) { listener?.onToggleChinese() })
            // The nine-key grid has only digits 1 to 9, so a 0 key is added here.
            if (nineKeyMode) {
                addView(actionKey("0", 0.9f) { listener?.onText("0") })
            }
        } else {
            addView(actionKey("#+=", 1.15f) { listener?.onToggleSymbols() })
        }
        // Comma and period follow the language mode, full-width in Chinese, with a semicolon or
        // question mark on long press.
        val comma = if (state.isChineseMode) "，" else ","
        val commaLong = if (state.isChineseMode) "；" else ";"
        val period = if (state.isChineseMode) "。" else "."
        val periodLong = if (state.isChineseMode) "？" else "?"
        addView(actionKey(comma, longText = commaLong) { listener?.onText(comma) })
        // The space key is narrower in nine-key mode to make room for the extra 0 key; its long
        // press sends a full-width exclamation mark in Chinese mode and a space otherwise.
        addView(actionKey("空格", if (nineKeyMode) 2.1f else 2.8f, longText = if (state.isChineseMode) "！" else " ") { listener?.onSpace() })
        addView(actionKey(period, longText = periodLong) { listener?.onText(period) })
        addView(backspaceKey())
        addView(enterKey(enterLabel, 1.1f))
    }

    /**
     * A newline long press needs both the caller's permission and a profile listed in
     * enterLongPressNewlineProfiles.
     */
    private fun enterKey(label: String, weight: Float, allowLongPressNewline: Boolean = true): TextView {
        val longText = if (allowLongPressNewline && inputProfile in enterLongPressNewlineProfiles()) "\n" else null
        return actionKey(label, weight = weight, longText = longText) { listener?.onEnter() }
    }

    /**
     * A tap deletes once; a long press starts the repeat. The touch listener returns false so
     * click and long-click detection still run.
     */
    private fun backspaceKey(): TextView =
        actionKey("⌫", 1.2f) { listener?.onBackspace() }.apply {
            setOnLongClickListener {
                startBackspaceRepeat()
                true
            }
            // Stop repeating once the finger lifts or the gesture is cancelled.
            setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                    stopBackspaceRepeat()
                }
                false
            }
        }

    /**
     * The guard stops a second long press from scheduling a second chain; post runs the first
     * delete right away.
     */
    private fun startBackspaceRepeat() {
        if (backspaceRepeating) return
        backspaceRepeating = true
        repeatHandler.post(backspaceRepeat)
    }

    private fun stopBackspaceRepeat() {
        backspaceRepeating = false
        repeatHandler.removeCallbacks(backspaceRepeat)
    }

    /**
     * Implemented by the owner, which performs every edit and mode change. onSendReply returns
     * whether sending actually happened, which insertReply reports in the status.
     */
    interface Listener {
        fun onText(text: String)
        fun onBackspace()
        fun onDeletePreviousChunk()
        fun onEnter()
        fun onSpace()
        fun onToggleShift()
        fun onToggleSymbols()
        fun onToggleAi()
        fun onToggleChinese()
        fun onVoice()
        fun onToggleNineKey()
        fun onNineKeyDigit(digit: String)
        fun onLetter(key: String)
        fun onCandidate(index: Int)
        fun onCandidatePageUp()
        fun onCandidatePageDown()
        fun onSelectAll()
        fun onCopy()
        fun onCut()
        fun onPaste()
        fun onClearAllText()
        fun onToggleFuzzyPinyin()
        fun onToggleSimplifiedChinese()
        fun onMoveCursorLeft()
        fun onMoveCursorRight()
        fun onMoveLineStart()
        fun onMoveLineEnd()
        fun onMoveWordLeft()
        fun onMoveWordRight()
        fun onSelectWordLeft()
        fun onSelectWordRight()
        fun onSendReply(text: String): Boolean
        fun onGenerate(incomingText: String, userDraft: String, goal: String, tone: String)
        fun onRegenerate(incomingText: String, userDraft: String, goal: String, tone: String)
        fun onFeedback(rating: String, tag: String)
    }


    /**
     * Weight 0 keeps the key at its content width inside the scrolling toolbar, with a minimum
     * width set by label length; a selected key is bold and uses the highlighted background.
     */
    private fun toolKey(text: String, selected: Boolean, onClick: () -> Unit): TextView {
        return actionKey(text, 0f, 34, onClick = onClick).apply {
            minWidth = dp(toolbarKeyWidth(text))
            textSize = if (isCompactLayout()) 12f else 13f
            typeface = if (selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            background = keyBackground(selected)
        }
    }

    /**
     * Creates every key in the view. longPressConsumed is captured separately by each key, so one
     * key's long press cannot affect another. minHeight is in dp and converted here.
     */
    private fun actionKey(
        text: String,
        weight: Float = 1f,
        minHeight: Int = keyHeight(),
        longText: String? = null,
        onClick: (() -> Unit)? = null
    ): TextView {
        var longPressConsumed = false
        return TextView(context).apply {
            this.text = text
            textSize = when {
                isUltraCompactLayout() -> 13f
                isCompactLayout() -> 14f
                else -> 15f
            }
            gravity = Gravity.CENTER
            setTextColor(Color.rgb(24, 27, 31))
            minimumHeight = dp(minHeight)
            maxLines = 2
            isClickable = true
            background = keyBackground(false)
            setOnClickListener {
                // If a long press already sent its text, a click that follows is swallowed once.
                if (longPressConsumed) {
                    longPressConsumed = false
                    return@setOnClickListener
                }
                performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                onClick?.invoke()
            }
            if (longText != null) {
                setOnLongClickListener {
                    longPressConsumed = true
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                    listener?.onText(longText)
                    true
                }
                // Reset on each new touch, so a long press that was not followed by a click cannot
                // swallow the next normal tap.
                setOnTouchListener { _, event ->
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        longPressConsumed = false
                    }
                    false
                }
            }
            // A positive weight uses zero width so keys share the row by weight; weight 0 wraps
            // its content.
            layoutParams = LayoutParams(if (weight > 0f) 0 else LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, weight).apply {
                setMargins(dp(2), dp(2), dp(2), dp(2))
            }
        }
    }

    /**
     * The stroke width is one raw pixel, not dp, so the border stays hairline on every density.
     */
    private fun keyBackgroundShape(color: Int, stroke: Int): GradientDrawable {
        return GradientDrawable().apply {
            cornerRadius = dp(7).toFloat()
            setColor(color)
            setStroke(1, stroke)
        }
    }

    /**
     * The pressed state is added first because StateListDrawable uses the first matching entry,
     * and the empty state set matches every state.
     */
    private fun keyBackground(selected: Boolean): StateListDrawable {
        val normal = if (selected) Color.rgb(255, 232, 239) else Color.WHITE
        val stroke = if (selected) Color.rgb(234, 75, 116) else Color.rgb(222, 226, 232)
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), keyBackgroundShape(Color.rgb(225, 232, 244), Color.rgb(190, 199, 214)))
            addState(intArrayOf(), keyBackgroundShape(normal, stroke))
        }
    }

    private fun replyBackground(): GradientDrawable {
        return GradientDrawable().apply {
            cornerRadius = dp(8).toFloat()
            setColor(Color.rgb(233, 255, 236))
            setStroke(1, Color.rgb(156, 222, 169))
        }
    }

    /**
     * Truncates toward zero: at density 2.75, 7 dp gives 19.25 and becomes 19 pixels.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Ultra-compact screens shrink text by 1 sp with a floor of 11: 12 becomes 11, and 11 stays
     * 11.
     */
    private fun label(text: String, size: Float): TextView {
        return TextView(context).apply {
            this.text = text
            textSize = if (isUltraCompactLayout()) (size - 1f).coerceAtLeast(11f) else size
            setTextColor(Color.rgb(69, 75, 84))
            gravity = Gravity.CENTER_VERTICAL
            minHeight = dp(if (isUltraCompactLayout()) 22 else 28)
        }
    }

    /**
     * A screen height of 0 is excluded by the range. Every ultra-compact configuration is also
     * compact, since 520 is below 620 and landscape counts for both, so the size tables below must
     * test ultra-compact first.
     */
    private fun isCompactLayout(): Boolean {
        val configuration = resources.configuration
        return (configuration.screenHeightDp in 1..620) ||
            configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    private fun isUltraCompactLayout(): Boolean {
        val configuration = resources.configuration
        return (configuration.screenHeightDp in 1..520) ||
            configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    /**
     * These tables give sizes in dp for ultra-compact, compact and normal layouts, in that order.
     */
    private fun keyHeight(): Int {
        return when {
            isUltraCompactLayout() -> 34
            isCompactLayout() -> 38
            else -> 44
        }
    }

    private fun panelButtonHeight(): Int {
        return when {
            isUltraCompactLayout() -> 32
            isCompactLayout() -> 34
            else -> 44
        }
    }

    private fun replyCardActionHeight(): Int {
        return when {
            isUltraCompactLayout() -> 26
            isCompactLayout() -> 28
            else -> 34
        }
    }

    /**
     * Width depends on the label's character count: "AI" has two characters, so it is 42 dp on a
     * compact screen and 48 on a normal one.
     */
    private fun toolbarKeyWidth(text: String): Int {
        return when {
            text.length <= 2 -> if (isUltraCompactLayout()) 38 else if (isCompactLayout()) 42 else 48
            text.length <= 3 -> if (isUltraCompactLayout()) 46 else if (isCompactLayout()) 52 else 60
            else -> if (isUltraCompactLayout()) 56 else if (isCompactLayout()) 62 else 72
        }
    }

    private fun pageKeyHeight(): Int {
        return when {
            isUltraCompactLayout() -> 28
            isCompactLayout() -> 30
            else -> 34
        }
    }

    private fun candidateHeight(): Int {
        return when {
            isUltraCompactLayout() -> 28
            isCompactLayout() -> 32
            else -> 38
        }
    }

    private fun panelListHeight(): Int {
        return when {
            isUltraCompactLayout() -> 72
            isCompactLayout() -> 96
            else -> 150
        }
    }

    private fun panelMaxHeight(): Int {
        return when {
            isUltraCompactLayout() -> 128
            isCompactLayout() -> 156
            else -> 260
        }
    }

    /**
     * Every panel kind except NONE is height-capped, so renderPanel wraps each one in a
     * ScrollView.
     */
    private fun panelUsesHeightCap(panel: Panel): Boolean {
        return panel == Panel.AI ||
            panel == Panel.CLIPBOARD ||
            panel == Panel.PHRASES ||
            panel == Panel.EDIT
    }

    /**
     * A hand-written mirror of the order in buildAiPanel; it is not read from the views, so both
     * must be changed together.
     */
    private fun aiPanelPriorityOrder(): List<String> {
        return listOf(
            "title",
            "frontActions",
            "replies",
            "railActions",
            "incomingContext",
            "draft",
            "goals",
            "tones",
            "feedback"
        )
    }

    /**
     * Reports a failure code when the first four entries differ from the expected lead, when
     * replies or the action rail come after the context box, or when the label sets lack the
     * required front-row or rail labels.
     */
    private fun aiFirstScreenOrderFailures(): List<String> {
        val order = aiPanelPriorityOrder()
        val failures = mutableListOf<String>()
        val expectedLead = listOf("title", "frontActions", "replies", "railActions")
        if (order.take(expectedLead.size) != expectedLead) failures += "lead=${order.take(expectedLead.size).joinToString(">")}"
        val repliesIndex = order.indexOf("replies")
        val railIndex = order.indexOf("railActions")
        val contextIndex = order.indexOf("incomingContext")
        if (repliesIndex < 0 || contextIndex < 0 || repliesIndex >= contextIndex) failures += "repliesBeforeContext"
        if (railIndex < 0 || contextIndex < 0 || railIndex >= contextIndex) failures += "railBeforeContext"
        if (!aiFrontRowLabels().containsAll(setOf("帮你回", "高情商", "撒娇", "拒绝"))) failures += "frontActions"
        if (!aiReplyActionLabels().containsAll(setOf("换一批", "读剪贴", "清空"))) failures += "railActions"
        return failures
    }

    /**
     * The minimum thresholds equal the ultra-compact table values, so the current tables pass; a
     * list height above 96 fails only on compact screens.
     */
    private fun compactTouchSizingFailures(): List<String> {
        val failures = mutableListOf<String>()
        if (keyHeight() < 34) failures += "keyHeight=${keyHeight()}"
        if (panelButtonHeight() < 32) failures += "panelButtonHeight=${panelButtonHeight()}"
        if (toolbarKeyWidth("AI") < 38) failures += "toolbarKeyWidth=${toolbarKeyWidth("AI")}"
        if (candidateHeight() < 28) failures += "candidateHeight=${candidateHeight()}"
        if (panelListHeight() > 96 && isCompactLayout()) failures += "panelListHeight=${panelListHeight()}"
        return failures
    }

    /**
     * Checks that the height cap stays between 112 dp and, on compact screens, 156 dp, and that
     * all four panel kinds are capped.
     */
    private fun compactPanelBudgetFailures(): List<String> {
        val failures = mutableListOf<String>()
        if (panelMaxHeight() < 112) failures += "panelMaxHeightTooSmall=${panelMaxHeight()}"
        if (isCompactLayout() && panelMaxHeight() > 156) failures += "compactPanelMaxHeight=${panelMaxHeight()}"
        if (!panelUsesHeightCap(Panel.AI)) failures += Panel.AI.name
        if (!panelUsesHeightCap(Panel.CLIPBOARD)) failures += Panel.CLIPBOARD.name
        if (!panelUsesHeightCap(Panel.PHRASES)) failures += Panel.PHRASES.name
        if (!panelUsesHeightCap(Panel.EDIT)) failures += Panel.EDIT.name
        return failures
    }

    /**
     * Expects auto-read, auto-generate on open and generate on option tap to be on, with the
     * manual generate key hidden; it also checks that normalization trims and caps text at 220
     * characters.
     */
    private fun aiPanelFlowFailures(): List<String> {
        val failures = mutableListOf<String>()
        if (!aiAutoReadClipboard) failures += "autoReadClipboard"
        if (!aiAutoGenerateOnOpen) failures += "autoGenerateOnOpen"
        if (!aiGenerateOnOptionTap) failures += "generateOnOptionTap"
        if (aiShowManualGenerate) failures += "manualGenerateVisible"
        if (!panelUsesHeightCap(Panel.AI)) failures += "aiPanelHeightCap"
        if (isCompactLayout() && replyCardActionHeight() > 28) failures += "compactReplyCardActions=${replyCardActionHeight()}"
        if (normalizeAiContextForPanel("  selected context  ") != "selected context") failures += "selectedContextNormalize"
        if (normalizeAiContextForPanel("x".repeat(300)).length != 220) failures += "selectedContextLimit"
        return failures
    }

    // Rough keyboard height in dp without an open panel: candidates, toolbar and four key rows.
    private fun compactKeyboardHeightEstimate(): Int {
        // Compact, not ultra: 34 + 36 + 152 + 16 = 238. Ultra-compact: 30 + 36 + 136 + 16 = 218.
        val candidateHeightValue = candidateHeight() + 2
        val toolbarHeightValue = 36
        val rowsHeightValue = keyHeight() * 4
        val rowMarginsValue = 16
        return candidateHeightValue + toolbarHeightValue + rowsHeightValue + rowMarginsValue
    }

    /**
     * Adds the full panel cap: 238 + 156 = 394 on compact screens and 218 + 128 = 346 on
     * ultra-compact ones.
     */
    private fun compactExpandedKeyboardHeightEstimate(): Int {
        return compactKeyboardHeightEstimate() + panelMaxHeight()
    }

    /**
     * With the current tables every limit holds: 218 ≤ 220 and 346 ≤ 360 for ultra-compact, 238 ≤
     * 245 and 394 ≤ 405 for compact. Landscape counts as both, and its ultra values 218 and 346
     * also fit the compact limits.
     */
    private fun compactKeyboardBudgetFailures(): List<String> {
        val failures = mutableListOf<String>()
        if (isUltraCompactLayout() && compactKeyboardHeightEstimate() > 220) failures += "ultraCompactKeyboard=${compactKeyboardHeightEstimate()}"
        if (isUltraCompactLayout() && compactExpandedKeyboardHeightEstimate() > 360) failures += "ultraCompactExpanded=${compactExpandedKeyboardHeightEstimate()}"
        if (isCompactLayout() && compactKeyboardHeightEstimate() > 245) failures += "compactKeyboard=${compactKeyboardHeightEstimate()}"
        if (isCompactLayout() && compactExpandedKeyboardHeightEstimate() > 405) failures += "compactExpanded=${compactExpandedKeyboardHeightEstimate()}"
        return failures
    }

    /**
     * A when expression over the enum must be exhaustive, so adding an InputProfile value will not
     * compile until it gets a label here.
     */
    private fun profileLabel(): String {
        return when (inputProfile) {
            InputProfile.TEXT -> "日常输入"
            InputProfile.CODE -> "验证码直输入"
            InputProfile.PASSWORD -> "密码直输入"
            InputProfile.PHONE -> "手机号直输入"
            InputProfile.NUMBER -> "数字直输入"
            InputProfile.DATETIME -> "日期/时间直输入"
            InputProfile.ID -> "证件号直输入"
            InputProfile.EMAIL -> "邮箱直输入"
            InputProfile.URL -> "网址直输入"
            InputProfile.ACCOUNT -> "账号直输入"
        }
    }

    /**
     * Lists the missing tokens separated by spaces after the failed check's name.
     */
    private fun coverageLine(name: String, missing: List<String>): String {
        return if (missing.isEmpty()) "PASS $name" else "FAIL $name missing=${missing.joinToString(" ")}"
    }

    /**
     * Any unknown goal, including the default "continue" key's neighbours that are not listed,
     * shows the generic label.
     */
    private fun goalDisplayName(value: String): String {
        return when (value) {
            "praise" -> "夸人"
            "refuse" -> "拒绝"
            "continue" -> "接着聊"
            "meet" -> "邀约"
            "urge" -> "催促"
            "flirt" -> "升温"
            "comfort" -> "安抚"
            "apologize" -> "道歉"
            else -> "帮你回"
        }
    }

    private fun toneDisplayName(value: String): String {
        return when (value) {
            "restrained" -> "克制"
            "honest" -> "真话"
            "playful" -> "幽默"
            "cool" -> "高冷"
            "firm" -> "坚定"
            "warm" -> "暖暖"
            "light" -> "轻松"
            "smart" -> "高情商"
            "sweet" -> "撒娇"
            "sincere" -> "真诚"
            else -> "心弦"
        }
    }

    /**
     * These label sets are fixed copies used by the checks; they are not read from the built
     * views.
     */
    private fun aiReplyActionLabels(): Set<String> = setOf("插首条", "插入发送", "复制首条", "换一批", "读剪贴", "清空")

    private fun aiReplyCardActionLabels(): Set<String> = setOf("插入", "发送", "复制")

    private fun aiFrontRowLabels(): Set<String> = setOf("帮你回", "高情商", "撒娇", "拒绝")

    private fun aiGoalLabels(): Set<String> = setOf("帮你回", "接着聊", "升温", "邀约", "安抚", "道歉", "拒绝", "夸人", "催促")

    private fun aiToneLabels(): Set<String> = setOf("心弦", "高情商", "幽默", "真诚", "高冷", "撒娇", "坚定", "克制")

    /**
     * Keeps the order of required and repeats any duplicate that is missing.
     */
    private fun missingFrom(available: Set<String>, required: List<String>): List<String> {
        return required.filterNot { it in available }
    }
}
