/*
 * Translates an `EditorInfo` IME action code into a Chinese label for the Enter key and a
 * `Fallback` for what pressing it does. `label` and `fallback` are separate `when` tables over the
 * same codes, so a change to one should be mirrored in the other. `coverageReport` checks the
 * pairs together and prints a pass count and one line per check.
 */
package com.fennerix.keyboard.ime

import android.view.inputmethod.EditorInfo

internal object EnterActionPolicy {
    enum class Fallback {
        ENTER_KEY,
        TAB,
        SHIFT_TAB,
        HIDE_KEYBOARD,
        INSERT_NEWLINE,
    }

    /**
     * Any code not listed, including `NONE` and `UNSPECIFIED`, gets the newline label. This holds
     * even where `fallback` returns `ENTER_KEY` for a single-line field.
     */
    fun label(action: Int): String = when (action) {
        EditorInfo.IME_ACTION_GO -> "前往"
        EditorInfo.IME_ACTION_SEARCH -> "搜索"
        EditorInfo.IME_ACTION_SEND -> "发送"
        EditorInfo.IME_ACTION_NEXT -> "下一项"
        EditorInfo.IME_ACTION_DONE -> "完成"
        EditorInfo.IME_ACTION_PREVIOUS -> "上一项"
        else -> "换行"
    }

    /**
     * Only `NONE` and `UNSPECIFIED` consult `multiline`: (`UNSPECIFIED`, true) gives
     * `INSERT_NEWLINE` and (`UNSPECIFIED`, false) gives `ENTER_KEY`. A code outside these branches
     * inserts a newline even when `multiline` is false.
     */
    fun fallback(action: Int, multiline: Boolean): Fallback = when (action) {
        EditorInfo.IME_ACTION_NONE,
        EditorInfo.IME_ACTION_UNSPECIFIED,
        ->
            if (multiline) Fallback.INSERT_NEWLINE else Fallback.ENTER_KEY
        EditorInfo.IME_ACTION_GO,
        EditorInfo.IME_ACTION_SEARCH,
        EditorInfo.IME_ACTION_SEND,
        -> Fallback.ENTER_KEY
        EditorInfo.IME_ACTION_NEXT -> Fallback.TAB
        // `DONE` hides the keyboard rather than sending a key.
        EditorInfo.IME_ACTION_DONE -> Fallback.HIDE_KEYBOARD
        EditorInfo.IME_ACTION_PREVIOUS -> Fallback.SHIFT_TAB
        else -> Fallback.INSERT_NEWLINE
    }

    /**
     * Sending from the AI reply strip always uses the Enter key, whatever the
     * editor's IME action, so it never inserts a newline.
     */
    fun aiReplySendFallback(action: Int): Fallback {
        return Fallback.ENTER_KEY
    }

    fun coverageReport(): String {
        // Most checks require both the label and the fallback for one action to match, so a
        // mismatch in either table fails that line.
        val checks = listOf(
            "send label/fallback" to (label(EditorInfo.IME_ACTION_SEND) == "发送" && fallback(EditorInfo.IME_ACTION_SEND, false) == Fallback.ENTER_KEY),
            "search label/fallback" to (label(EditorInfo.IME_ACTION_SEARCH) == "搜索" && fallback(EditorInfo.IME_ACTION_SEARCH, false) == Fallback.ENTER_KEY),
            "go label/fallback" to (label(EditorInfo.IME_ACTION_GO) == "前往" && fallback(EditorInfo.IME_ACTION_GO, false) == Fallback.ENTER_KEY),
            "done label/fallback" to (label(EditorInfo.IME_ACTION_DONE) == "完成" && fallback(EditorInfo.IME_ACTION_DONE, false) == Fallback.HIDE_KEYBOARD),
            "next label/fallback" to (label(EditorInfo.IME_ACTION_NEXT) == "下一项" && fallback(EditorInfo.IME_ACTION_NEXT, false) == Fallback.TAB),
            "previous label/fallback" to (label(EditorInfo.IME_ACTION_PREVIOUS) == "上一项" && fallback(EditorInfo.IME_ACTION_PREVIOUS, false) == Fallback.SHIFT_TAB),
            "multiline unspecified inserts newline" to (label(EditorInfo.IME_ACTION_UNSPECIFIED) == "换行" && fallback(EditorInfo.IME_ACTION_UNSPECIFIED, true) == Fallback.INSERT_NEWLINE),
            "single-line unspecified sends enter" to (fallback(EditorInfo.IME_ACTION_UNSPECIFIED, false) == Fallback.ENTER_KEY),
            "AI reply send never inserts newline" to (
                aiReplySendFallback(EditorInfo.IME_ACTION_SEND) == Fallback.ENTER_KEY &&
                    aiReplySendFallback(EditorInfo.IME_ACTION_UNSPECIFIED) == Fallback.ENTER_KEY &&
                    aiReplySendFallback(EditorInfo.IME_ACTION_NONE) == Fallback.ENTER_KEY
                ),
        )
        val passed = checks.count { it.second }
        // Output is a header such as "Enter action policy: 9/9 PASS", followed by one PASS or FAIL
        // line per check in list order.
        return buildString {
            append("Enter action policy: ")
                .append(passed)
                .append("/")
                .append(checks.size)
                .append(" PASS")
            checks.forEach { (name, ok) ->
                append('\n').append(if (ok) "PASS " else "FAIL ").append(name)
            }
        }
    }
}
