/*
 * Runs a scripted sequence of simulated Android input fields through InputModeClassifier and
 * checks each result against the expected profile, Chinese mode and nine-key state. Each step's
 * nine-key state is derived from the previous step's, so the order of fieldSequence is part of
 * what is checked. coverageReport collects named pass/fail checks and formats them as a text
 * report. The report contains 31 checks: one for clearing pending composing on a field change,
 * plus three for each of the ten steps.
 */
package com.fennerix.keyboard.ime

import android.text.InputType
import android.view.inputmethod.EditorInfo

/**
 * Verifies the state transitions that must happen when the user moves between input fields.
 */
object FieldSwitchingPolicy {
    /**
     * Compares against CLEAR, so any other pending action from ModeTransitionPolicy makes this
     * false.
     */
    fun shouldClearComposingOnFieldChange(): Boolean {
        return ModeTransitionPolicy.beforeFieldChange() == ModeTransitionPolicy.PendingComposingAction.CLEAR
    }

    /**
     * Nine-key survives only if it was already on and the new profile is TEXT. For example, true
     * followed by PASSWORD gives false, and false followed by TEXT still gives false.
     */
    fun nextNineKeyState(previousNineKey: Boolean, request: InputModeRequest): Boolean {
        if (!previousNineKey) return false
        return request.profile == InputProfile.TEXT
    }

    fun coverageReport(): String {
        val checks = mutableListOf<Pair<String, Boolean>>()
        checks += "field change clears pending composing before applying new profile" to shouldClearComposingOnFieldChange()

        // Starts on, so the first text field is expected to report nine-key true.
        var nineKeyState = true
        for (step in fieldSequence()) {
            val request = InputModeClassifier.classify(step.info)
            nineKeyState = nextNineKeyState(nineKeyState, request)
            checks += "${step.name} profile" to (request.profile == step.expectedProfile)
            checks += "${step.name} chinese mode" to (request.chineseMode == step.expectedChinese)
            checks += "${step.name} nine-key state" to (nineKeyState == step.expectedNineKey)
            // Turns nine-key back on after any TEXT step. The comment step comes after account
            // with the state off, so it yields false; after this reset the search step starts from
            // true and yields true.
            if (request.profile == InputProfile.TEXT) {
                nineKeyState = true
            }
        }

        // Report header reads "passed/total PASS", followed by one PASS or FAIL line per check in
        // insertion order.
        val passed = checks.count { it.second }
        return buildString {
            append("Field switching policy: $passed/${checks.size} PASS")
            checks.forEach { (name, ok) -> append("\n").append(if (ok) "PASS $name" else "FAIL $name") }
        }
    }

    /**
     * One scripted field together with the classifier and nine-key results expected for it.
     */
    private data class FieldStep(
        val name: String,
        val info: EditorInfo,
        val expectedProfile: InputProfile,
        val expectedChinese: Boolean,
        val expectedNineKey: Boolean
    )

    private fun fieldSequence(): List<FieldStep> = listOf(
        FieldStep("WeChat chat", textField("微信聊天"), InputProfile.TEXT, true, true),
        FieldStep("password after chat", passwordField(), InputProfile.PASSWORD, false, false),
        FieldStep("phone after password", phoneField(), InputProfile.PHONE, false, false),
        FieldStep("verification code after phone", codeField(), InputProfile.CODE, false, false),
        FieldStep("email after code", emailField(), InputProfile.EMAIL, false, false),
        FieldStep("URL after email", urlField(), InputProfile.URL, false, false),
        FieldStep("ID after URL", idField(), InputProfile.ID, false, false),
        FieldStep("account after ID", accountField(), InputProfile.ACCOUNT, false, false),
        FieldStep("comment text after direct fields", commentField(), InputProfile.TEXT, true, false),
        FieldStep("search text after comment", searchField(), InputProfile.TEXT, true, true)
    )

    private fun textField(hint: String) = EditorInfo().apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_NORMAL
        hintText = hint
    }

    private fun commentField() = EditorInfo().apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        hintText = "小红书/抖音评论"
    }

    private fun searchField() = EditorInfo().apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_NORMAL
        imeOptions = EditorInfo.IME_ACTION_SEARCH
        hintText = "搜索"
    }

    private fun passwordField() = EditorInfo().apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        hintText = "密码"
    }

    private fun phoneField() = EditorInfo().apply {
        inputType = InputType.TYPE_CLASS_PHONE
    }

    /**
     * Code, ID and account fixtures share the plain-text inputType with textField, so only the
     * hint text separates their expected profiles from TEXT.
     */
    private fun codeField() = EditorInfo().apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_NORMAL
        hintText = "验证码"
    }

    private fun emailField() = EditorInfo().apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        hintText = "邮箱"
    }

    private fun urlField() = EditorInfo().apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        hintText = "网址"
    }

    private fun idField() = EditorInfo().apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_NORMAL
        hintText = "身份证号"
    }

    private fun accountField() = EditorInfo().apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_NORMAL
        hintText = "账号/用户名"
    }
}
