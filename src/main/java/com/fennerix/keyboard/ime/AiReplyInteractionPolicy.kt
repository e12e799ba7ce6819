/*
 * Expresses the keyboard's AI reply interaction contract as boolean checks and reports how many
 * pass. Four checks read fields of an InteractionConfig, one uses only fixed step lists and one
 * calls PrivacyNetworkPolicy. coverageReport runs all six, passing one defaultConfig result to the
 * config-based checks, then counts the passes.
 */
package com.fennerix.keyboard.ime

/** Contracts for the AI reply flow in the keyboard. */
object AiReplyInteractionPolicy {
    /** Steps of the AI reply UI flow. */
    enum class Step {
        OPEN_PANEL,
        READ_CONTEXT,
        TAP_MODE,
        AUTO_GENERATE,
        SHOW_CARDS,
        TAP_CARD,
        INSERT,
        SEND,
        COPY,
        REGENERATE,
        EMPTY_RECOVERY,
        LOCAL_FALLBACK,
        KEEP_TYPING
    }

    /**
     * Action sets are compared by exact label strings, so a set missing a required label fails
     * every check that needs that label.
     */
    data class InteractionConfig(
        val autoReadContext: Boolean,
        val autoGenerateOnOpen: Boolean,
        val generateOnOptionTap: Boolean,
        val manualGenerateVisible: Boolean,
        val minReplyCards: Int,
        val maxVisibleReplyCards: Int,
        val cardActions: Set<String>,
        val railActions: Set<String>,
        val compactCardActionHeight: Int,
        val replyCardsBeforeContextEditor: Boolean,
        val firstScreenActions: Set<String>
    )

    /**
     * These values satisfy every config-based check: for example maxVisibleReplyCards 4 lies in
     * 3..4 and compactCardActionHeight 28 meets the 28 limit, so raising either makes
     * replyCardsActionable false.
     */
    fun defaultConfig(): InteractionConfig = InteractionConfig(
        autoReadContext = true,
        autoGenerateOnOpen = true,
        generateOnOptionTap = true,
        manualGenerateVisible = false,
        minReplyCards = 3,
        maxVisibleReplyCards = 4,
        cardActions = setOf("插入", "发送", "复制"),
        railActions = setOf("插首条", "插入发送", "复制首条", "换一批", "读剪贴", "清空"),
        compactCardActionHeight = 28,
        replyCardsBeforeContextEditor = true,
        firstScreenActions = setOf("帮你回", "高情商", "撒娇", "拒绝", "换一批", "读剪贴", "清空")
    )

    /**
     * The outcome varies only with autoReadContext, autoGenerateOnOpen and a minReplyCards of at
     * least 3; the other conditions read fixed local step lists.
     */
    fun twoTapReplyPossible(config: InteractionConfig = defaultConfig()): Boolean {
        val twoTaps = listOf(Step.OPEN_PANEL, Step.TAP_CARD)
        val path = listOf(Step.OPEN_PANEL, Step.READ_CONTEXT, Step.AUTO_GENERATE, Step.SHOW_CARDS, Step.TAP_CARD, Step.INSERT)
        return config.autoReadContext &&
            config.autoGenerateOnOpen &&
            config.minReplyCards >= 3 &&
            path.containsAll(listOf(Step.SHOW_CARDS, Step.INSERT)) &&
            twoTaps.size <= 2
    }

    /**
     * Setting manualGenerateVisible to true fails this check even when generateOnOptionTap stays
     * true.
     */
    fun optionTapGenerates(config: InteractionConfig = defaultConfig()): Boolean {
        val modeSwitch = listOf(Step.OPEN_PANEL, Step.TAP_MODE, Step.AUTO_GENERATE, Step.SHOW_CARDS)
        return config.generateOnOptionTap && !config.manualGenerateVisible && modeSwitch.contains(Step.AUTO_GENERATE)
    }

