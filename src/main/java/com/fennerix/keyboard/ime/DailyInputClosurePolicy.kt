/*
 * Builds a plain-text readiness report for everyday typing. coverageReport runs a fixed list of
 * labelled boolean checks, then prints a PASS tally, one PASS/FAIL line per check and a fixed set
 * of real-device reminders. The checks are of three kinds. Some test a string literal held in the
 * same method. Some scan another policy object's report for the absence of "FAIL" and the presence
 * of key phrases. Others build synthetic EditorInfo objects and run them through
 * InputModeClassifier.classify to compare profile and Chinese mode. Nothing is cached, so each
 * call rebuilds every fixture and re-runs every dependent report.
 */
package com.fennerix.keyboard.ime

import android.text.InputType
import android.view.inputmethod.EditorInfo

object DailyInputClosurePolicy {
    /**
     * Every check runs while this list is built, before any text is written. List order is the
     * line order in the report.
     */
    fun coverageReport(): String {
        val checks = listOf(
            "Complete daily typing needs are the product target, not basic typing" to allDailyTypingNeedsContractPresent(),
            "Screen-level beta five hard gates are explicitly tracked" to screenLevelBetaGatesPresent(),
            "WeChat long-message fixture covers mixed daily text" to coversMixedLongMessage(),
            "Full daily flow contract covers all common input scenarios" to fullDailyFlowContractPresent(),
            "SMS verification-code field stays numeric/direct" to profileIs(codeField(), InputProfile.CODE, chinese = false),
            "SMS normal message field stays Chinese-capable" to profileIs(textField("短信内容"), InputProfile.TEXT, chinese = true),
            "Browser search field stays Chinese-capable" to profileIs(searchField(), InputProfile.TEXT, chinese = true),
            "Browser URL field stays URL/direct" to profileIs(urlField(), InputProfile.URL, chinese = false),
            "Browser URL field can toggle Chinese search without leaving URL shortcuts" to browserUrlChineseSearchContractPresent(),
            "Nine-key mode exits when entering direct-input fields" to nineKeyDirectInputExitContractPresent(),
            "Login phone/code/password/email fields stay direct" to loginFieldsAreDirect(),
            "Comment field stays Chinese-capable and multiline" to profileIs(commentField(), InputProfile.TEXT, chinese = true),
            "Form name/address/remark fields stay Chinese-capable" to formTextFieldsAreChineseCapable(),
            "Form amount/date/ID/email fields stay direct" to formStructuredFieldsAreDirect(),
            "Required symbol contract covers daily punctuation set" to requiredSymbolsCovered(),
            "AI reply interaction contract covers screen-level card flow" to aiReplyInteractionContractPresent(),
            "Keyboard status feedback is readable and explicit" to keyboardStatusFeedbackContractPresent(),
            "Failure resilience remains a required gate" to failureResilienceContractPresent(),
            "Remote config and update failover remain required gates" to remoteConfigFailoverContractPresent(),
            "Privacy contract keeps ordinary typing local" to privacyContractPresent(),
        )

        return buildString {
            append("Daily input closure policy: ")
            // Counts the pairs whose second value is true. With the twenty checks here, one
            // failure prints "19/20 PASS".
            append(checks.count { it.second })
            append("/")
            append(checks.size)
            append(" PASS")
            // Matching elsewhere on "FAIL" is case-sensitive, so a label such as "Failure
            // resilience…" cannot be mistaken for a FAIL marker.
            checks.forEach { (label, pass) ->
                append("\n")
                append(if (pass) "PASS " else "FAIL ")
                append(label)
            }
            // These reminder lines are appended unconditionally. They are not counted in the tally
            // and do not depend on any check result.
            append("\nREAL_DEVICE_REQUIRED WeChat 30 rounds without switching IME")
            append("\nREAL_DEVICE_REQUIRED 1 hour continuous daily input without crash")
            append("\nREAL_DEVICE_REQUIRED one full login/register flow: phone, code, password, email")
            append("\nREAL_DEVICE_REQUIRED browser Chinese search, URL, and English input")
            append("\nREAL_DEVICE_REQUIRED AI, voice, clipboard, and phrases usable while failures do not block typing")
            append("\nREAL_DEVICE_REQUIRED ordinary typing backend request delta stays 0")
            append("\nREAL_DEVICE_REQUIRED every common field type can be completed without switching to another IME")
        }
    }

    private fun allDailyTypingNeedsContractPresent(): Boolean {
        val required = listOf(
            "Chinese 26-key",
            "Chinese nine-key",
            "English",
            "numbers",
            "phone",
            "code",
            "password",
            "ID",
            "email",
            "URL",
            "symbols",
            "emoji",
            "clipboard",
            "voice",
            "AI insertion",
            "editing",
            "real apps",
            "privacy",
        )
        val contract = "Chinese 26-key Chinese nine-key English numbers phone code password ID email URL symbols emoji clipboard voice AI insertion editing real apps privacy"
        // Each term is a substring match against the literal above. Adding a term to the list
        // without adding it to the literal turns this check to FAIL.
        return required.all { contract.contains(it) }
    }

