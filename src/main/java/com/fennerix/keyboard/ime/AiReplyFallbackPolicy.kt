/*
 * Builds up to four canned Chinese chat reply suggestions on the device from the user's draft, the
 * incoming message, a goal and a tone, and checks that builder against a fixed set of cases.
 * `replies` gathers candidates in priority order: draft rewrites, lines picked from keywords in
 * the incoming message, goal lines, tone lines, then defaults. It then drops duplicates and texts
 * flagged by `hasMojibake`, and prefers candidates the caller has not listed in `avoidReplies`.
 * `coverageReport` runs `replies` over a table of `FallbackCase` entries and formats a PASS/FAIL
 * summary. The object keeps no state, so its public functions can be called in any order.
 */
package com.fennerix.keyboard.ime

object AiReplyFallbackPolicy {
    fun replies(
        goal: String,
        tone: String,
        userDraft: String,
        avoidReplies: List<String>,
        incomingText: String = ""
    ): List<String> {
        // A blank or whitespace-only draft adds no rewrite lines, so the list starts with the
        // context-based replies.
        val draft = userDraft.trim()
        // Order is priority: `distinct` keeps the first occurrence of each text, and only the
        // first four survive, so later sources fill in only when earlier ones are short or
        // avoided.
        val replies = buildList {
            if (draft.isNotBlank()) {
                add("我想说的是，$draft")
                add("$draft，但我想说得真诚一点。")
                add("$draft。如果你愿意，我想慢慢跟你聊清楚。")
                add("我先把真实想法说出来：$draft")
            }
            addAll(contextualReplies(incomingText, goal, tone))
            addAll(goalReplies(goal))
            addAll(toneReplies(tone))
            addAll(defaultReplies())
        }.distinct().filterNot { hasMojibake(it) }

        // Example: draft "我想见你", goal "continue", tone "sincere", incoming "随便聊聊" hits no keyword,
        // so the candidates are 4 draft lines, 3 sincere lines and 4 defaults; with nothing
        // avoided, the four draft lines are returned.
        val fresh = replies.filterNot { it in avoidReplies }.take(4)
        // If every candidate is in `avoidReplies`, the first four are reused anyway; only if
        // filtering removed all candidates are the defaults returned, and those skip the marker
        // check.
        return fresh.ifEmpty { replies.take(4) }.ifEmpty { defaultReplies() }
    }

    fun coverageReport(): String {
        val cases = listOf(
            FallbackCase("comfort context", "continue", "warm", "今天真的好累，压力很大", Regex("累|辛苦|陪|听|抱抱|缓")),
            FallbackCase("flirt context", "continue", "sweet", "我有点想你了", Regex("想|在意|心动|软")),
            FallbackCase("meet context", "continue", "balanced", "周末有空出来吃饭吗", Regex("见面|吃|时间|哪天|方便")),
            FallbackCase("apologize goal", "apologize", "sincere", "你刚刚让我很难受", Regex("对不起|难受|没做好|弥补")),
            FallbackCase("refuse goal", "refuse", "firm", "你能不能帮我这个忙", Regex("不方便|不能|边界|做不到|答应")),
            FallbackCase("urge goal", "urge", "smart", "什么时候能确定", Regex("确认|结果|回我|安排|尽快")),
            FallbackCase("praise goal", "praise", "balanced", "谢谢你认可我", Regex("难得|打动|更好|喜欢|看到")),
            FallbackCase("goodnight context", "continue", "sweet", "我准备睡觉了，晚安", Regex("晚安|早点休息|睡|安稳")),
            FallbackCase("late reply context", "continue", "smart", "你怎么这么久才回我", Regex("刚刚|不是故意|等久|忽略|认真回")),
            FallbackCase("cold fight context", "continue", "firm", "我们别再冷战了", Regex("冷|说开|好好聊|认真聊|别互相猜")),
            FallbackCase("security context", "continue", "warm", "你是不是根本不在乎我", Regex("在乎|安全感|认真|忽略|关系")),
            FallbackCase("draft rewrite", "continue", "sincere", "随便聊聊", Regex("我想见你|真实想法|真诚"), draft = "我想见你")
        )

        // Each case calls `replies` with an empty avoid list, so the result is simply the first
        // four candidates.
        val results = cases.map { item ->
            val reply = replies(item.goal, item.tone, item.draft, emptyList(), item.incoming)
            // A case passes only if there are at least three replies, none is flagged, and at
            // least one matches the case's regex. Example: "refuse goal" yields the four refuse
            // lines, and "不方便" matches.
            val ok = reply.size >= 3 && reply.none(::hasMojibake) && reply.any { item.expected.containsMatchIn(it) }
            item.name to ok
        }
        val passed = results.count { (_, ok) -> ok }
        return buildString {
            // There are twelve cases, so the header reads like "N/12 PASS", followed by one line
            // per case in table order.
            appendLine("AI local fallback replies: $passed/${results.size} PASS")
            results.forEach { (name, ok) ->
                appendLine("${if (ok) "PASS" else "FAIL"} $name")
            }
        }.trimEnd()
    }

