/*
 * Defines the keyboard's set of text-editing actions and three pure predicates over them, and
 * reports on them in a self-check. A caller asks whether an action needs pending composing text
 * committed first. It asks whether a set of available actions is complete, and whether clear-all
 * can still run. `coverageReport` runs those same predicates against the full enum. It returns one
 * summary line followed by a PASS or FAIL line per check.
 */
package com.fennerix.keyboard.ime

internal object EditingCapabilityPolicy {
    enum class Action {
        CURSOR_LEFT,
        CURSOR_RIGHT,
        WORD_LEFT,
        WORD_RIGHT,
        SELECT_WORD_LEFT,
        SELECT_WORD_RIGHT,
        LINE_START,
        LINE_END,
        DELETE_PREVIOUS_CHUNK,
        CLEAR_ALL,
        SELECT_ALL,
        COPY,
        CUT,
        PASTE,
    }

    /**
     * The `when` has no `else`, so adding an `Action` entry stops compilation until the entry is
     * listed here. Every current entry yields true.
     */
    fun requiresPendingComposingCommit(action: Action): Boolean =
        when (action) {
            Action.CURSOR_LEFT,
            Action.CURSOR_RIGHT,
            Action.WORD_LEFT,
            Action.WORD_RIGHT,
            Action.SELECT_WORD_LEFT,
            Action.SELECT_WORD_RIGHT,
            Action.LINE_START,
            Action.LINE_END,
            Action.DELETE_PREVIOUS_CHUNK,
            Action.CLEAR_ALL,
            Action.SELECT_ALL,
            Action.COPY,
            Action.CUT,
            Action.PASTE -> true
        }

    /**
     * True only when the given set holds every `Action` entry; an empty set gives false.
     */
    fun supportsDailyLongTextEditing(actions: Set<Action>): Boolean = actions.containsAll(Action.entries)

    /**
     * False only when select-all failed and there is no surrounding text; either path alone is
     * enough.
     */
    fun clearAllCanFallback(selectAllWorked: Boolean, hasSurroundingText: Boolean): Boolean =
        selectAllWorked || hasSurroundingText

    fun coverageReport(): String {
        // The presence checks test this full entry set, so they pass as long as the named entries
        // exist in the enum.
        val all = Action.entries.toSet()
        val checks = listOf(
            "cursor movement actions present" to all.containsAll(
                setOf(Action.CURSOR_LEFT, Action.CURSOR_RIGHT, Action.LINE_START, Action.LINE_END),
            ),
            "word-level movement and selection actions present" to all.containsAll(
                setOf(Action.WORD_LEFT, Action.WORD_RIGHT, Action.SELECT_WORD_LEFT, Action.SELECT_WORD_RIGHT),
            ),
            "text mutation actions present" to all.containsAll(
                setOf(Action.DELETE_PREVIOUS_CHUNK, Action.CLEAR_ALL, Action.PASTE),
            ),
            "clipboard edit actions present" to all.containsAll(
                setOf(Action.SELECT_ALL, Action.COPY, Action.CUT, Action.PASTE),
            ),
            "all edit actions commit pending composing first" to Action.entries.all(::requiresPendingComposingCommit),
            "daily long-text editing action set is complete" to supportsDailyLongTextEditing(all),
            "clear-all supports select-all path" to clearAllCanFallback(selectAllWorked = true, hasSurroundingText = false),
            "clear-all supports surrounding-text fallback" to clearAllCanFallback(selectAllWorked = false, hasSurroundingText = true),
        )
        val passed = checks.count { it.second }
        // For example, with all eight checks true the first line reads "Editing capability policy:
        // 8/8 PASS", then one line per check in list order.
        return buildString {
            append("Editing capability policy: ")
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
