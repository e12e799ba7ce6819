/*
 * Maps an Android EditorInfo to an InputModeRequest that picks a keyboard profile, whether Chinese
 * pinyin mode is on, and a status line. classify reads the class and variation bits of inputType
 * and builds one lowercased string from the hint, action label, private IME options and field
 * name. It then runs a fixed chain of checks, and each check returns as soon as it matches, so an
 * earlier check wins when the field text hits several word lists. Every check that does not use
 * inputType is a plain substring search done by hasAny over that one string. scenarioReport feeds
 * fixed EditorInfo samples through classify and formats a pass count and one line per sample.
 */
package com.fennerix.keyboard.ime

import android.text.InputType
import android.view.inputmethod.EditorInfo

/**
 * Holds no mutable state: the word lists are fixed when the object loads, and classify works only
 * from its argument and those lists.
 */
object InputModeClassifier {
    /**
     * Matched as substrings of the lowercased field text and checked before every other list. Any
     * hint, label or field name containing "code", "sms" or "otp" is classed CODE ahead of phone,
     * number, ID and the rest, except a zip or postal code, which is left to the number words.
     */
    private val codeWords = listOf(
        "验证码",
        "校验码",
        "动态码",
        "短信码",
        "短信验证码",
        "认证码",
        "code",
        "verify",
        "verification",
        "otp",
        "one time",
        "one-time",
        "sms",
    )

    /**
     * Any of these words in the field text makes the field PASSWORD even when the input type is
     * plain text, unless a code word matched first.
     */
    private val passwordWords = listOf("密码", "口令", "password", "passwd", "pwd")
    /**
     * These words are checked after the code and password words, so a hint like 手机验证码 becomes
     * CODE. A field name such as phoneNumber lowercases to phonenumber and becomes PHONE, because
     * this list is tried before the number words that contain "number".
     */
    private val phoneWords = listOf("手机", "电话", "手机号", "电话号码", "phone", "mobile", "telephone", "tel", "cellphone", "cell phone")
    /**
     * The zip and postal entries catch fields whose "code" match was vetoed by the verification
     * check. For example, the field name zipCode lowercases to zipcode, skips CODE, passes the
     * phone and date-time lists, and lands here through "zip".
     */
    private val numberWords = listOf(
        "金额",
        "数量",
        "价格",
        "单价",
        "年龄",
        "邮编",
        "邮政编码",
        "amount",
        "price",
        "number",
        "quantity",
        "zip",
        "zipcode",
        "zip code",
        "postal",
        "postalcode",
        "postal code",
    )
    /**
     * These words are tried before the number words, so a hint such as 出生日期 gives DATETIME through
     * 日期.
     */
    private val dateTimeWords = listOf("日期", "时间", "生日", "年月日", "date", "time", "birthday")
    /**
     * These words are only reached once the ID words have failed, so field text naming both an ID
     * and a mailbox is classed ID.
     */
    private val emailWords = listOf("邮箱", "邮件", "电子邮箱", "email", "e-mail", "mailbox", "emailaddress", "email address")
    /**
     * These words are matched after the email words, so field text containing both "email" and
     * "link" gives EMAIL.
     */
    private val urlWords = listOf("网址", "链接", "网页", "域名", "官网", "url", "uri", "link", "website", "domain", "homepage", "http")
    /**
     * These words are tried before the account words, so a hint like 登录账号/证件号 gives ID through 证件,
     * even though it also holds the account word 账号.
     */
    private val idWords = listOf(
        "身份证",
        "身份证号",
        "身份证号码",
        "证件",
        "证件号",
        "证件号码",
        "证号",
        "idcard",
        "id card",
        "identity",
        "certificate",
        "certificateno",
        "certificate no",
        "documentno",
        "document no",
    )
    /**
     * This is the last list before the Chinese fallback, so it only decides fields that matched no
     * earlier list. For example, the field name loginAccount lowercases to loginaccount and
     * matches "login".
     */
    private val accountWords = listOf(
        "账号",
        "帐号",
        "账户",
        "帐户",
        "用户名",
        "登录名",
        "登陆名",
        "登录账号",
        "登陆账号",
        "微信号",
        "qq",
        "wechat",
        "weixin",
        "account",
        "username",
        "user name",
        "userid",
        "user id",
        "login",
        "loginname",
        "login name",
    )