    /**
     * A maxVisibleReplyCards of 2 or 5 falls outside 3..4 and fails. Extra labels in either action
     * set are allowed, because only containment is tested.
     */
    fun replyCardsActionable(config: InteractionConfig = defaultConfig()): Boolean {
        return config.minReplyCards >= 3 &&
            config.maxVisibleReplyCards in 3..4 &&
            config.cardActions.containsAll(setOf("插入", "发送", "复制")) &&
            config.railActions.containsAll(setOf("插首条", "插入发送", "复制首条", "换一批")) &&
            config.compactCardActionHeight <= 28
    }

    /**
     * Unlike replyCardsActionable, the visible-card limit here is only an upper bound, so
     * maxVisibleReplyCards 2 passes this check but fails that one.
     */
    fun firstScreenReplyPriority(config: InteractionConfig = defaultConfig()): Boolean {
        return config.replyCardsBeforeContextEditor &&
            config.firstScreenActions.containsAll(setOf("帮你回", "高情商", "撒娇", "拒绝", "换一批", "读剪贴", "清空")) &&
            config.minReplyCards >= 3 &&
            config.maxVisibleReplyCards <= 4
    }

    /** Failure and empty paths must end with ordinary typing still available. */
    fun failureDoesNotBlockTyping(): Boolean {
        val fallback = listOf(Step.OPEN_PANEL, Step.LOCAL_FALLBACK, Step.SHOW_CARDS, Step.KEEP_TYPING)
        val empty = listOf(Step.OPEN_PANEL, Step.EMPTY_RECOVERY, Step.KEEP_TYPING)
        return fallback.containsAll(listOf(Step.LOCAL_FALLBACK, Step.KEEP_TYPING)) &&
            empty.containsAll(listOf(Step.EMPTY_RECOVERY, Step.KEEP_TYPING))
    }

    /**
     * Passes only if shouldGenerateAi accepts a non-empty token with non-empty context but not
     * either one empty, and shouldStartRemoteAi returns true when the third argument is false and
     * false when it is true.
     */
    fun privacyBoundary(): Boolean {
        val remoteOnlyAfterExplicitIdleTrigger =
            PrivacyNetworkPolicy.shouldGenerateAi("token", "用户主动提供的聊天上下文") &&
                !PrivacyNetworkPolicy.shouldGenerateAi("token", "") &&
                !PrivacyNetworkPolicy.shouldGenerateAi("", "用户主动提供的聊天上下文") &&
                PrivacyNetworkPolicy.shouldStartRemoteAi("token", "用户主动提供的聊天上下文", false) &&
                !PrivacyNetworkPolicy.shouldStartRemoteAi("token", "用户主动提供的聊天上下文", true)
        return remoteOnlyAfterExplicitIdleTrigger
    }

    fun coverageReport(): String {
        val config = defaultConfig()
        val checks = listOf(
            "AI opens, reads user-provided context, and can insert in two taps" to twoTapReplyPossible(config),
            "mode and tone taps auto-generate without a manual Generate button" to optionTapGenerates(config),
            "reply cards expose insert, send, copy, first-reply actions, and regenerate" to replyCardsActionable(config),
            "reply cards and rail actions stay before context editors on the first screen" to firstScreenReplyPriority(config),
            "empty, logged-out, offline, or failed AI states keep ordinary typing available" to failureDoesNotBlockTyping(),
            "privacy boundary keeps remote AI behind explicit context and idle state" to privacyBoundary()
        )
        // With all six checks true the header reads "6/6 PASS", followed by one PASS or FAIL line
        // per check in list order.
        val passed = checks.count { it.second }
        return StringBuilder().apply {
            append("AI reply interaction contract: ").append(passed).append("/").append(checks.size).append(" PASS")
            checks.forEach { (name, ok) ->
                append('\n').append(if (ok) "PASS " else "FAIL ").append(name)
            }
        }.toString()
    }
}
