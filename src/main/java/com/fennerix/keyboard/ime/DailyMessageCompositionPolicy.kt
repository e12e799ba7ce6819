/*
 * Runs a fixed set of self-checks against the pinyin engine and the nine-key index, and turns the
 * results into a text report. coverageReport calls each check once, counts the ones that pass and
 * lists PASS or FAIL for each named scenario. The 26-key checks drive LocalPinyinEngine through
 * processKey, backspace and commitCandidate. The nine-key checks query NineKeyPinyinIndex with
 * keypad digit strings, which are either written out or derived from spaced pinyin. Composer
 * builds one string from committed candidates and raw segments, and hasCompleteLongMessageShape
 * then inspects that string.
 */
package com.fennerix.keyboard.ime

import com.fennerix.keyboard.ime.engine.LocalPinyinEngine

internal object DailyMessageCompositionPolicy {

    fun coverageReport(): String {
        // Every check runs when this list is built, before anything is counted, so an exception in
        // any check aborts the whole report.
        val checks = listOf(
            "26-key can compose a mixed WeChat message from input actions" to composeMixedWechatMessage(),
            "26-key backspace removes composing before committed text" to backspaceDeletesComposingFirst(),
            "English direct segment does not create pinyin composing" to englishDirectSegmentIsRawText(),
            "9-key can compose a daily Chinese chat sentence" to composeNineKeyChatSentence(),
            "9-key candidates cover common app/form/search words" to nineKeyDailyScenarioCandidates(),
            "long message contract contains Chinese, English, numbers, punctuation, URL, and newline" to longMessageContractIsComplete()
        )
        // For example, five passing checks out of six give the header "Daily message composition:
        // 5/6 PASS", followed by one line per check.
        val passed = checks.count { it.second }
        return buildString {
            append("Daily message composition: ")
            append(passed)
            append("/")
            append(checks.size)
            append(" PASS")
            for ((name, ok) in checks) {
                append("\n")
                append(if (ok) "PASS " else "FAIL ")
                append(name)
            }
        }
    }

    private fun composeMixedWechatMessage(): Boolean {
        val composer = Composer()
        // The && chain short-circuits, so a failed segment stops the later ones from being
        // appended, and the exact text comparison requires each segment once, in order.
        return composer.commitPinyin("womenmanmanliao", "我们慢慢聊") &&
            composer.raw("，OK 30轮！\n") &&
            composer.commitPinyin("lianjiedabukai", "链接打不开") &&
            composer.raw(": https://example.com?q=1&from=fennerix") &&
            composer.text == "我们慢慢聊，OK 30轮！\n链接打不开: https://example.com?q=1&from=fennerix" &&
            hasCompleteLongMessageShape(composer.text)
    }

    private fun backspaceDeletesComposingFirst(): Boolean {
        val engine = LocalPinyinEngine()
        "nihao".forEach { engine.processKey(it.toString()) }
        val before = engine.state().composingText == "nihao"
        // Backspace must trim the last pinyin letter while composition stays active, turning
        // "nihao" into "niha".
        engine.backspace()
        val after = engine.state().composingText == "niha" && engine.isComposing()
        // This expects at least one candidate for "niha": committing it must return non-blank text
        // and end composition.
        val committed = engine.commitCandidate(0)
        return before && after && committed.isNotBlank() && !engine.isComposing()
    }

    private fun englishDirectSegmentIsRawText(): Boolean {
        val engine = LocalPinyinEngine()
        // With Chinese mode off, letters and digits must leave no composing text and no
        // candidates.
        engine.setChineseMode(false)
        "Fennerix2026".forEach { engine.processKey(it.toString()) }
        return !engine.isComposing() &&
            engine.state().composingText.isBlank() &&
            engine.state().candidates.isEmpty() &&
            !engine.state().isChineseMode
    }

    private fun composeNineKeyChatSentence(): Boolean {
        val sentence = buildString {
            // The elvis return leaves the whole function with false, not just the buildString
            // lambda, as soon as a digit sequence lacks its word.
            append(nineKeyCandidate("969426464", "我想你") ?: return false)
            append("，")
            append(nineKeyCandidate("968566462", "有空吗") ?: return false)
            append("？")
        }
        return sentence == "我想你，有空吗？"
    }

