package com.fennerix.keyboard.ime

/**
 * Insertion policy for raw text entry points: decides whether composing
 * text should be committed before the raw text is inserted.
 */
object ComposingInsertionPolicy {
    /**
     * Returns true if [rawText] is a single code point that is not a letter,
     * digit, whitespace or emoji-like character (for example a comma).
     * Everything else, including phrases, emoji and multi-line text,
     * returns false.
     */
    fun shouldCommitBeforeRawText(rawText: String): Boolean {
        // Blank input is rejected first, so empty text, a space or a tab never commits composing.
        if (rawText.isBlank()) return false
        val codePointCount = rawText.codePointCount(0, rawText.length)
        // Counts code points rather than chars, so a surrogate-pair emoji such as "😂" (two chars)
        // counts as one and reaches the emoji check.
        if (codePointCount != 1) return false
        val codePoint = rawText.codePointAt(0)
        // Letters include CJK characters, so a single Chinese character does not commit composing.
        if (Character.isLetterOrDigit(codePoint)) return false
        if (Character.isWhitespace(codePoint)) return false
        if (isEmojiLike(codePoint)) return false
        return true
    }

    fun coverageReport(): String {
        val checks = listOf(
            "single Chinese comma commits composing first" to shouldCommitBeforeRawText("，"),
            "single ASCII comma commits composing first" to shouldCommitBeforeRawText(","),
            "quick phrase does not auto-commit composing" to !shouldCommitBeforeRawText("收到，我看一下。"),
            "clipboard multi-line text does not auto-commit composing" to !shouldCommitBeforeRawText("第一行\n第二行"),
            "AI reply does not auto-commit composing" to !shouldCommitBeforeRawText("我在，你慢慢说。"),
            "emoji does not auto-commit composing" to !shouldCommitBeforeRawText("😂"),
            "space is handled by space key policy" to !shouldCommitBeforeRawText(" "),
            "letter text does not auto-commit composing" to !shouldCommitBeforeRawText("a")
        )
        val passed = checks.count { it.second }
        return buildString {
            append("Raw text insertion policy: ").append(passed).append("/").append(checks.size).append(" PASS")
            checks.forEach { (name, ok) ->
                append('\n').append(if (ok) "PASS " else "FAIL ").append(name)
            }
        }
    }

    /**
     * Code points outside these ranges count as punctuation-like here and will commit composing;
     * 0xFE0F alone is also excluded.
     */
    private fun isEmojiLike(codePoint: Int): Boolean {
        return codePoint in 0x1F000..0x1FAFF ||
            codePoint in 0x2600..0x27BF ||
            codePoint == 0xFE0F
    }
}
