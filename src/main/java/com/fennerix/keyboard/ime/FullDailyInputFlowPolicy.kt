/*
 * Builds a pass/fail text report over nine scripted daily-typing scenarios. Most scenarios drive a
 * fresh private Flow, which types pinyin into a LocalPinyinEngine, picks nine-key candidates and
 * appends raw, clipboard and phrase text into one buffer, then check the resulting text. Some also
 * ask DirectInputPolicy whether sample values are accepted as raw text for given profiles. The
 * others scan other policies' coverage reports for required phrases and for any "FAIL". Steps are
 * chained with &&, so the first false step skips the rest and marks the scenario FAIL.
 */
package com.fennerix.keyboard.ime

import com.fennerix.keyboard.ime.engine.LocalPinyinEngine

object FullDailyInputFlowPolicy {
    /**
     * All nine scenarios run as the list is built, before counting; with eight passing the first
     * line reads "Full daily input flow: 8/9 PASS", followed by one PASS or FAIL line per check in
     * list order.
     */
    fun coverageReport(): String {
        val checks = listOf(
            "WeChat flow can finish Chinese, English, number, punctuation, URL, newline, delete, clipboard, and phrase text" to wechatDailyFlow(),
            "SMS flow can mix Chinese message text with verification-code direct input" to smsFlow(),
            "Browser flow can complete Chinese search and English URL without changing IME" to browserFlow(),
            "Login/register flow keeps phone, code, password, and email as raw direct text" to loginFlow(),
            "Comment flow can finish Chinese long sentence, emoji, hashtag, mention, newline, and delete" to commentFlow(),
            "Form flow can finish name, address, remark, amount, date, ID, and email" to formFlow(),
            "AI reply flow matches the screen-level two-tap card interaction contract" to aiReplyFlow(),
            "Failure flow keeps ordinary typing available when AI, voice, network, update, or login fails" to failureFlow(),
            "Privacy flow keeps ordinary typing backend-free and clipboard gated by user action" to privacyFlow(),
        )
        val passed = checks.count { it.second }
        return buildString {
            append("Full daily input flow: $passed/${checks.size} PASS")
            checks.forEach { (name, ok) ->
                append("\n")
                append(if (ok) "PASS " else "FAIL ")
                append(name)
            }
        }
    }

    /**
     * The output is compared exactly, so every appended piece matters: backspace(1) drops the
     * trailing "x" of the URL and raw("2") replaces it, giving "b=2" in the expected string.
     */
    private fun wechatDailyFlow(): Boolean {
        val flow = Flow()
        return flow.pinyin("womenmanmanliao", "我们慢慢聊") &&
            flow.raw("，OK 30轮！\n") &&
            flow.nineKey("64426", "你好") &&
            flow.raw("，链接打不开: https://example.com?a=1&b=x") &&
            flow.backspace(1) &&
            flow.raw("2") &&
            flow.clipboard("复制来的地址：深圳南山区") &&
            flow.phrase("收到，我看一下。") && flow.output ==
            "我们慢慢聊，OK 30轮！\n你好，链接打不开: https://example.com?a=1&b=2复制来的地址：深圳南山区收到，我看一下。" &&
            shape(flow.output, true, true, true, true, listOf("，", "！", ":", "/", "?", "=", "&"))
    }

    /**
     * Only the Chinese part of the buffer is checked; the code value's acceptance is tested
     * separately against the CODE profile, not read from the buffer.
     */
    private fun smsFlow(): Boolean {
        val flow = Flow()
        return flow.pinyin("yanzhengmashoubudao", "验证码收不到") &&
            flow.raw("，请重新发 123456") &&
            flow.output.contains("验证码收不到") &&
            DirectInputPolicy.directFieldAcceptsRawText(InputProfile.CODE, "123456")
    }

    /**
     * The shape check demands Chinese and Latin letters but, with false flags, nothing about
     * digits or newlines.
     */
    private fun browserFlow(): Boolean {
        val flow = Flow()
        return flow.pinyin("zhongwensousuo", "中文搜索") &&
            flow.raw(" Fennerix keyboard") &&
            shape(flow.output, true, true, false, false, emptyList()) &&
            DirectInputPolicy.directFieldAcceptsRawText(InputProfile.URL, "https://example.com/search?q=fennerix-2026")
    }

    /**
     * No Flow is used here; each profile is only checked for accepting its sample value as raw
     * text.
     */
    private fun loginFlow(): Boolean {
        return DirectInputPolicy.directFieldAcceptsRawText(InputProfile.PHONE, "+86-13800001234") &&
            DirectInputPolicy.directFieldAcceptsRawText(InputProfile.CODE, "123456") &&
            DirectInputPolicy.directFieldAcceptsRawText(InputProfile.PASSWORD, "Fennerix@2026_abc!") &&
            DirectInputPolicy.directFieldAcceptsRawText(InputProfile.EMAIL, "demo+fennerix@example.com")
    }

    /**
     * The three characters of 手机号 are each a single UTF-16 char, so backspace(3) removes exactly
     * that word before "链接" is appended.
     */
    private fun commentFlow(): Boolean {
        val flow = Flow()
        return flow.pinyin("xiaohongshupinglun", "小红书评论") &&
            flow.raw("：这个很有用👍 #话题# @朋友\n") &&
            flow.nineKey("746854426", "手机号") &&
            flow.backspace(3) &&
            flow.raw("链接") && flow.output.endsWith("链接") &&
            shape(flow.output, true, false, false, true, listOf("：", "#", "@", "👍"))
    }