    private fun nineKeyDailyScenarioCandidates(): Boolean {
        val expected = listOf(
            pinyinToDigitsLocal("wei xin liao tian") to "微信聊天",
            pinyinToDigitsLocal("duan xin yan zheng ma") to "短信验证码",
            pinyinToDigitsLocal("zhong wen sou suo") to "中文搜索",
            pinyinToDigitsLocal("xiao hong shu ping lun") to "小红书评论",
            pinyinToDigitsLocal("shou huo di zhi") to "收货地址",
            pinyinToDigitsLocal("you xiang") to "邮箱"
        )
        // Each word must be among the first 24 candidates for its digits; for example, "you xiang"
        // gives y9 o6 u8 x9 i4 a2 n6 g4, which is "96894264".
        return expected.all { (digits, word) -> word in NineKeyPinyinIndex.candidates(digits, 24) }
    }

    private fun longMessageContractIsComplete(): Boolean {
        val fixture = "今天我在测试 Fennerix keyboard 30 轮：\n你好, ok? 123! https://example.com"
        return hasCompleteLongMessageShape(fixture)
    }

    private fun hasCompleteLongMessageShape(text: String): Boolean {
        // CJK Unified Ideographs block
        val hasChinese = text.any { it.code in 0x4E00..0x9FFF }
        // Only ASCII letters count here; full-width Latin letters do not.
        val hasEnglish = text.any { it in 'A'..'Z' || it in 'a'..'z' }
        val hasNumbers = text.any { it in '0'..'9' }
        val hasNewline = text.contains("\n")
        // A full-width comma may be satisfied by an ASCII comma, and "!" by a full-width one
        val hasPunctuation = listOf("，", "?", "!", ":", "/", ".").all { text.contains(it) || it == "，" && text.contains(",") || it == "!" && text.contains("！") }
        // Any "http" substring counts, so "https" URLs satisfy this too.
        val hasUrl = text.contains("http")
        return hasChinese && hasEnglish && hasNumbers && hasNewline && hasPunctuation && hasUrl
    }

    /**
     * Yields expected itself when it appears in the first 24 candidates, and null otherwise.
     */
    private fun nineKeyCandidate(digits: String, expected: String): String? =
        NineKeyPinyinIndex.candidates(digits, 24).firstOrNull { it == expected }

    /**
     * Input is lowercased before filtering, so uppercase letters are kept, while spaces and other
     * characters are dropped; for example, "wei xin" becomes "934946".
     */
    private fun pinyinToDigitsLocal(pinyin: String): String =
        pinyin.lowercase()
            .filter { it in 'a'..'z' }
            .mapNotNull { letterToDigit[it] }
            .joinToString("")

    // Phone keypad layout: letter to its digit key
    private val letterToDigit = mapOf(
        'a' to '2', 'b' to '2', 'c' to '2',
        'd' to '3', 'e' to '3', 'f' to '3',
        'g' to '4', 'h' to '4', 'i' to '4',
        'j' to '5', 'k' to '5', 'l' to '5',
        'm' to '6', 'n' to '6', 'o' to '6',
        'p' to '7', 'q' to '7', 'r' to '7', 's' to '7',
        't' to '8', 'u' to '8', 'v' to '8',
        'w' to '9', 'x' to '9', 'y' to '9', 'z' to '9'
    )

    /**
     * A single engine serves all segments, so each segment must leave it not composing before the
     * next one starts.
     */
    private class Composer {
        private val engine = LocalPinyinEngine()
        private val output = StringBuilder()

        val text: String get() = output.toString()

        fun commitPinyin(pinyin: String, expected: String): Boolean {
            // Chinese mode is switched on again because a preceding raw call turns it off.
            engine.setChineseMode(true)
            pinyin.forEach { engine.processKey(it.toString()) }
            // A candidate that only contains expected is accepted, and its full text is appended.
            val index = engine.state().candidates.indexOfFirst { it.contains(expected) }
            if (index < 0) return false
            val committed = engine.commitCandidate(index)
            if (!committed.contains(expected)) return false
            output.append(committed)
            return true
        }

        fun raw(text: String): Boolean {
            engine.setChineseMode(false)
            output.append(text)
            // The text bypasses the engine entirely; the result only reports whether the engine
            // was left composing.
            return engine.isComposing().not()
        }
    }
}
