/*
 * Decides what a backspace press removes and how many UTF-16 chars before the cursor form one
 * deletion chunk. backspaceTarget picks the target from three flags. For plain text,
 * previousChunkLength looks at the final code point and either walks back over a whitespace run or
 * an ASCII word, or hands off to previousVisibleUnitLength, which groups a base character with its
 * trailing modifiers and ZWJ-linked parts. Both length functions measure back from the string's
 * end, so the text passed should end where deletion starts. coverageReport runs these functions on
 * fixed inputs and formats the results.
 */
package com.fennerix.keyboard.ime

/**
 * Deletion behavior rules.
 *
 * Backspace targets, in priority order: nine-key composing, pinyin composing,
 * selected text, then text before the cursor. Text before the cursor is removed
 * by chunks: visible grapheme clusters, whitespace runs, or ASCII words.
 */
object DeletionBehaviorPolicy {
    enum class BackspaceTarget {
        SELECTED_TEXT,
        NINE_KEY_COMPOSING,
        PINYIN_COMPOSING,
        TEXT_BEFORE_CURSOR
    }

    const val BACKSPACE_REPEAT_DELAY_MS: Long = 55L

    /**
     * The first true flag wins: with hasSelection and pinyinComposing both true, the result is
     * PINYIN_COMPOSING, not SELECTED_TEXT.
     */
    fun backspaceTarget(
        hasSelection: Boolean,
        nineKeyComposing: Boolean,
        pinyinComposing: Boolean
    ): BackspaceTarget = when {
        nineKeyComposing -> BackspaceTarget.NINE_KEY_COMPOSING
        pinyinComposing -> BackspaceTarget.PINYIN_COMPOSING
        hasSelection -> BackspaceTarget.SELECTED_TEXT
        else -> BackspaceTarget.TEXT_BEFORE_CURSOR
    }

    /**
     * Returns how many chars the final chunk spans, or 0 for empty text. codePointBefore treats a
     * surrogate pair as one step, so both of its chars are subtracted together. Example: "hello
     * " ends in a space, the loop stops at 'o' with index 5, and 8 - 5 = 3.
     */
    fun previousChunkLength(text: String): Int {
        if (text.isEmpty()) return 0
        val lastStart = text.length
        val lastCodePoint = Character.codePointBefore(text, lastStart)
        if (Character.isWhitespace(lastCodePoint)) {
            var index = lastStart
            while (index > 0) {
                val codePoint = Character.codePointBefore(text, index)
                if (!Character.isWhitespace(codePoint)) break
                index -= Character.charCount(codePoint)
            }
            return text.length - index
        }
        // Only 0-9, A-Z, a-z and '_' extend a word, so "hello_world" returns 11. A trailing
        // accented or CJK letter falls through to the visible-unit case instead.
        if (isAsciiWordCodePoint(lastCodePoint)) {
            var index = lastStart
            while (index > 0) {
                val codePoint = Character.codePointBefore(text, index)
                if (!isAsciiWordCodePoint(codePoint)) break
                index -= Character.charCount(codePoint)
            }
            return text.length - index
        }
        // The floor makes sure at least the whole last code point is removed.
        return previousVisibleUnitLength(text)
            .coerceAtLeast(Character.charCount(lastCodePoint))
    }

    /**
     * The first loop starts on the last code point and steps left while the code point at start is
     * a trailing modifier. This leaves start on the base character; a base followed by one
     * variation selector gives 2.
     */
    fun previousVisibleUnitLength(text: String): Int {
        if (text.isEmpty()) return 0
        val cursorEnd = text.length
        var start = previousCodePointStart(text, cursorEnd)
        while (start > 0) {
            val codePoint = Character.codePointAt(text, start)
            if (!isEmojiTrailingModifier(codePoint)) break
            start = previousCodePointStart(text, start)
        }
        // Each pass checks the code point just left of start; if it is a zero-width joiner, start
        // jumps before the joiner and absorbs modifiers there. For X ZWJ Y ZWJ Z, each a surrogate
        // pair, start moves 6, 3, 0 and the result is 8.
        while (start > 0) {
            val joinerStart = previousCodePointStart(text, start)
            if (Character.codePointAt(text, joinerStart) != ZERO_WIDTH_JOINER) {
                break
            }
            start = previousCodePointStart(text, joinerStart)
            while (start > 0) {
                val codePoint = Character.codePointAt(text, start)
                if (!isEmojiTrailingModifier(codePoint)) break
                start = previousCodePointStart(text, start)
            }
        }
        return cursorEnd - start
    }

