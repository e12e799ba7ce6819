package com.fennerix.keyboard.ime.keyboard

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.fennerix.keyboard.ime.InputProfile
import com.fennerix.keyboard.ime.engine.InputState

class FennerixKeyboardView(context: Context) : LinearLayout(context) {

    private enum class Panel { NONE, AI, CLIPBOARD, PHRASES, EDIT }

    /**
     * Used for the first render in init, before any setInputState call arrives.
     */
    private var state: InputState = InputState("", emptyList(), true, "LocalPinyin")
    private var nineKeyMode = false
    private var shiftOn = false
    private var symbolsOpen = false
    private var symbolPage = 0
    private var backspaceRepeating = false
    private var activePanel = Panel.NONE
    private var inputProfile = InputProfile.TEXT
    private var enterLabel = "换行"
    var listener: Listener? = null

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
    private val commentShortcuts = listOf(
        "@", "#", "#话题#", "\ud83d\udc4d", "\u2764\ufe0f", "\ud83d\ude02",
        "蹲一个", "求链接", "太有用了", "收藏了", "说得很对", "我也想知道"
    )
    /**
     * Keys are lowercase letters. The top row q..p gives the digits 1..0 in keyboard order, like a
     * number row.
     */
    private val longPressSymbols = mapOf(
        "q" to "1", "w" to "2", "e" to "3", "r" to "4", "t" to "5",
        "y" to "6", "u" to "7", "i" to "8", "o" to "9", "p" to "0",
        "a" to "@", "s" to "#", "d" to "\$", "f" to "%", "g" to "&",
        "h" to "*", "j" to "-", "k" to "+", "l" to "=",
        "z" to "?", "x" to ".", "c" to ",", "v" to "!", "b" to "￥",
        "n" to "'", "m" to "\""
    )
    private val passwordDirectSymbols = listOf("@", "#", "\$", "*", "!", "_", "-", ".")
    /**
     * Nested as page, then row, then key, with symbolPage indexing the outer list (0..3). Pages 0
     * to 2 have three rows of 10, 9 or 10, and 8 keys. Page 3 has four rows of six.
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
     * Bound to the main looper, so the repeated backspaces run on the UI thread alongside the
     * view's own events.
     */
    private val repeatHandler = Handler(Looper.getMainLooper())

    // Sends a backspace every 55 ms for as long as the key is held.
    private val backspaceRepeat = object : Runnable {
        override fun run() {
            // The flag is checked before each send, so clearing it ends the loop at the next tick
            // even though a callback is still queued. Without the check the runnable would keep
            // reposting itself forever.
            if (!backspaceRepeating) return
            listener?.onBackspace()
            repeatHandler.postDelayed(this, 55L)
        }
    }

    private val status = label("心弦键盘：普通打字不上传", 12f)
    private val candidateRow = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }
    private val toolbarRow = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }
    private val toolbarScroller = HorizontalScrollView(context).apply {
        isHorizontalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        addView(toolbarRow)
    }
    private val panelHost = LinearLayout(context).apply {
        orientation = VERTICAL
        visibility = GONE
    }
    private val keyboardRows = LinearLayout(context).apply {
        orientation = VERTICAL
    }
    private val aiPanel = LinearLayout(context).apply {
        orientation = VERTICAL
    }
    private val clipboardPanel = LinearLayout(context).apply {
        orientation = VERTICAL
    }
    private val phrasesPanel = LinearLayout(context).apply {
        orientation = VERTICAL
    }
    private val editPanel = LinearLayout(context).apply {
        orientation = VERTICAL
    }
    private val incoming = EditText(context).apply {
        hint = "粘贴 TA 的消息"
        minLines = 2
        maxLines = 4
        textSize = 14f
        setSingleLine(false)
        setPadding(dp(10), dp(6), dp(10), dp(6))
    }
    private val draft = EditText(context).apply {
        hint = "你想表达，可选"
        textSize = 14f
        setPadding(dp(10), dp(4), dp(10), dp(4))
    }
    private val replies = LinearLayout(context).apply {
        orientation = VERTICAL
    }
    private var goal = "continue"
    private var tone = "balanced"
    private var aiAutoReadClipboard = true
    private var aiAutoGenerateOnOpen = true
    private var aiShowManualGenerate = false
    private var aiGenerateOnOptionTap = true
    private var lastAutoGeneratedContextText = ""

    /**
     * This block must stay below the view fields. Kotlin runs property initializers and init
     * blocks in declaration order, so moving it up would reach views that are still null.
     */
    init {
        orientation = VERTICAL
        setPadding(dp(8), dp(6), dp(8), dp(8))
        setBackgroundColor(Color.rgb(246, 247, 250))
        applyBehaviorConfig()

        // The order of these adds is the top-to-bottom stacking: status, candidates, toolbar,
        // panel host, then the key rows.
        addView(status)
        addView(candidateRow)
        addView(toolbarScroller, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        buildAiPanel()
        buildClipboardPanel()
        buildPhrasesPanel()
        buildEditPanel()
        addView(panelHost)
        addView(keyboardRows)
        // The panels are built before this first render pass, so renderPanel and renderKeyboard
        // see every panel view already in place.
        renderToolbar()
        renderPanel()
        renderKeyboard()
        refreshCandidates()
    }

    private fun chineseChatLongPressSymbols(): List<String> = listOf("；", "？", "！")

    private fun enterLongPressNewlineProfiles(): List<InputProfile> = listOf(InputProfile.TEXT)

    private fun nineKeyDirectDigits(): List<String> = listOf("0")

    private fun urlChineseSearchNineKeyEnabled(): Boolean = true

    /**
     * Each direct-key set mixes literal text such as "0" or ".com" with control tokens like
     * "paste", "backspace" and "enter". Every set shown here includes backspace and enter.
     */
    private fun directPhoneKeys(): Set<String> =
        setOf("+", "0", "-", "paste", "backspace", "enter")

    private fun directCodeKeys(): Set<String> =
        setOf("paste", "0", "backspace", "enter")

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
     * Replaces the whole state, then re-renders the candidates, toolbar and keys on every call,
     * even when only one of them changed.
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

}