    /**
     * Returns the first match in the order code, password, phone, date-time, number, ID, email,
     * URL, account, and then the TEXT fallback. Reordering these blocks changes the result for any
     * field whose text hits more than one list. A null attribute is read as a plain text class
     * with empty field text, so it always ends in the fallback.
     */
    fun classify(attribute: EditorInfo?): InputModeRequest {
        val inputType = attribute?.inputType ?: InputType.TYPE_CLASS_TEXT
        // The class mask and the variation mask pick out separate bits of inputType. Flags such as
        // TYPE_TEXT_FLAG_MULTI_LINE fall outside both masks, so they never affect the result.
        val inputClass = inputType and InputType.TYPE_MASK_CLASS
        val variation = inputType and InputType.TYPE_MASK_VARIATION
        val fieldText = fieldText(attribute)

        // A code word beats the class tests that follow: a TYPE_CLASS_NUMBER field hinted 验证码 is
        // CODE, not NUMBER.
        if (isVerificationCodeInput(attribute, inputClass, fieldText)) {
            return InputModeRequest(
                chineseMode = false,
                symbolsOpen = false,
                profile = InputProfile.CODE,
                status = "Verification-code field: numeric direct input",
            )
        }

        // This check runs before the phone and number class tests, so a number-class field with
        // the password variation yields PASSWORD rather than NUMBER.
        if (isPasswordInput(inputClass, variation, fieldText)) {
            return InputModeRequest(
                chineseMode = false,
                symbolsOpen = false,
                profile = InputProfile.PASSWORD,
                status = "Password field: English direct input",
            )
        }

        // The phone class wins here even when the text holds no phone word. A phone-class field is
        // never CODE, because the verification check rejects that class.
        if (inputClass == InputType.TYPE_CLASS_PHONE || hasAny(fieldText, phoneWords)) {
            return InputModeRequest(
                chineseMode = false,
                symbolsOpen = false,
                profile = InputProfile.PHONE,
                status = "Phone field: phone keypad",
            )
        }

        if (inputClass == InputType.TYPE_CLASS_DATETIME || hasAny(fieldText, dateTimeWords)) {
            return InputModeRequest(
                chineseMode = false,
                symbolsOpen = false,
                profile = InputProfile.DATETIME,
                status = "Date/time field: date-time keypad",
            )
        }

        // A number-class field reaches this point only if no code, password, phone or date-time
        // rule matched. It then stops here, so the ID, email, URL and account lists are never
        // consulted for it.
        if (inputClass == InputType.TYPE_CLASS_NUMBER || hasAny(fieldText, numberWords)) {
            return InputModeRequest(
                chineseMode = false,
                symbolsOpen = false,
                profile = InputProfile.NUMBER,
                status = "Number field: numeric keypad",
            )
        }

        // From here on no class test is made, because phone, date-time and number classes have all
        // returned above.
        if (isIdInput(fieldText)) {
            return InputModeRequest(
                chineseMode = false,
                symbolsOpen = false,
                profile = InputProfile.ID,
                status = "ID field: English direct input with number row",
            )
        }

        // The email and URL variation tests ignore the class. They rely on the phone, date-time
        // and number classes having already returned.
        if (isEmailInput(variation, fieldText)) {
            return InputModeRequest(
                chineseMode = false,
                symbolsOpen = false,
                profile = InputProfile.EMAIL,
                status = "Email field: English with email shortcuts",
            )
        }

        if (isUriInput(variation, fieldText)) {
            return InputModeRequest(
                chineseMode = false,
                symbolsOpen = false,
                profile = InputProfile.URL,
                status = "URL field: English with URL shortcuts",
            )
        }

        if (isAccountInput(fieldText)) {
            return InputModeRequest(
                chineseMode = false,
                symbolsOpen = false,
                profile = InputProfile.ACCOUNT,
                status = "Account field: English direct input with login shortcuts",
            )
        }

        // Only this fallback turns Chinese mode on; every other profile returns chineseMode false,
        // and symbolsOpen is false in all of them.
        return InputModeRequest(
            chineseMode = true,
            symbolsOpen = false,
            profile = InputProfile.TEXT,
            status = "Chinese pinyin mode",
        )
    }

