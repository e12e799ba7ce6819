/*
 * Defines five beta acceptance gates as named lists of human-readable evidence lines, and
 * self-checks that text. gates() rebuilds the list on every call, with the numeric constants
 * interpolated into the strings. coverageReport() runs keyword checks through gateContains, which
 * finds a gate by exact name and searches its text. Nothing is cached or shared between calls, so
 * the report always reflects the current gates() output.
 */
package com.fennerix.keyboard.ime

object ScreenLevelBetaGatePolicy {
    /**
     * These values only feed evidence strings, but coverageReport looks for literal substrings
     * such as "30 分钟", "微信 30", "20 轮", "16 轮" and "100 次". Changing a constant without updating
     * those needles turns the matching check to FAIL.
     */
    const val BASIC_INPUT_MINUTES = 30
    const val WECHAT_ROUNDS = 30
    const val AI_REPLY_ROUNDS = 20
    const val AI_REPLY_USABLE_ROUNDS = 16
    const val STABILITY_MINUTES = 60
    const val ORDINARY_PRIVACY_COMMITS = 100

    data class Gate(
        val name: String,
        val requiredEvidence: List<String>
    )

    /**
     * Checks find gates by name, not position, so reordering is harmless. Adding or removing a
     * gate fails the size-5 check.
     */
    fun gates(): List<Gate> {
        return listOf(
            Gate(
                name = "基础输入法验收",
                requiredEvidence = listOf(
                    "${BASIC_INPUT_MINUTES} 分钟真实使用不切换输入法",
                    "微信中文、英文、数字、表情、标点、换行、删除",
                    "9 键输入你好、我想你、验证码、手机号、晚上见",
                    "浏览器中文搜索、英文网址、URL、空格搜索",
                    "登录注册手机号、验证码、密码、邮箱",
                    "表单姓名、地址、金额、日期、备注长文本"
                )
            ),
            Gate(
                name = "AI 回复验收",
                requiredEvidence = listOf(
                    "打开 AI 面板自动读用户主动提供的上下文或剪贴板",
                    "点帮你回、高情商、撒娇、拒绝后自动生成",
                    "至少展示 3 条可点选回复卡片",
                    "点击候选能插入输入框",
                    "插入发送能直接触发发送或明确提示手动发送",
                    "换一批能重新生成",
                    "${AI_REPLY_ROUNDS} 轮微信 AI 回复至少 ${AI_REPLY_USABLE_ROUNDS} 轮可用",
                    "断网、未登录、后端失败时显示本地候选且普通打字可用"
                )
            ),
            Gate(
                name = "交互体验验收",
                requiredEvidence = listOf(
                    "AI 面板高度不挡住主键盘",
                    "小屏能点到登录、更新、AI、发送",
                    "候选回复像卡片且有插入、发送、复制动作",
                    "状态明确显示生成中、失败、本地候选、已插入、已发送",
                    "用户最多 2 次点击完成一次 AI 回复插入"
                )
            ),
            Gate(
                name = "稳定性验收",
                requiredEvidence = listOf(
                    "1 小时连续使用无崩溃、无卡死、无输入丢失",
                    "微信 ${WECHAT_ROUNDS} 轮聊天",
                    "短信验证码登录 3 次",
                    "浏览器搜索或网址输入 10 次",
                    "语音输入 5 次",
                    "剪贴板识别 10 次",
                    "横竖屏切换 5 次",
                    "后端断开后继续打字 10 分钟"
                )
            ),
            Gate(
                name = "隐私和更新验收",
                requiredEvidence = listOf(
                    "普通打字 ${ORDINARY_PRIVACY_COMMITS} 次后端 AI、反馈、统计请求增量为 0",
                    "只有用户点 AI、读剪贴、换一批才请求后端",
                    "打开 App 自动检查更新",
                    "有新版本弹出更新提示",
                    "临时域名变化后远程配置能切换新域名",
                    "旧域名失效时能通过备用域名恢复"
                )
            )
        )
    }

    fun coverageReport(): String {
        val gates = gates()
        // Each pair holds a fixed English label and the check result. Labels are not derived from
        // the constants and would go stale if the constants change.
        val checks = listOf(
            "five hard gates are defined" to (gates.size == 5),
            "basic input gate includes 30-minute no-switch daily typing coverage" to gateContains(
                "基础输入法验收",
                "30 分钟",
                "微信",
                "9 键",
                "浏览器",
                "登录注册",
                "表单"
            ),
            "AI reply gate includes auto-generate, cards, insert/send/regenerate, and 20/16 usability" to gateContains(
                "AI 回复验收",
                "自动生成",
                "3 条",
                "插入",
                "插入发送",
                "换一批",
                "20 轮",
                "16 轮",
                "本地候选"
            ),
            "interaction gate includes panel height, small-screen reachability, cards, status, and two taps" to gateContains(
                "交互体验验收",
                "高度",
                "小屏",
                "卡片",
                "状态",
                "2 次点击"
            ),
            "stability gate includes one-hour real app, voice, clipboard, orientation, and backend-down tests" to gateContains(
                "稳定性验收",
                "1 小时",
                "微信 30",
                "语音输入 5",
                "剪贴板识别 10",
                "横竖屏",
                "后端断开"
            ),
            "privacy/update gate includes 100 local commits with 0 requests and domain failover" to gateContains(
                "隐私和更新验收",
                "100 次",
                "增量为 0",
                "自动检查更新",
                "弹出更新提示",
                "远程配置",
                "备用域名"
            )
        )
        // For example, if one needle in one gate goes missing, passed is 5 of 6 checks and the
        // header reads "5/6 PASS".
        val passed = checks.count { it.second }
        return buildString {
            append("Screen-level beta gates: ").append(passed).append("/").append(checks.size).append(" PASS")
            checks.forEach { (name, ok) ->
                append('\n').append(if (ok) "PASS " else "FAIL ").append(name)
            }
            // This target line is appended whatever the pass count.
            append('\n').append("TARGET v0.4.0-screen-level-ai-keyboard-beta requires all five hard gates on a real phone")
        }
    }

    /**
     * A misspelled or absent gate name yields false rather than an exception. With no needles at
     * all, all() returns true.
     */
    private fun gateContains(name: String, vararg needles: String): Boolean {
        val gate = gates().firstOrNull { it.name == name } ?: return false
        // The gate name is included, so a needle found only in the name still passes. Joining with
        // spaces also lets a needle match across the end of one entry and the start of the next.
        val text = listOf(gate.name).plus(gate.requiredEvidence).joinToString(" ")
        // This is a plain substring test, so "插入" is satisfied by any line containing it,
        // including "插入发送".
        return needles.all { text.contains(it) }
    }
}
