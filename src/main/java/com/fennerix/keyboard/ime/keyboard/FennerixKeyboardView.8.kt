package com.fennerix.keyboard.ime.keyboard

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.TextView
import com.fennerix.keyboard.ime.InputProfile
import com.fennerix.keyboard.ime.engine.InputState

@SuppressLint("ClickableViewAccessibility")
class FennerixKeyboardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    private var listener: Listener? = null
    private var shiftOn = false
    private var nineKeyMode = false
    private var backspaceRepeating = false
    private var state = InputState("", emptyList(), true, "LocalPinyin")
    private var inputProfile = InputProfile.TEXT
    private var enterLabel = "换行"
    private val passwordDirectSymbols = listOf("@", "#", "$", "*", "!", "_", "-", ".")
    /**
     * Bound to the main looper so repeated deletes run on the UI thread, in order with touch
     * events.
     */
    private val repeatHandler = Handler(Looper.getMainLooper())

    private fun thirdLetterRow(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(actionKey(if (shiftOn) "⇧*" else "⇧", 1.25f) { listener?.onToggleShift() })
        "zxcvbnm".forEach { ch ->
            val key = if (shiftOn) ch.uppercaseChar().toString() else ch.toString()
            // The shifted character is what gets typed, but the long-press symbol is looked up by
            // the lowercase character.
            addView(actionKey(key, longText = longPressSymbols[ch.toString()]) { listener?.onLetter(key) })
        }
        addView(backspaceKey())
    }

    private fun textRow(keys: List<String>): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        keys.forEach { key -> addView(actionKey(key) { listener?.onText(key) }) }
    }

    private fun bottomRow(symbols: Boolean): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        // Each special profile builds its own row and returns early. The generic row below is
        // built only for other profiles, or whenever the symbol page is open.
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
            // A custom action label is kept. Only the default "换行" is replaced, so these fields
            // show "完成" instead of a newline label.
            addView(enterKey(if (enterLabel != "换行") enterLabel else "完成", 1.1f, false))
            return@apply
        }
        if (!symbols && inputProfile == InputProfile.URL) {
            addView(actionKey("123", 1.05f) { listener?.onToggleSymbols() })
            addView(actionKey(if (state.isChineseMode) "中" else "EN", 0.85f) { listener?.onToggleChinese() })
            if (state.isChineseMode) {
                // In the URL row the nine-key toggle appears only in Chinese mode. In English mode
                // that space goes to URL punctuation instead.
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
            passwordDirectSymbols.forEach { key ->
                val longText = when (key) {
                    "!" -> "?"
                    "$" -> "&"
                    "*" -> "~"
                    "-" -> "+"
                    "." -> "/"
                    else -> null
                }
                // Symbols with no entry in the when above get no long-press text.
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
        // On the symbol page "ABC" closes symbols here through setSymbolsOpen(false), while "#+="
        // goes through the listener toggle.
        addView(actionKey(if (symbols) "ABC" else "符", 1.05f) {
            if (symbols) setSymbolsOpen(false) else listener?.onToggleSymbols()
        })
        if (!symbols) {
            addView(actionKey(if (nineKeyMode) "QWERTY" else "9KEY", 1.25f) { listener?.onToggleNineKey() })
            addView(actionKey(if (state.isChineseMode) "中" else "EN", 1f) { listener?.onToggleChinese() })
            if (nineKeyMode) {
                addView(actionKey("0", 0.9f) { listener?.onText("0") })
            }
        } else {
            addView(actionKey("#+=", 1.15f) { listener?.onToggleSymbols() })
        }
        val comma = if (state.isChineseMode) "，" else ","
        val commaLong = if (state.isChineseMode) "；" else ";"
        val period = if (state.isChineseMode) "。" else "."
        val periodLong = if (state.isChineseMode) "？" else "?"
        addView(actionKey(comma, longText = commaLong) { listener?.onText(comma) })
        // Space narrows from 2.8 to 2.1 in nine-key mode to make room for the extra "0" key.
        addView(actionKey("空格", if (nineKeyMode) 2.1f else 2.8f, longText = if (state.isChineseMode) "！" else " ") { listener?.onSpace() })
        addView(actionKey(period, longText = periodLong) { listener?.onText(period) })
        addView(backspaceKey())
        addView(enterKey(enterLabel, 1.1f))
    }

    private fun enterKey(label: String, weight: Float, allowLongPressNewline: Boolean = true): TextView {
        // Long-pressing enter types "\n" only on the generic row, and only for the profiles
        // listed. The special-profile rows pass false, so their enter key never inserts a newline.
        val longText = if (allowLongPressNewline && inputProfile in enterLongPressNewlineProfiles()) "\n" else null
        return actionKey(label, weight = weight, longText = longText) { listener?.onEnter() }
    }

    private fun backspaceKey(): TextView =
        actionKey("⌫", 1.2f) { listener?.onBackspace() }.apply {
            setOnLongClickListener {
                startBackspaceRepeat()
                // Consuming the long press stops a plain click, and an extra delete, from also
                // firing when the finger lifts.
                true
            }
            // Stop repeating once the finger lifts or the gesture is cancelled.
            setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                    stopBackspaceRepeat()
                }
                // Returning false leaves the event to the view's own click and long-click
                // handling; this listener only watches for the gesture ending.
                false
            }
        }

    private fun startBackspaceRepeat() {
        // Guards against a second long press posting another runnable, which would run two delete
        // loops at once.
        if (backspaceRepeating) return
        backspaceRepeating = true
        repeatHandler.post(backspaceRepeat)
    }

    private fun stopBackspaceRepeat() {
        backspaceRepeating = false
        // Clearing the flag alone would not stop a runnable that is already queued, so it is
        // removed from the handler as well.
        repeatHandler.removeCallbacks(backspaceRepeat)
    }
}