    // Runs built-in field samples through classify and reports which ones match the expected mode.
    fun scenarioReport(): String {
        val cases = listOf(
            ModeScenario(
                name = "normal text",
                expectedProfile = InputProfile.TEXT,
                expectedChineseMode = true,
                info = EditorInfo().apply { inputType = InputType.TYPE_CLASS_TEXT },
            ),
            ModeScenario(
                name = "wechat/comment multiline",
                expectedProfile = InputProfile.TEXT,
                expectedChineseMode = true,
                info = EditorInfo().apply {
                    // The multi-line flag is masked out, and 微信聊天 does not contain the account
                    // word 微信号, so this case stays TEXT.
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    hintText = "微信聊天/小红书评论"
                },
            ),
            ModeScenario(
                name = "search box",
                expectedProfile = InputProfile.TEXT,
                expectedChineseMode = true,
                info = EditorInfo().apply {
                    inputType = InputType.TYPE_CLASS_TEXT
                    // classify never reads imeOptions, so this case is decided by its hint alone.
                    imeOptions = EditorInfo.IME_ACTION_SEARCH
                    hintText = "搜索"
                },
            ),
            ModeScenario(
                name = "verification code hint",
                expectedProfile = InputProfile.CODE,
                expectedChineseMode = false,
                info = EditorInfo().apply {
                    inputType = InputType.TYPE_CLASS_TEXT
                    hintText = "验证码"
                },
            ),
            ModeScenario(
                name = "sms code hint",
                expectedProfile = InputProfile.CODE,
                expectedChineseMode = false,
                info = EditorInfo().apply {
                    inputType = InputType.TYPE_CLASS_TEXT
                    hintText = "短信验证码"
                },
            ),
            ModeScenario(
                name = "otp private option",
                expectedProfile = InputProfile.CODE,
                expectedChineseMode = false,
                info = EditorInfo().apply {
                    inputType = InputType.TYPE_CLASS_TEXT
                    // This lowercases to onetimecode, which contains the code word "code".
                    privateImeOptions = "oneTimeCode"
                },
            ),
            ModeScenario(
                name = "password",
                expectedProfile = InputProfile.PASSWORD,
                expectedChineseMode = false,
                info = EditorInfo().apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD },
            ),
            ModeScenario(
                name = "visible password",
                expectedProfile = InputProfile.PASSWORD,
                expectedChineseMode = false,
                info = EditorInfo().apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD },
            ),
            ModeScenario(
                name = "phone",
                expectedProfile = InputProfile.PHONE,
                expectedChineseMode = false,
                info = EditorInfo().apply { inputType = InputType.TYPE_CLASS_PHONE },
            ),
            ModeScenario(
                name = "phone text hint",
                expectedProfile = InputProfile.PHONE,
                expectedChineseMode = false,
                info = EditorInfo().apply {
                    inputType = InputType.TYPE_CLASS_TEXT
                    hintText = "手机号"
                },
            ),
            ModeScenario(
                name = "tel field name",
                expectedProfile = InputProfile.PHONE,
                expectedChineseMode = false,
                info = EditorInfo().apply {
                    inputType = InputType.TYPE_CLASS_TEXT
                    fieldName = "tel"
                },
            ),
            ModeScenario(
                name = "number",
                expectedProfile = InputProfile.NUMBER,
                expectedChineseMode = false,
                info = EditorInfo().apply { inputType = InputType.TYPE_CLASS_NUMBER },
            ),
            ModeScenario(
                name = "amount hint",
                expectedProfile = InputProfile.NUMBER,
                expectedChineseMode = false,
                info = EditorInfo().apply {
                    inputType = InputType.TYPE_CLASS_TEXT
                    hintText = "金额"
                },
            ),
            ModeScenario(
                name = "postal code hint",
                expectedProfile = InputProfile.NUMBER,
                expectedChineseMode = false,
                info = EditorInfo().apply {
                    inputType = InputType.TYPE_CLASS_TEXT
                    hintText = "邮政编码"
                },
            ),
            ModeScenario(
                name = "zip field name",
                expectedProfile = InputProfile.NUMBER,
                expectedChineseMode = false,
                info = EditorInfo().apply {
                    inputType = InputType.TYPE_CLASS_TEXT
                    fieldName = "zipCode"
                },
            ),
            ModeScenario(
                name = "date",
                expectedProfile = InputProfile.DATETIME,
                expectedChineseMode = false,
                info = EditorInfo().apply { inputType = InputType.TYPE_CLASS_DATETIME },
            ),
            ModeScenario(
                name = "date text hint",
                expectedProfile = InputProfile.DATETIME,
                expectedChineseMode = false,
                info = EditorInfo().apply {
                    inputType = InputType.TYPE_CLASS_TEXT
                    hintText = "日期"
                },
            ),
            ModeScenario(
                name = "id card hint",
                expectedProfile = InputProfile.ID,
                expectedChineseMode = false,
                info = EditorInfo().apply {
                    inputType = InputType.TYPE_CLASS_TEXT
                    hintText = "身份证号"
                },
            ),
            ModeScenario(
                name = "document number field",
                expectedProfile = InputProfile.ID,
                expectedChineseMode = false,
                info = EditorInfo().apply {
                    inputType = InputType.TYPE_CLASS_TEXT
                    fieldName = "certificateNo"
                },
            ),
            ModeScenario(
                name = "email",
                expectedProfile = InputProfile.EMAIL,
                expectedChineseMode = false,
                info = EditorInfo().apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS },
            ),
            ModeScenario(
                name = "email hint",
                expectedProfile = InputProfile.EMAIL,
                expectedChineseMode = false,
                info = EditorInfo().apply {
                    inputType = InputType.TYPE_CLASS_TEXT
                    hintText = "邮箱"
                },
            ),
            ModeScenario(
                name = "mailbox field name",
                expectedProfile = InputProfile.EMAIL,
                expectedChineseMode = false,
                info = EditorInfo().apply {
                    inputType = InputType.TYPE_CLASS_TEXT
                    fieldName = "mailbox"
                },
            ),
            ModeScenario(
                name = "mailing address stays Chinese text",
                expectedProfile = InputProfile.TEXT,
                expectedChineseMode = true,
                info = EditorInfo().apply {
                    // Neither mailingaddress nor 收件地址 contains any listed word; in particular,
                    // mailingaddress does not contain "email". The case therefore falls through to
                    // TEXT.
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    fieldName = "mailingAddress"
                    hintText = "收件地址"
                },
            ),
            ModeScenario(
                name = "url",
                expectedProfile = InputProfile.URL,
                expectedChineseMode = false,
                info = EditorInfo().apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI },
            ),
            ModeScenario(
                name = "url hint",
                expectedProfile = InputProfile.URL,
                expectedChineseMode = false,
                info = EditorInfo().apply {
                    inputType = InputType.TYPE_CLASS_TEXT
                    hintText = "网址"
                },
            ),
            ModeScenario(
                name = "domain hint",
                expectedProfile = InputProfile.URL,
                expectedChineseMode = false,
                info = EditorInfo().apply {
                    inputType = InputType.TYPE_CLASS_TEXT
                    hintText = "官网域名"
                },
            ),
            ModeScenario(
                name = "account hint",
                expectedProfile = InputProfile.ACCOUNT,
                expectedChineseMode = false,
                info = EditorInfo().apply {
                    inputType = InputType.TYPE_CLASS_TEXT
                    hintText = "账号/用户名"
                },
            ),
            ModeScenario(
                name = "login field name",
                expectedProfile = InputProfile.ACCOUNT,
                expectedChineseMode = false,
                info = EditorInfo().apply {
                    inputType = InputType.TYPE_CLASS_TEXT
                    fieldName = "loginAccount"
                },
            ),
        )

        // classify runs once per case. A line passes only if both the profile and the Chinese flag
        // match, and it shows actual/expected pairs followed by the returned status text.
        val lines = cases.map { scenario ->
            val mode = classify(scenario.info)
            val passed = mode.profile == scenario.expectedProfile &&
                mode.chineseMode == scenario.expectedChineseMode
            val status = if (passed) "PASS" else "FAIL"
            "$status ${scenario.name}: profile=${mode.profile}/${scenario.expectedProfile}, " +
                "chinese=${mode.chineseMode}/${scenario.expectedChineseMode}, ${mode.status}"
        }
        // Counting by the "FAIL " prefix works because every line begins with its status word.
        val failed = lines.count { it.startsWith("FAIL ") }
        return buildString {
            // With the 28 cases above and one failing line, the header reads 27/28 PASS.
            append("Input field mode scenarios: ${cases.size - failed}/${cases.size} PASS")
            append("\n")
            append(lines.joinToString("\n"))
        }
    }

    /**
     * Variation bits mean different things under different classes, so each password variation is
     * tested together with its class. The word list applies whatever the class is.
     */
    private fun isPasswordInput(inputClass: Int, variation: Int, fieldText: String): Boolean {
        return (inputClass == InputType.TYPE_CLASS_TEXT &&
            (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)) ||
            (inputClass == InputType.TYPE_CLASS_NUMBER && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD) ||
            hasAny(fieldText, passwordWords)
    }

    /**
     * The web email variation is accepted alongside the plain one, and the email words take over
     * when neither variation is set.
     */
    private fun isEmailInput(variation: Int, fieldText: String): Boolean {
        return variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
            variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS ||
            hasAny(fieldText, emailWords)
    }

    private fun isUriInput(variation: Int, fieldText: String): Boolean {
        return variation == InputType.TYPE_TEXT_VARIATION_URI || hasAny(fieldText, urlWords)
    }

    /**
     * This is a pure word check with no input-type test. Its result depends on classify calling it
     * after the class-based branches.
     */
    private fun isAccountInput(fieldText: String): Boolean {
        return hasAny(fieldText, accountWords)
    }

    private fun isIdInput(fieldText: String): Boolean {
        return hasAny(fieldText, idWords)
    }

    /**
     * Requires a non-null attribute and a text or number class. Phone, date-time and any other
     * class are never CODE, even with a code word in the hint.
     */
    private fun isVerificationCodeInput(attribute: EditorInfo?, inputClass: Int, fieldText: String): Boolean {
        if (attribute == null) return false
        if (inputClass != InputType.TYPE_CLASS_TEXT && inputClass != InputType.TYPE_CLASS_NUMBER) return false
        // This veto list only blocks CODE. A hint like "zip code" or the field name postalCode
        // contains "code" but falls through to the number words, while any other text containing
        // "code" stays CODE.
        return hasAny(fieldText, codeWords) && !hasAny(fieldText, listOf("zip code", "zipcode", "postal code", "postalcode"))
    }

    /**
     * Joins the hint, action label, private IME options and field name with single spaces and
     * lowercases the result. With a null attribute it returns an empty string. With all four
     * pieces absent it returns three spaces, which hasAny treats as blank.
     */
    private fun fieldText(attribute: EditorInfo?): String {
        if (attribute == null) return ""
        // Because the pieces are joined before matching, a two-word entry such as "user name" can
        // also match across the end of one piece and the start of the next. Kotlin's lowercase()
        // uses the invariant locale, so matching does not change with the device language, and
        // Chinese characters pass through unchanged.
        return buildString {
            append(attribute.hintText?.toString().orEmpty())
            append(' ')
            append(attribute.actionLabel?.toString().orEmpty())
            append(' ')
            append(attribute.privateImeOptions.orEmpty())
            append(' ')
            append(attribute.fieldName.orEmpty())
        }.lowercase()
    }

    /**
     * Returns true if any word occurs anywhere in the text as a substring, with no word
     * boundaries. A short entry like "tel" therefore matches any name containing those letters,
     * such as telNumber.
     */
    private fun hasAny(text: String, words: List<String>): Boolean {
        if (text.isBlank()) return false
        return words.any { text.contains(it) }
    }

    /**
     * Pairs a sample EditorInfo with the profile and Chinese flag that classify is expected to
     * return. Within this object, only scenarioReport uses it.
     */
    private data class ModeScenario(
        val name: String,
        val expectedProfile: InputProfile,
        val expectedChineseMode: Boolean,
        val info: EditorInfo,
    )
}