    /**
     * `expected` is a keyword regex tested with `containsMatchIn`, so one hit in any reply is
     * enough; `draft` defaults to empty, which adds no rewrite lines.
     */
    private data class FallbackCase(
        val name: String,
        val goal: String,
        val tone: String,
        val incoming: String,
        val expected: Regex,
        val draft: String = ""
    )

    /**
     * Branches are checked top to bottom and the first match wins. The goodnight, morning,
     * late-reply, fight and security checks come before any goal test, so goal "apologize" with
     * incoming "晚安" still gets goodnight lines.
     */
    private fun contextualReplies(incomingText: String, goal: String, tone: String): List<String> {
        val text = incomingText.trim()
        if (text.isBlank()) return emptyList()

        if (text.containsAny("晚安", "睡觉", "睡了", "早点休息")) {
            return listOf(
                "晚安，今天辛苦了，早点休息。",
                "睡前抱抱你，明天再好好说。",
                "今晚先好好睡，我在呢。",
                "愿你今晚能睡得安稳一点。"
            )
        }

        if (text.containsAny("早安", "早呀", "起床", "早上好")) {
            return listOf(
                "早呀，今天也要顺顺利利。",
                "醒来看到你消息，心情好了点。",
                "今天先照顾好自己，我们慢慢聊。",
                "早安，今天也想认真陪你。"
            )
        }

        if (text.containsAny("不回我", "怎么这么久", "怎么才回", "不理我", "忙吗", "在干嘛")) {
            return listOf(
                "刚刚在忙，不是故意不回你。",
                "看到你的消息我就认真回了。",
                "让你等久了，对不起，我在。",
                "我不想让你觉得被忽略。"
            )
        }

        if (text.containsAny("冷战", "吵架", "说法", "生气了", "闹别扭")) {
            return listOf(
                "我不想跟你继续冷着。",
                "我们好好把话说开，可以吗？",
                "我在意你，所以想认真聊清楚。",
                "先别互相猜了，我们慢慢说。"
            )
        }

        if (text.containsAny("不在乎", "没有安全感", "吃醋", "是不是不爱", "忽略我")) {
            return listOf(
                "我是在乎你的，只是有时表达慢。",
                "我不想让你没有安全感。",
                "这件事我会认真放在心上。",
                "你不是一个人在想这段关系。"
            )
        }

        /**
         * From here on, an explicit goal selects its own branch, and the keywords pick a branch
         * only for the default goal "continue". So goal "meet" with text containing "累" still
         * returns meet lines.
         */
        val byText = goal == "continue"
        /**
         * `&&` binds tighter than `||`, so this reads `goal == "comfort" || (byText && keywords)`;
         * the same holds for each branch below.
         */
        if (goal == "comfort" || byText && text.containsAny("累", "辛苦", "难受", "崩溃", "压力", "烦", "委屈", "不开心")) {
            return listOf(
                "听起来你今天真的挺累的，先别硬撑。",
                "辛苦你了，先缓一缓，我在这儿陪你。",
                "不用马上整理好情绪，慢慢说就好。",
                if (tone == "sweet") "抱抱你，今天先把自己照顾好。" else "我会认真听你说，不急着判断。"
            )
        }

        if (goal == "flirt" || byText && text.containsAny("想你", "喜欢", "心动", "抱抱", "亲", "在意", "见你")) {
            return listOf(
                "你这么说，我会忍不住多想一点。",
                "那我可以理解成，你也有点在意我吗？",
                "我也有点想你，是真的那种。",
                if (tone == "cool") "嗯，我看到了，但其实我也在意。" else "这句话让我心里软了一下。"
            )
        }

        if (goal == "meet" || byText && text.containsAny("见面", "出来", "吃饭", "有空", "什么时候", "周末", "约")) {
            return listOf(
                "那我们找个时间见面聊，好不好？",
                "这周你哪天方便？我想当面和你聊聊。",
                "要不改天一起吃个饭，慢慢说。",
                "我觉得见面聊会比打字更清楚。"
            )
        }

        if (goal == "apologize" || byText && text.containsAny("对不起", "抱歉", "错了", "怪我", "没做好", "生气")) {
            // Delegates to the goal table; `replies` then adds the same goal lines again, and
            // `distinct` drops the repeats.
            return goalReplies("apologize")
        }

        if (goal == "refuse" || byText && text.containsAny("不方便", "不想", "算了", "拒绝", "别", "不要")) {
            return goalReplies("refuse")
        }

        if (goal == "urge" || byText && text.containsAny("快点", "什么时候好", "回我", "结果", "确定", "安排", "尽快")) {
            return goalReplies("urge")
        }

        if (goal == "praise" || byText && text.containsAny("谢谢", "厉害", "真好", "开心", "棒", "不错")) {
            return goalReplies("praise")
        }

        return emptyList()
    }

