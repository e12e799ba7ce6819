/*
 * Decides, per input profile and mode, whether a key or typed text goes into the field
 * unconverted, and which letter case Shift shows. shouldCommitRawLetter gates committedLetter, and
 * directFieldKeepsEnglish gates directFieldAcceptsRawText. coverageReport runs fixed samples
 * through these functions and reports PASS or FAIL for each.
 */
package com.fennerix.keyboard.ime

/**
 * Rules for raw English direct input and Shift behavior.
 *
 * In English direct mode, single letter keys are committed as typed; Shift
 * selects the letter case shown on the key.
 */
object DirectInputPolicy {
    /**
     * True only outside Chinese mode, and only for a key that is exactly one UTF-16 char and a
     * letter; digits, symbols and multi-char keys such as "ab" give false.
     */
    fun shouldCommitRawLetter(chineseMode: Boolean, key: String): Boolean =
        !chineseMode && key.length == 1 && key[0].isLetter()

    /**
     * An empty string means nothing is committed. Otherwise the key is returned unchanged, so its
     * case is whatever the caller passed.
     */
    fun committedLetter(chineseMode: Boolean, key: String): String {
        if (!shouldCommitRawLetter(chineseMode, key)) return ""
        return key
    }

    fun shiftLabel(letter: Char, shiftOn: Boolean): String =
        (if (shiftOn) letter.uppercaseChar() else letter.lowercaseChar()).toString()

    /**
     * Every profile except TEXT counts as a direct field.
     */
    fun directFieldKeepsEnglish(profile: InputProfile): Boolean =
        profile != InputProfile.TEXT

    /**
     * Blank text and TEXT are rejected first. Each other profile then needs every condition in its
     * branch, checked only as character or substring presence. The when has no else, so a new
     * InputProfile value needs its own branch here.
     */
    fun directFieldAcceptsRawText(profile: InputProfile, text: String): Boolean {
        if (!directFieldKeepsEnglish(profile) || text.isBlank()) return false
        return when (profile) {
            // All four kinds are required: "Sample@123_abc!" passes, while "sample@123" fails
            // because it has no uppercase letter.
            InputProfile.PASSWORD ->
                text.any { it.isUpperCase() } &&
                    text.any { it.isLowerCase() } &&
                    text.any { it.isDigit() } &&
                    listOf("@", "_", "-", "!", "#").any { text.contains(it) }
            InputProfile.EMAIL ->
                text.contains("@") && text.contains(".") && text.any { it.isLowerCase() }
            InputProfile.URL ->
                text.startsWith("http") && text.contains("://") && text.contains(".")
            // Needs a letter plus one separator: "sample_user-01" passes, while "user01" fails.
            InputProfile.ACCOUNT ->
                text.any { it.isLetter() } && listOf("_", "-", "@", ".").any { text.contains(it) }
            // The final check character may be a digit or an X, as in "...002X".
            InputProfile.ID ->
                text.any { it.isDigit() }
            // One digit is enough, so mixed text such as "a1" passes for any of these four
            // profiles.
            InputProfile.PHONE,
            InputProfile.CODE,
            InputProfile.NUMBER,
            InputProfile.DATETIME -> text.any { it.isDigit() }
            // Never reached, because the early return already rejects TEXT; the branch keeps the
            // when exhaustive.
            InputProfile.TEXT -> false
        }
    }

    fun coverageReport(): String {
        val checks = listOf(
            "lowercase English direct mode commits raw letter" to (committedLetter(false, "a") == "a"),
            "uppercase Shift direct mode commits uppercase raw letter" to (committedLetter(false, "A") == "A"),
            "Chinese mode does not raw-commit letters" to committedLetter(true, "a").isBlank(),
            "Shift labels lowercase when off" to (shiftLabel('x', false) == "x"),
            "Shift labels uppercase when on" to (shiftLabel('x', true) == "X"),
            "password accepts mixed-case raw text and symbols" to directFieldAcceptsRawText(InputProfile.PASSWORD, "Sample@123_abc!"),
            "email accepts raw address" to directFieldAcceptsRawText(InputProfile.EMAIL, "name+test@example.com"),
            "URL accepts raw address" to directFieldAcceptsRawText(InputProfile.URL, "https://example.com/path?q=1"),
            "account accepts raw username" to directFieldAcceptsRawText(InputProfile.ACCOUNT, "sample_user-01"),
            "ID accepts raw certificate suffix" to directFieldAcceptsRawText(InputProfile.ID, "11010519491231002X"),
            "phone accepts raw digits" to directFieldAcceptsRawText(InputProfile.PHONE, "13800001111"),
            "code accepts raw digits" to directFieldAcceptsRawText(InputProfile.CODE, "123456"),
            "date-time accepts raw structured text" to directFieldAcceptsRawText(InputProfile.DATETIME, "2026-06-14 18:30"),
            "direct fields stay English/raw except URL controlled search toggle" to listOf(
                InputProfile.PASSWORD,
                InputProfile.EMAIL,
                InputProfile.URL,
                InputProfile.ACCOUNT,
                InputProfile.ID,
                InputProfile.PHONE,
                InputProfile.CODE,
                InputProfile.NUMBER,
                InputProfile.DATETIME
            ).all { directFieldKeepsEnglish(it) }
        )
        // The header counts passed checks against all checks, then lists each check by name.
        val passed = checks.count { it.second }
        return buildString {
            append("Direct input and Shift: ").append(passed).append("/").append(checks.size).append(" PASS")
            checks.forEach { (name, ok) ->
                append('\n').append(if (ok) "PASS " else "FAIL ").append(name)
            }
        }
    }
}