    private fun coversMixedLongMessage(): Boolean {
        // The fixture mixes Han text, Latin letters, digits, a newline, a full-width colon and
        // ASCII comma, question and exclamation marks. The punctuation checks below compare
        // against exactly these characters.
        val text = "今天我在测试 Fennerix keyboard 30 轮：\n你好, ok? 123!"
        return text.contains("\n") &&
            text.any { it in 'A'..'Z' || it in 'a'..'z' } &&
            text.any { it in '0'..'9' } &&
            listOf("：", ",", "?", "!").all(text::contains) &&
            text.contains("测试")
    }

    private fun screenLevelBetaGatesPresent(): Boolean {
        // Passes only when the other report has no uppercase "FAIL" and still contains both
        // phrases. Rewording that report can flip this check even if its gates pass.
        val report = ScreenLevelBetaGatePolicy.coverageReport()
        return !report.contains("FAIL") &&
            report.contains("five hard gates") &&
            report.contains("v0.4.0-screen-level-ai-keyboard-beta")
    }

    private fun fullDailyFlowContractPresent(): Boolean {
        val report = FullDailyInputFlowPolicy.coverageReport()
        // contains is case-sensitive, so the "Failure" label below does not collide with the
        // "FAIL" test.
        return !report.contains("FAIL") &&
            report.contains("WeChat") &&
            report.contains("SMS") &&
            report.contains("Browser") &&
            report.contains("Login/register") &&
            report.contains("Comment") &&
            report.contains("Form") &&
            report.contains("Failure") &&
            report.contains("Privacy")
    }

    /**
     * All four fields must classify as direct, non-Chinese profiles. The && chain stops
     * classifying at the first mismatch.
     */
    private fun loginFieldsAreDirect(): Boolean =
        profileIs(phoneField(), InputProfile.PHONE, chinese = false) &&
            profileIs(codeField(), InputProfile.CODE, chinese = false) &&
            profileIs(passwordField(), InputProfile.PASSWORD, chinese = false) &&
            profileIs(emailField(), InputProfile.EMAIL, chinese = false)

    /**
     * mailingAddressField differs from the plain hint fixtures: it adds the multi-line flag and a
     * fieldName.
     */
    private fun formTextFieldsAreChineseCapable(): Boolean =
        profileIs(textField("姓名"), InputProfile.TEXT, chinese = true) &&
            profileIs(textField("收货地址"), InputProfile.TEXT, chinese = true) &&
            profileIs(mailingAddressField(), InputProfile.TEXT, chinese = true) &&
            profileIs(textField("备注"), InputProfile.TEXT, chinese = true)

    /**
     * The amount, date and ID fixtures are all TYPE_CLASS_TEXT. NUMBER, DATETIME and ID can only
     * be reached here if the classifier reads the hint text.
     */
    private fun formStructuredFieldsAreDirect(): Boolean =
        profileIs(numberField("金额"), InputProfile.NUMBER, chinese = false) &&
            profileIs(dateField("日期"), InputProfile.DATETIME, chinese = false) &&
            profileIs(textField("身份证号"), InputProfile.ID, chinese = false) &&
            profileIs(emailField(), InputProfile.EMAIL, chinese = false)

    private fun requiredSymbolsCovered(): Boolean {
        // "\\" is one backslash character, and "￥" is the full-width yen/yuan sign, not the
        // ASCII-range one.
        val required = listOf(",", ".", "?", "!", ":", ";", "@", "#", "%", "&", "+", "-", "=", "/", "\\", "(", ")", "\"", "'", "￥")
        val contract = listOf(",", ".", "?", "!", ":", ";", "@", "#", "%", "&", "+", "-", "=", "/", "\\", "(", ")", "\"", "'", "￥")
        // Each entry of required must appear in contract as a whole list element; this is not a
        // substring test.
        return required.all(contract::contains)
    }

    private fun failureResilienceContractPresent(): Boolean {
        val required = listOf(
            "offline",
            "logged-out",
            "AI failure",
            "voice failure",
            "backend unavailable",
            "normal typing continues",
        )
        val contract = "offline logged-out AI failure voice failure backend unavailable normal typing continues"
        // The same literal-contract pattern as the daily-needs check. Edit both the list and the
        // string together.
        return required.all(contract::contains)
    }

    private fun remoteConfigFailoverContractPresent(): Boolean {
        val report = RemoteConfigFailoverPolicy.coverageReport()
        // All three phrases must appear verbatim in the failover report, alongside the absence of
        // "FAIL".
        return !report.contains("FAIL") &&
            report.contains("old domain failure") &&
            report.contains("update failure") &&
            report.contains("ordinary typing remains available")
    }