    private fun String.containsAny(vararg words: String): Boolean {
        // `ignoreCase` only affects cased letters; every keyword passed here is Chinese, so for
        // these lists it is a plain substring test.
        return words.any { word -> contains(word, ignoreCase = true) }
    }

    /**
     * Goals without an entry, such as "continue", return an empty list, so they add nothing to the
     * candidates.
     */
    private fun goalReplies(goal: String): List<String> {
        return when (goal) {
            "apologize" -> listOf(
                "这件事我确实没处理好，对不起。",
                "我不想用借口敷衍你，我会认真改。",
                "让你难受了，是我没做好。",
                "我听到你的委屈了，想认真弥补。"
            )
            "refuse" -> listOf(
                "我理解你的想法，但这次我可能不太方便。",
                "我想先说清楚，这件事我暂时不能答应。",
                "我不想勉强答应后又做不到。",
                "我会尊重你，也想保留一点边界。"
            )
            "meet" -> listOf(
                "我也想见你，我们找个合适的时间吧。",
                "这周你哪天方便？我想当面和你聊聊。",
                "要不找个舒服的地方坐一坐？"
            )
            "urge" -> listOf(
                "我想确认一下，这件事今天能有结果吗？",
                "方便的话麻烦你回我一下，我好安排后面。",
                "不好意思再催一下，我这边需要尽快确定。",
                "我怕耽误后续安排，所以再跟你确认一次。"
            )
            "flirt" -> listOf(
                "你这么说，我会有点心动。",
                "那我先认真想你一下。",
                "想和你多聊一会儿，可以吗？"
            )
            "comfort" -> listOf(
                "别急，我在听你说。",
                "辛苦你了，我们慢慢来。",
                "我会陪着你，不用一个人扛着。"
            )
            "praise" -> listOf(
                "你这样真的很难得，我有看到。",
                "说真的，你刚才那下挺打动我的。",
                "你比自己想的更好，我不是随便说说。",
                "我很喜欢你处理这件事的方式。"
            )
            else -> emptyList()
        }
    }

    /**
     * An unknown tone returns an empty list and contributes nothing; tones only matter here and in
     * the two tone-specific lines above.
     */
    private fun toneReplies(tone: String): List<String> {
        return when (tone) {
            "warm" -> listOf(
                "我明白你的感受，先别急。",
                "抱抱你，我们慢慢说。",
                "我在这里，愿意听你讲。"
            )
            "cool" -> listOf(
                "我知道了，但我想再想清楚一点。",
                "嗯，我看到了，稍后认真回你。",
                "先不急着下结论，我想听你说完。"
            )
            "light" -> listOf(
                "哈哈我懂你的意思，我们慢慢说。",
                "那我先听你讲完。",
                "可以呀，我们继续聊。"
            )
            "smart" -> listOf(
                "我先接住你的意思，再认真回应这件事。",
                "你这样说我收到了，我不想敷衍你。",
                "我会认真听你说完，再和你一起想怎么做。"
            )
            "playful" -> listOf(
                "好，这个问题我认真但不严肃地回一下。",
                "你这句话确实把我问住了。",
                "行，那我先站在你这边三秒钟。"
            )
            "honest" -> listOf(
                "我说真的，这件事我有点在意。",
                "我不想装没事，想和你坦诚说一下。",
                "我的真实想法是，我想把这件事说明白。"
            )
            "firm" -> listOf(
                "这件事我想说清楚，不想再含糊了。",
                "我尊重你，也需要表达我的边界。",
                "我愿意好好聊，但不想再用猜的方式相处。"
            )
            "sweet" -> listOf(
                "好呀，那我就认真陪你聊一会儿。",
                "你这样说，我心里有点软了。",
                "我在呢，你慢慢说，我好好听。"
            )
            "restrained" -> listOf(
                "我先不把话说满，但我愿意认真聊。",
                "我不想情绪化地回你，先把事情说清楚。",
                "我听到了，给我一点时间好好回应。"
            )
            "sincere" -> listOf(
                "我认真想了想，还是想好好和你说。",
                "谢谢你愿意告诉我这些，我会放在心上。",
                "我在的，我们慢慢聊。"
            )
            else -> emptyList()
        }
    }

    /**
     * Always appended last, so `replies` has at least four candidates unless the marker check
     * removes them.
     */
    private fun defaultReplies(): List<String> {
        return listOf(
            "我懂你的意思，我们慢慢聊。",
            "我想先听听你怎么想。",
            "谢谢你告诉我，我会认真回应。",
            "我在，你继续说。"
        )
    }

    fun hasMojibake(text: String): Boolean {
        // A text counts as flagged if it contains any one of these fixed marker characters; there
        // is no count or position rule.
        val markers = listOf("\u951F", "\u93B4", "\u6D63", "\u6769", "\u935A", "\u7459", "\u9428", "\u60E7", "\u20AC", "\uFFFD")
        return markers.any { text.contains(it) }
    }
}
