package com.fennerix.keyboard.ime.keyboard

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.TextView
import com.fennerix.keyboard.ime.InputProfile

class FennerixKeyboardView(context: Context) : LinearLayout(context) {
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

    private var aiShowManualGenerate: Boolean = false
    private var listener: Listener? = null
    private var inputProfile: InputProfile = InputProfile.TEXT
    private var aiAutoReadClipboard: Boolean = true
    private var aiAutoGenerateOnOpen: Boolean = true
    private var aiGenerateOnOptionTap: Boolean = true

    private fun toolKey(text: String, selected: Boolean, onClick: () -> Unit): TextView {
        return actionKey(text, 0f, 34, onClick = onClick).apply {
            minWidth = dp(toolbarKeyWidth(text))
            textSize = if (isCompactLayout()) 12f else 13f
            typeface = if (selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            background = keyBackground(selected)
        }
    }

    private fun actionKey(
        text: String,
        weight: Float = 1f,
        minHeight: Int = keyHeight(),
        longText: String? = null,
        onClick: (() -> Unit)? = null
    ): TextView {
        // Each key gets its own flag, captured by the click, long-click and touch listeners below.
        // A click that arrives after a handled long press is swallowed once, so the long-press
        // text is never followed by the tap action.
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
                // Clearing the flag on ACTION_DOWN keeps a stale flag from a gesture that produced
                // no click from eating the next real tap. Returning false leaves normal click and
                // long-click detection running.
                setOnTouchListener { _, event ->
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        longPressConsumed = false
                    }
                    false
                }
            }
            // A positive weight uses width 0 so the weight alone shares out the row. toolKey
            // passes 0f, so tool keys wrap their content instead and rely on minWidth.
            layoutParams = LayoutParams(if (weight > 0f) 0 else LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, weight).apply {
                setMargins(dp(2), dp(2), dp(2), dp(2))
            }
        }
    }

    private fun keyBackgroundShape(color: Int, stroke: Int): GradientDrawable {
        return GradientDrawable().apply {
            cornerRadius = dp(7).toFloat()
            setColor(color)
            // The stroke width is 1 raw pixel, not dp, so it stays hairline on every density.
            setStroke(1, stroke)
        }
    }

    private fun keyBackground(selected: Boolean): StateListDrawable {
        val normal = if (selected) Color.rgb(255, 232, 239) else Color.WHITE
        val stroke = if (selected) Color.rgb(234, 75, 116) else Color.rgb(222, 226, 232)
        return StateListDrawable().apply {
            // The pressed state must come before the empty state set. StateListDrawable uses the
            // first matching entry, and an empty set matches every state.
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
     * Truncates toward zero: at density 2.75, dp(7) = 19.25, which becomes 19 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun label(text: String, size: Float): TextView {
        return TextView(context).apply {
            this.text = text
            // Ultra-compact labels shrink by one point but never below 11: 13 becomes 12, and 11.5
            // becomes 11.
            textSize = if (isUltraCompactLayout()) (size - 1f).coerceAtLeast(11f) else size
            setTextColor(Color.rgb(69, 75, 84))
            gravity = Gravity.CENTER_VERTICAL
            minHeight = dp(if (isUltraCompactLayout()) 22 else 28)
        }
    }

    private fun isCompactLayout(): Boolean {
        val configuration = resources.configuration
        return (configuration.screenHeightDp in 1..620) ||
            configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    /**
     * Every ultra-compact layout is also compact, because 1..520 lies inside 1..620 and landscape
     * counts for both. The size tables below therefore test ultra-compact first. The range starts
     * at 1 so that a screenHeightDp of 0 (undefined) does not count as compact.
     */
    private fun isUltraCompactLayout(): Boolean {
        val configuration = resources.configuration
        return (configuration.screenHeightDp in 1..520) ||
            configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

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
     * Width depends on character count. "AI" has 2 characters and gets 38, 42 or 48 dp.
     */
    private fun toolbarKeyWidth(text: String): Int {
        val base = when {
            text.length <= 2 -> if (isUltraCompactLayout()) 38 else if (isCompactLayout()) 42 else 48
            text.length <= 3 -> if (isUltraCompactLayout()) 46 else if (isCompactLayout()) 52 else 60
            else -> if (isUltraCompactLayout()) 56 else if (isCompactLayout()) 62 else 72
        }
        return base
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
     * Every panel except NONE is height-capped.
     */
    private fun panelUsesHeightCap(panel: Panel): Boolean {
        return panel == Panel.AI ||
            panel == Panel.CLIPBOARD ||
            panel == Panel.PHRASES ||
            panel == Panel.EDIT
    }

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
     * Returns the names of failed ordering and label checks; an empty list means the AI panel lead
     * order holds. Replies and rail actions must both come before the incoming context.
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
     * Each floor equals the ultra-compact value in its size table, so lowering any table entry
     * below it is reported here.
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

    private fun compactPanelBudgetFailures(): List<String> {
        val failures = mutableListOf<String>()
        // 112 dp is the lowest allowed cap, and compact layouts may not exceed 156, the compact
        // panelMaxHeight value.
        if (panelMaxHeight() < 112) failures += "panelMaxHeightTooSmall=${panelMaxHeight()}"
        if (isCompactLayout() && panelMaxHeight() > 156) failures += "compactPanelMaxHeight=${panelMaxHeight()}"
        if (!panelUsesHeightCap(Panel.AI)) failures += Panel.AI.name
        if (!panelUsesHeightCap(Panel.CLIPBOARD)) failures += Panel.CLIPBOARD.name
        if (!panelUsesHeightCap(Panel.PHRASES)) failures += Panel.PHRASES.name
        if (!panelUsesHeightCap(Panel.EDIT)) failures += Panel.EDIT.name
        return failures
    }

    /**
     * The defaults of the fields above are what this check requires: auto-read, auto-generate and
     * generate-on-tap on, and the manual generate button hidden. Context is expected to be trimmed
     * and cut to 220 characters, so a 300-character input must come back at length 220.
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
        val candidateHeightValue = candidateHeight() + 2
        val toolbarHeightValue = 36
        val rowsHeightValue = keyHeight() * 4
        val rowMarginsValue = 16
        return candidateHeightValue + toolbarHeightValue + rowsHeightValue + rowMarginsValue
    }

    /**
     * With the panel cap added this gives 218+128 = 346 (limit 360) for ultra-compact and 238+156
     * = 394 (limit 405) for compact.
     */
    private fun compactExpandedKeyboardHeightEstimate(): Int {
        return compactKeyboardHeightEstimate() + panelMaxHeight()
    }

    private fun compactKeyboardBudgetFailures(): List<String> {
        val failures = mutableListOf<String>()
        if (isUltraCompactLayout() && compactKeyboardHeightEstimate() > 220) failures += "ultraCompactKeyboard=${compactKeyboardHeightEstimate()}"
        if (isUltraCompactLayout() && compactExpandedKeyboardHeightEstimate() > 360) failures += "ultraCompactExpanded=${compactExpandedKeyboardHeightEstimate()}"
        if (isCompactLayout() && compactKeyboardHeightEstimate() > 245) failures += "compactKeyboard=${compactKeyboardHeightEstimate()}"
        if (isCompactLayout() && compactExpandedKeyboardHeightEstimate() > 405) failures += "compactExpanded=${compactExpandedKeyboardHeightEstimate()}"
        return failures
    }

    private fun profileLabel(): String {
        // The when has no else branch, so a new InputProfile value needs a label here before this
        // compiles.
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
     * For example "PASS name", or "FAIL name missing=a b" with the missing items separated by
     * spaces.
     */
    private fun coverageLine(name: String, missing: List<String>): String {
        return if (missing.isEmpty()) "PASS $name" else "FAIL $name missing=${missing.joinToString(" ")}"
    }

    private fun goalDisplayName(value: String): String {
        // Any unknown goal key falls back to the default "帮你回" label.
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
        // Any unknown tone key falls back to the default "心弦" label.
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

    private fun aiReplyActionLabels(): Set<String> = setOf("插首条", "插入发送", "复制首条", "换一批", "读剪贴", "清空")

    private fun aiReplyCardActionLabels(): Set<String> = setOf("插入", "发送", "复制")

    private fun aiFrontRowLabels(): Set<String> = setOf("帮你回", "高情商", "撒娇", "拒绝")

    private fun aiGoalLabels(): Set<String> = setOf("帮你回", "接着聊", "升温", "邀约", "安抚", "道歉", "拒绝", "夸人", "催促")

    private fun aiToneLabels(): Set<String> = setOf("心弦", "高情商", "幽默", "真诚", "高冷", "撒娇", "坚定", "克制")

    /**
     * Keeps the order of required. A duplicate in required is listed again if it is missing.
     */
    private fun missingFrom(available: Set<String>, required: List<String>): List<String> {
        return required.filterNot { it in available }
    }

    private enum class Panel {
        NONE,
        AI,
        CLIPBOARD,
        PHRASES,
        EDIT
    }
}