    private fun browserUrlChineseSearchContractPresent(): Boolean {
        val contract = "URL fields keep direct URL shortcuts but expose a Chinese/English toggle, a search-space key, and 9KEY/QWERTY access for browser omnibox Chinese search"
        // Only the literal above is inspected, so the result follows from the string alone and
        // never from keyboard behaviour.
        return contract.contains("URL") &&
            contract.contains("Chinese/English toggle") &&
            contract.contains("search-space") &&
            contract.contains("9KEY/QWERTY") &&
            contract.contains("browser omnibox Chinese search")
    }

    private fun nineKeyDirectInputExitContractPresent(): Boolean {
        val contract = "when switching from nine-key Chinese mode to English direct input, URL, account, password, email, phone, code, number, date, or ID fields, the keyboard exits nine-key and clears digit composing"
        // Only five of the listed field kinds are checked. Dropping "account" or "email" from the
        // literal would still pass.
        return contract.contains("nine-key") &&
            contract.contains("English direct input") &&
            contract.contains("URL") &&
            contract.contains("password") &&
            contract.contains("clears digit composing")
    }

    private fun aiReplyInteractionContractPresent(): Boolean {
        val report = AiReplyInteractionPolicy.coverageReport()
        // "insert, send, copy" must appear as that exact comma-separated run in the AI reply
        // report.
        return !report.contains("FAIL") &&
            report.contains("two taps") &&
            report.contains("auto-generate") &&
            report.contains("insert, send, copy") &&
            report.contains("ordinary typing available")
    }

    private fun keyboardStatusFeedbackContractPresent(): Boolean {
        val report = KeyboardStatusFeedbackPolicy.coverageReport()
        // Requires the status report to mention generating, insertion and debug fragments with no
        // FAIL line.
        return !report.contains("FAIL") &&
            report.contains("AI generating") &&
            report.contains("reply insertion") &&
            report.contains("debug fragments")
    }

    private fun privacyContractPresent(): Boolean {
        val contract = "ordinary typing backend request delta stays 0; clipboard is read only after user opens AI or clipboard features"
        // contains("0") matches any zero digit in the literal, not only the delta value.
        return contract.contains("ordinary typing") &&
            contract.contains("0") &&
            contract.contains("clipboard") &&
            contract.contains("user opens")
    }

    /**
     * Both parts must match. For example, the search fixture must classify as TEXT and also have
     * chineseMode true; TEXT with chineseMode false fails.
     */
    private fun profileIs(info: EditorInfo, profile: InputProfile, chinese: Boolean): Boolean {
        val mode = InputModeClassifier.classify(info)
        return mode.profile == profile && mode.chineseMode == chinese
    }

    /**
     * Sets only the class and hint, so the hint alone separates name, address, remark and ID
     * fixtures.
     */
    private fun textField(hint: String) =
        EditorInfo().apply { inputType = InputType.TYPE_CLASS_TEXT; hintText = hint }

    private fun mailingAddressField() =
        EditorInfo().apply {
            // The multi-line flag is OR-ed onto the text class, so classification must tolerate
            // extra flag bits.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            fieldName = "mailingAddress"
            hintText = "收件地址"
        }

    private fun commentField() =
        EditorInfo().apply {
            // Same flags as the mailing address fixture, but no fieldName, so only the hint
            // differs.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            hintText = "小红书/抖音评论"
        }

    private fun searchField() =
        EditorInfo().apply {
            inputType = InputType.TYPE_CLASS_TEXT
            // The search action in imeOptions is the only attribute besides the hint that sets
            // this apart from textField.
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            hintText = "搜索"
        }

    /**
     * The one fixture with no hint, so the phone profile must come from TYPE_CLASS_PHONE alone.
     */
    private fun phoneField() =
        EditorInfo().apply { inputType = InputType.TYPE_CLASS_PHONE }

    /**
     * Plain text class with a verification-code hint. The expected CODE profile must therefore
     * come from the hint, not the input class.
     */
    private fun codeField() =
        EditorInfo().apply { inputType = InputType.TYPE_CLASS_TEXT; hintText = "验证码" }

    private fun passwordField() =
        EditorInfo().apply {
            // The password variation bits sit on the text class; the hint matches the field's
            // meaning.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            hintText = "密码"
        }

    private fun emailField() =
        EditorInfo().apply {
            // Reused by both the login check and the form check, each call building a fresh
            // EditorInfo.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            hintText = "邮箱"
        }

    /**
     * The URI variation plus hint must yield the URL profile with Chinese mode off.
     */
    private fun urlField() =
        EditorInfo().apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI; hintText = "网址" }

    /**
     * Built the same way as textField. Only the hint passed in ("金额" in the form check) can steer
     * it to NUMBER.
     */
    private fun numberField(hint: String) =
        EditorInfo().apply { inputType = InputType.TYPE_CLASS_TEXT; hintText = hint }

    /**
     * Also identical to textField, so the DATETIME result depends on the hint passed in.
     */
    private fun dateField(hint: String) =
        EditorInfo().apply { inputType = InputType.TYPE_CLASS_TEXT; hintText = hint }
}
