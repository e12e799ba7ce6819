package com.fennerix.keyboard.ime.keyboard

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import com.fennerix.keyboard.ime.InputProfile
import com.fennerix.keyboard.ime.engine.InputState

class FennerixKeyboardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?
) : LinearLayout(context, attrs) {

    var listener: Listener? = null
    private var state = InputState("", emptyList(), true, "LocalPinyin")
    private var shiftOn = false
    private var nineKeyMode = false
    private var symbolsOpen = false
    private var symbolPage = 0
    private var inputProfile: InputProfile = InputProfile.TEXT
    private var enterLabel: String = "换行"

    private val candidateRow: LinearLayout
    private val keyboardRows = LinearLayout(context)

    private fun refreshCandidates() {
        // The row is rebuilt from scratch on every refresh, so old candidate keys never linger.
        candidateRow.removeAllViews()
        // With no composing text, the label shows the current language mode instead.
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
            val candidateKey = actionKey(candidate, weight = 0f, height = 34) {
                // The listener receives the position in state.candidates, not the candidate text.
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
        // Zero width with weight 1 lets the scroller take whatever space the prefix label and the
        // two paging keys leave.
        candidateRow.addView(scroller, LayoutParams(0, dp(candidateHeight() + 2), 1f))
        candidateRow.addView(actionKey("‹", weight = 0f, height = pageKeyHeight()) {
            // The click checks paging again because the dimmed alpha is only visual; a tap on a
            // disabled arrow does nothing.
            if (state.canPageBackward) listener?.onCandidatePageUp()
        }.apply {
            alpha = if (state.canPageBackward) 1f else 0.32f
            minWidth = dp(34)
        })
        candidateRow.addView(actionKey("›", weight = 0f, height = pageKeyHeight()) {
            if (state.canPageForward) listener?.onCandidatePageDown()
        }.apply {
            alpha = if (state.canPageForward) 1f else 0.32f
            minWidth = dp(34)
        })
    }

    private fun renderKeyboard() {
        keyboardRows.removeAllViews()
        // The symbols panel overrides every other layout; the early return keeps the profile
        // keyboards from being appended below it.
        if (symbolsOpen) {
            // An out-of-range page index is clamped to the nearest valid page, e.g. 5 with three
            // pages gives page 2, so a stale index never throws.
            val page = symbolPages[symbolPage.coerceIn(symbolPages.indices)]
            page.forEach { row -> keyboardRows.addView(textRow(row)) }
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
            // These profiles skip the candidate-style letter layout's plain form and add a digit
            // row above the letters.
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

    private fun renderCodeKeyboard() {
        keyboardRows.addView(textRow(listOf("1", "2", "3")))
        keyboardRows.addView(textRow(listOf("4", "5", "6")))
        keyboardRows.addView(textRow(listOf("7", "8", "9")))
        keyboardRows.addView(LinearLayout(context).apply {
            orientation = HORIZONTAL
            addView(actionKey("粘贴", weight = 1f) {
                // A blank clipboard result is ignored rather than sending an empty string.
                clipboardVerificationCodeOrText().takeIf { it.isNotBlank() }?.let { listener?.onText(it) }
            })
            addView(actionKey("0") { listener?.onText("0") })
            addView(backspaceKey())
            addView(enterKey(directEnterLabel(), 1.2f, false))
        })
    }

    private fun renderNumberKeyboard() {
        keyboardRows.addView(textRow(listOf("1", "2", "3")))
        keyboardRows.addView(textRow(listOf("4", "5", "6")))
        keyboardRows.addView(textRow(listOf("7", "8", "9")))
        keyboardRows.addView(LinearLayout(context).apply {
            orientation = HORIZONTAL
            addView(actionKey(".") { listener?.onText(".") })
            addView(actionKey("0") { listener?.onText("0") })
            addView(actionKey("-", longPress = ",") { listener?.onText("-") })
            addPasteKey { clipboardNumberOrText() }
            addView(backspaceKey())
            addView(enterKey(directEnterLabel(), 1.2f, false))
        })
    }

    private fun renderDateTimeKeyboard() {
        keyboardRows.addView(textRow(listOf("1", "2", "3")))
        keyboardRows.addView(textRow(listOf("4", "5", "6")))
        keyboardRows.addView(textRow(listOf("7", "8", "9")))
        keyboardRows.addView(LinearLayout(context).apply {
            orientation = HORIZONTAL
            addView(actionKey("/", longPress = ".") { listener?.onText("/") })
            addView(actionKey("0") { listener?.onText("0") })
            addView(actionKey(":", longPress = " ") { listener?.onText(":") })
            addView(actionKey("-", longPress = ".") { listener?.onText("-") })
            addPasteKey { clipboardDateTimeOrText() }
            addView(backspaceKey())
            addView(enterKey(directEnterLabel(), 1.2f, false))
        })
    }

    // Direct-entry keyboards show "done" instead of the default "newline" label.
    private fun directEnterLabel(): String = if (enterLabel == "换行") "完成" else enterLabel

    /**
     * Both paste keys drop blank text; each keyboard passes its own source to pick a matching
     * clipboard value.
     */
    private fun LinearLayout.addPasteKey(source: () -> String = { clipboardText() }) {
        addView(actionKey("粘贴", weight = 1.05f) {
            val text = source()
            if (text.isNotBlank()) listener?.onText(text)
        })
    }

    private fun LinearLayout.addCompactPasteKey(source: () -> String = { clipboardText() }) {
        addView(actionKey("粘", weight = 0.85f, longPress = "粘贴") {
            val text = source()
            if (text.isNotBlank()) listener?.onText(text)
        })
    }

    private fun renderDirectTextKeyboard() {
        keyboardRows.addView(textRow(listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0")))
        keyboardRows.addView(letterRow("qwertyuiop"))
        keyboardRows.addView(letterRow("asdfghjkl"))
        keyboardRows.addView(thirdLetterRow())
        keyboardRows.addView(bottomRow(symbols = false))
    }

    private fun nineKeyRow(keys: List<String>): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL
        keys.forEach { key ->
            val digit = key.take(1)
            addView(actionKey(key, height = if (isCompactLayout()) 44 else 52, longPress = digit) {
                // "1" carries no letters, so it is typed directly; every other key goes through
                // onNineKeyDigit.
                if (digit == "1") listener?.onText("1") else listener?.onNineKeyDigit(digit)
            })
        }
    }

    private fun letterRow(keys: String): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL
        keys.forEach { key ->
            val onScreen = if (shiftOn) key.uppercaseChar().toString() else key.toString()
            // Long-press symbols are looked up by the lowercase letter, so shift does not change
            // them.
            addView(actionKey(onScreen, longPress = longPressSymbols[key.toString()]) { listener?.onLetter(onScreen) })
        }
    }

}
