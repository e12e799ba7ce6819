/*
 * Decides what should happen to the pending composing text before each kind of keyboard event:
 * commit it first, clear it, or keep it. Every answer is fixed except the raw-text one, which
 * defers to ComposingInsertionPolicy.shouldCommitBeforeRawText. The object only returns the
 * decision and holds no state; coverageReport pins each expected answer and renders the results as
 * text.
 */
package com.fennerix.keyboard.ime

object ModeTransitionPolicy {
    /**
     * PRESERVE is returned only by beforeSymbolPanelToggle.
     */
    enum class PendingComposingAction {
        COMMIT_FIRST,
        CLEAR,
        PRESERVE,
    }

    /**
     * COMMIT_FIRST when the shared predicate accepts rawText, otherwise CLEAR; never PRESERVE. The
     * report expects "," to commit, while quick phrases, multi-line clipboard text and AI replies
     * clear.
     */
    fun beforeRawText(rawText: String): PendingComposingAction =
        if (ComposingInsertionPolicy.shouldCommitBeforeRawText(rawText)) {
            PendingComposingAction.COMMIT_FIRST
        } else {
            PendingComposingAction.CLEAR
        }

    fun beforeEditAction(): PendingComposingAction = PendingComposingAction.COMMIT_FIRST

    fun beforeVoiceInput(): PendingComposingAction = PendingComposingAction.COMMIT_FIRST

    fun beforeEnterAction(): PendingComposingAction = PendingComposingAction.COMMIT_FIRST

    fun beforeChineseModeToggle(): PendingComposingAction = PendingComposingAction.CLEAR

    fun beforeNineKeyToggle(): PendingComposingAction = PendingComposingAction.CLEAR

    fun beforeFieldChange(): PendingComposingAction = PendingComposingAction.CLEAR

    fun beforeSymbolPanelToggle(): PendingComposingAction = PendingComposingAction.PRESERVE

    /**
     * A header with passed/total over eleven checks, then one PASS or FAIL line each; appendLine
     * is skipped after the last entry, so there is no trailing newline. The four raw-text checks
     * depend on ComposingInsertionPolicy, so a change there can turn them to FAIL with this file
     * unchanged.
     */
    fun coverageReport(): String {
        val checks = listOf(
            "punctuation commits pending composing" to
                (beforeRawText(",") == PendingComposingAction.COMMIT_FIRST),
            "quick phrase clears pending composing before insertion" to
                (beforeRawText("收到，我看一下。") == PendingComposingAction.CLEAR),
            "clipboard text clears pending composing before insertion" to
                (beforeRawText("第一行\n第二行") == PendingComposingAction.CLEAR),
            "AI reply clears pending composing before insertion" to
                (beforeRawText("我在，你慢慢说。") == PendingComposingAction.CLEAR),
            "edit actions commit pending composing first" to
                (beforeEditAction() == PendingComposingAction.COMMIT_FIRST),
            "voice input commits pending composing first" to
                (beforeVoiceInput() == PendingComposingAction.COMMIT_FIRST),
            "enter commits pending composing first" to
                (beforeEnterAction() == PendingComposingAction.COMMIT_FIRST),
            "Chinese/English toggle clears pending composing" to
                (beforeChineseModeToggle() == PendingComposingAction.CLEAR),
            "9-key toggle clears pending composing" to
                (beforeNineKeyToggle() == PendingComposingAction.CLEAR),
            "field change clears pending composing" to
                (beforeFieldChange() == PendingComposingAction.CLEAR),
            "symbol panel preserves pending composing until a symbol is chosen" to
                (beforeSymbolPanelToggle() == PendingComposingAction.PRESERVE),
        )
        val passedCount = checks.count { it.second }
        return buildString {
            appendLine("Mode transition policy: $passedCount/${checks.size} PASS")
            checks.forEachIndexed { index, (name, passed) ->
                append(if (passed) "PASS " else "FAIL ")
                append(name)
                if (index != checks.lastIndex) appendLine()
            }
        }
    }
}