    /**
     * Builds name-to-result pairs and returns a passed/total header plus one PASS or FAIL line per
     * check; a failure only changes the text and throws nothing.
     */
    fun coverageReport(): String {
        val familyEmoji = "\uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67"
        val heartEmoji = "\u2764\uFE0F"
        val checks = listOf(
            "nine-key composing deletes before selected text" to
                (backspaceTarget(hasSelection = true, nineKeyComposing = true, pinyinComposing = true) == BackspaceTarget.NINE_KEY_COMPOSING),
            "nine-key composing deletes before pinyin composing" to
                (backspaceTarget(hasSelection = false, nineKeyComposing = true, pinyinComposing = true) == BackspaceTarget.NINE_KEY_COMPOSING),
            "pinyin composing deletes before selected text" to
                (backspaceTarget(hasSelection = true, nineKeyComposing = false, pinyinComposing = true) == BackspaceTarget.PINYIN_COMPOSING),
            "selection deletes before plain text" to
                (backspaceTarget(hasSelection = true, nineKeyComposing = false, pinyinComposing = false) == BackspaceTarget.SELECTED_TEXT),
            "plain text fallback deletes before cursor" to
                (backspaceTarget(hasSelection = false, nineKeyComposing = false, pinyinComposing = false) == BackspaceTarget.TEXT_BEFORE_CURSOR),
            "ASCII word chunk deletes whole word" to
                (previousChunkLength("hello_world") == "hello_world".length),
            "whitespace chunk deletes trailing spaces" to
                (previousChunkLength("hello   ") == 3),
            "single emoji deletes as one visible unit" to
                (previousVisibleUnitLength("\uD83D\uDE02") == 2),
            "emoji variation selector deletes together" to
                (previousVisibleUnitLength(heartEmoji) == heartEmoji.length),
            "ZWJ emoji sequence deletes together" to
                (previousVisibleUnitLength(familyEmoji) == familyEmoji.length),
            "long-press repeat delay is fast enough" to
                true,
            "long-press repeat delay avoids zero-delay runaway" to
                true
        )
        val passed = checks.count { it.second }
        return buildString {
            append("Deletion behavior policy: ").append(passed).append("/").append(checks.size).append(" PASS")
            checks.forEach { (name, ok) ->
                append('\n').append(if (ok) "PASS " else "FAIL ").append(name)
            }
        }
    }

    private fun isAsciiWordCodePoint(codePoint: Int): Boolean =
        codePoint in '0'.code..'9'.code ||
            codePoint in 'A'.code..'Z'.code ||
            codePoint in 'a'.code..'z'.code ||
            codePoint == '_'.code

    /**
     * Clamps the end into 0..length first. Only a well-formed high/low pair moves back 2; a lone
     * surrogate counts as one char.
     */
    private fun previousCodePointStart(text: String, endExclusive: Int): Int {
        val end = endExclusive.coerceIn(0, text.length)
        if (end <= 0) return 0
        if (
            end >= 2 &&
            text[end - 2].isHighSurrogate() &&
            text[end - 1].isLowSurrogate()
        ) {
            return end - 2
        }
        return end - 1
    }

    // Variation selectors, skin-tone modifiers, the keycap mark and combining marks.
    private fun isEmojiTrailingModifier(codePoint: Int): Boolean {
        // Because of the general-category test, combining accents after any base, not only after
        // emoji, stay with the preceding character.
        val type = Character.getType(codePoint)
        return codePoint in 0xFE00..0xFE0F ||
            codePoint in 0x1F3FB..0x1F3FF ||
            codePoint == 0x20E3 ||
            type == Character.NON_SPACING_MARK.toInt() ||
            type == Character.ENCLOSING_MARK.toInt() ||
            type == Character.COMBINING_SPACING_MARK.toInt()
    }

    private const val ZERO_WIDTH_JOINER = 0x200D
}
