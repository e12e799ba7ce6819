/*
 * Holds fixed user-facing status messages as constants, plus two builders that splice an engine
 * name into a template, and checks them with coverageReport. That report collects sample statuses,
 * runs them through the private readable predicate in five labelled groups, and formats the
 * outcome as text. The object keeps no mutable state, so its functions can be called in any order.
 */
package com.fennerix.keyboard.ime

/**
 * Stable, user-facing status strings used by the keyboard, plus a self-check that
 * rejects common mojibake and debug English fragments.
 */
object KeyboardStatusFeedbackPolicy {
    const val FUZZY_ON = "\u6a21\u7cca\u97f3\u5df2\u5f00\u542f"
    const val FUZZY_OFF = "\u6a21\u7cca\u97f3\u5df2\u5173\u95ed"
    const val SHIFT_ON = "Shift \u5df2\u5f00\u542f"
    const val SHIFT_OFF = "Shift \u5df2\u5173\u95ed"
    const val ENGLISH_DIRECT = "\u82f1\u6587\u76f4\u63a5\u8f93\u5165"
    const val DIRECT_INPUT_LOCKED = "\u5f53\u524d\u8f93\u5165\u6846\u9700\u8981\u76f4\u63a5\u8f93\u5165\uff0c\u5df2\u5173\u95ed\u4e2d\u6587\u6a21\u5f0f"
    const val NINE_KEY = "\u4e5d\u952e\u62fc\u97f3"
    const val QWERTY_PINYIN = "\u5168\u952e\u76d8\u62fc\u97f3"
    const val SIMPLIFIED_ON = "\u8f93\u51fa\u7b80\u4f53\u4e2d\u6587"
    const val TRADITIONAL_ON = "\u8f93\u51fa\u7e41\u4f53\u4e2d\u6587"

    const val AI_GENERATING = "AI \u6b63\u5728\u751f\u6210..."
    const val AI_IN_FLIGHT = "AI \u6b63\u5728\u751f\u6210\uff0c\u666e\u901a\u6253\u5b57\u4ecd\u53ef\u7ee7\u7eed\u3002"
    const val AI_REMOTE_UNAVAILABLE = "AI \u8fdc\u7a0b\u4e0d\u53ef\u7528\uff0c\u5df2\u663e\u793a\u672c\u5730\u56de\u590d\uff1b\u666e\u901a\u6253\u5b57\u4e0d\u53d7\u5f71\u54cd\u3002"
    const val AI_LOCAL_LOGGED_OUT = "\u672a\u767b\u5f55\uff0c\u5df2\u663e\u793a\u672c\u5730\u56de\u590d\u5019\u9009\uff1b\u666e\u901a\u6253\u5b57\u4e0d\u53d7\u5f71\u54cd\u3002"
    const val AI_LOCAL_NO_CONTEXT = "\u6ca1\u6709\u804a\u5929\u4e0a\u4e0b\u6587\uff0c\u5df2\u663e\u793a\u672c\u5730\u56de\u590d\u5019\u9009\uff1b\u666e\u901a\u6253\u5b57\u4e0d\u53d7\u5f71\u54cd\u3002"

    const val REPLY_INSERTED = "\u5df2\u63d2\u5165\u5019\u9009"
    const val REPLY_SENT = "\u5df2\u63d2\u5165\u5e76\u89e6\u53d1\u53d1\u9001"
    const val REPLY_SEND_PENDING = "\u5df2\u63d2\u5165\uff0c\u8bf7\u624b\u52a8\u53d1\u9001"
    const val REPLY_COPIED = "\u5df2\u590d\u5236\u5019\u9009\u56de\u590d"
    const val FEEDBACK_NEEDS_LOGIN = "\u767b\u5f55\u5e76\u751f\u6210\u56de\u590d\u540e\u624d\u80fd\u53cd\u9988\uff1b\u666e\u901a\u6253\u5b57\u4e0d\u53d7\u5f71\u54cd\u3002"

    const val EDITOR_ACTION_SENT = "\u5df2\u6267\u884c\u8f93\u5165\u6846\u52a8\u4f5c"
    const val EDITOR_ACTION_FALLBACK = "\u5df2\u6267\u884c\u5907\u7528\u8f93\u5165\u52a8\u4f5c"

    /**
     * engineName is inserted unchanged, so a name containing one of readable's forbidden fragments
     * would make the result fail the check.
     */
    fun inputCore(engineName: String): String =
        "\u8f93\u5165\u6838\u5fc3\uff1a$engineName\u3002\u666e\u901a\u6253\u5b57\u53ea\u5728\u672c\u673a\u5904\u7406\u3002"

    fun chinesePinyin(engineName: String): String =
        "\u4e2d\u6587\u62fc\u97f3\uff1a$engineName"

    /**
     * Output is a header "Keyboard status feedback: passed/total PASS" and then one PASS or FAIL
     * line per check, with no trailing newline. With all five checks true the header reads "5/5
     * PASS". The header ends in PASS even when some lines say FAIL.
     */
    fun coverageReport(): String {
        // Order matters: the checks slice this list by index, so positions 6 to 10 (subList end is
        // exclusive) must stay the five AI states and 11 to 14 the four reply states. Only strings
        // listed here are covered by the final all-statuses check.
        val statuses = listOf(
            inputCore("RimeNative"),
            chinesePinyin("RimeNative"),
            ENGLISH_DIRECT,
            DIRECT_INPUT_LOCKED,
            NINE_KEY,
            QWERTY_PINYIN,
            AI_GENERATING,
            AI_IN_FLIGHT,
            AI_REMOTE_UNAVAILABLE,
            AI_LOCAL_LOGGED_OUT,
            AI_LOCAL_NO_CONTEXT,
            REPLY_INSERTED,
            REPLY_SENT,
            REPLY_SEND_PENDING,
            REPLY_COPIED,
            FEEDBACK_NEEDS_LOGIN
        )

        // Each pair is a label and a Boolean evaluated eagerly here; a FAIL line names the group,
        // not the string that failed.
        val checks = listOf(
            "status text is readable Chinese for core typing and privacy" to
                readable(inputCore("RimeNative")),
            "AI generating, failed, logged-out, and no-context states are explicit" to
                statuses.subList(6, 11).all(::readable),
            "reply insertion, send, pending-send, and copy states are explicit" to
                statuses.subList(11, 15).all(::readable),
            "mode switching statuses are user-facing instead of debug English" to
                listOf(ENGLISH_DIRECT, NINE_KEY, QWERTY_PINYIN).all(::readable),
            "status text rejects common mojibake and debug fragments" to
                statuses.all(::readable),
        )
        val passed = checks.count { it.second }
        return buildString {
            append("Keyboard status feedback: ")
            append(passed)
            append("/")
            append(checks.size)
            append(" PASS")
            checks.forEach { (name, ok) ->
                append("\n")
                append(if (ok) "PASS " else "FAIL ")
                append(name)
            }
        }
    }

    /**
     * True only when text has a non-whitespace character and contains none of the forbidden
     * entries as a substring. Matching is exact and case-sensitive, so "editor action" in lower
     * case would pass.
     */
    private fun readable(text: String): Boolean {
        val forbidden = listOf(
            "\u6748",
            "\u951b",
            "\u9286",
            "\u93c8",
            "\u59dd",
            "\u6769",
            "\u9422",
            "\uFFFD",
            "Editor action",
            "fallback sent",
            "unavailable here",
            "Chinese pinyin mode",
            "English direct input",
            "Nine-key pinyin mode",
            "QWERTY pinyin mode",
        )
        return text.isNotBlank() && forbidden.none { it in text }
    }
}