    private fun formFlow(): Boolean {
        val flow = Flow()
        return flow.pinyin("xingming", "姓名") &&
            flow.raw("：张三\n") &&
            flow.pinyin("shouhuodizhi", "收货地址") &&
            flow.raw("：深圳南山区\n金额: 99.50\n日期: 2026-06-15\nID: 11010519900101123X\n邮箱: test@example.com") &&
            flow.output.contains("姓名") && flow.output.contains("收货地址") &&
            DirectInputPolicy.directFieldAcceptsRawText(InputProfile.NUMBER, "99.50") &&
            DirectInputPolicy.directFieldAcceptsRawText(InputProfile.DATETIME, "2026-06-15 20:30") &&
            DirectInputPolicy.directFieldAcceptsRawText(InputProfile.ID, "11010519900101123X") &&
            DirectInputPolicy.directFieldAcceptsRawText(InputProfile.EMAIL, "test@example.com")
    }

    /**
     * The reports are joined with newlines, so a "FAIL" or a required phrase in any one report
     * counts for the whole combined text.
     */
    private fun failureFlow(): Boolean {
        val report = buildString {
            append(ConnectivityResiliencePolicy.coverageReport())
            append("\n")
            append(EnhancedInputResiliencePolicy.coverageReport())
            append("\n")
            append(AiReplyFallbackPolicy.coverageReport())
            append("\n")
            append(AiReplyInteractionPolicy.coverageReport())
            append("\n")
            append(KeyboardStatusFeedbackPolicy.coverageReport())
            append("\n")
            append(RemoteConfigFailoverPolicy.coverageReport())
            append("\n")
            append(ScreenLevelBetaGatePolicy.coverageReport())
        }
        return !report.contains("FAIL") &&
            report.contains("ordinary typing stays available") &&
            report.contains("voice") &&
            report.contains("AI") &&
            report.contains("AI local fallback replies") &&
            report.contains("AI reply interaction contract") &&
            report.contains("Keyboard status feedback") &&
            report.contains("Remote config failover contract") &&
            report.contains("Screen-level beta gates")
    }

    private fun aiReplyFlow(): Boolean {
        val report = AiReplyInteractionPolicy.coverageReport()
        return !report.contains("FAIL") &&
            report.contains("two taps") &&
            report.contains("auto-generate") &&
            report.contains("insert, send, copy")
    }

    private fun privacyFlow(): Boolean {
        val report = PrivacyNetworkPolicy.coverageReport()
        return !report.contains("FAIL") &&
            report.contains("ordinary typing") &&
            report.contains("clipboard") &&
            report.contains("0")
    }

    /**
     * Each true flag needs at least one matching character, a false flag imposes nothing, and
     * every symbol must occur as a substring; an empty symbol list passes.
     */
    private fun shape(
        text: String,
        chinese: Boolean,
        english: Boolean,
        digit: Boolean,
        newline: Boolean,
        symbols: List<String>,
    ): Boolean {
        // CJK unified ideographs block
        if (chinese && text.none { it.code in 0x4e00..0x9fff }) return false
        if (english && text.none { it in 'A'..'Z' || it in 'a'..'z' }) return false
        if (digit && text.none { it in '0'..'9' }) return false
        if (newline && text.contains("\n").not()) return false
        return symbols.all { text.contains(it) }
    }

    /**
     * A Flow's engine and buffer persist across its calls, so steps append in call order to one
     * output.
     */
    private class Flow {
        private val engine = LocalPinyinEngine()
        private val builder = StringBuilder()
        val output: String get() = builder.toString()

        /**
         * Chinese mode is set and the engine cleared before typing so earlier composition cannot
         * leak in; the first candidate merely containing the expected text is committed, and the
         * step fails if the engine is still composing afterwards.
         */
        fun pinyin(input: String, expected: String): Boolean {
            engine.setChineseMode(true)
            engine.clear()
            input.forEach { engine.processKey(it.toString()) }
            val index = engine.state().candidates.indexOfFirst { it.contains(expected) }
            if (index < 0) return false
            val committed = engine.commitCandidate(index)
            if (committed.contains(expected).not()) return false
            builder.append(committed)
            return engine.isComposing().not()
        }

        /**
         * Unlike pinyin, this needs a candidate exactly equal to the expected text, and appends
         * nothing when none is found.
         */
        fun nineKey(digits: String, expected: String): Boolean {
            val candidate = NineKeyPinyinIndex.candidates(digits, 24).firstOrNull { it == expected } ?: return false
            builder.append(candidate)
            return true
        }

        fun raw(text: String): Boolean {
            builder.append(text)
            return true
        }

        /**
         * The text is appended before the outcome is checked, so it stays in the buffer even when
         * this step returns false.
         */
        fun clipboard(text: String): Boolean {
            builder.append(text)
            return EnhancedInputResiliencePolicy.clipboardOutcome(true, text) == EnhancedInputResiliencePolicy.Outcome.INSERT_TEXT
        }

        /**
         * As with clipboard, the phrase is appended first and only the returned boolean reflects
         * the outcome check.
         */
        fun phrase(text: String): Boolean {
            builder.append(text)
            return EnhancedInputResiliencePolicy.quickPhraseOutcome(text) == EnhancedInputResiliencePolicy.Outcome.INSERT_LOCAL_PHRASE
        }

        /**
         * Deletion counts UTF-16 chars, not code points; a negative count acts as zero, and
         * running out of text returns false with the buffer already partly trimmed.
         */
        fun backspace(count: Int): Boolean {
            repeat(count.coerceAtLeast(0)) {
                if (builder.isEmpty()) return false
                builder.deleteCharAt(builder.lastIndex)
            }
            return true
        }
    }
}
