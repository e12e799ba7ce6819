/*
 * Maps failure-prone conditions for AI replies, voice input, clipboard and quick phrases onto
 * `Outcome` values. It does this with pure functions of booleans and strings. Each function tests
 * its conditions in a fixed order, and the first match wins, so reordering branches changes
 * results. `coverageReport` feeds fixed scenarios through these functions. It also runs two probes
 * that call `AiReplyFallbackPolicy.replies` directly, then formats a pass count and one line per
 * check.
 */
package com.fennerix.keyboard.ime

/**
 * Contracts for paths that depend on login, permissions, IME/app capabilities, or user text.
 * Each of these paths keeps the core keyboard usable.
 */
internal object EnhancedInputResiliencePolicy {
    enum class Outcome {
        LOCAL_FALLBACK_REPLIES,
        IGNORE_DUPLICATE_AI,
        START_REMOTE_AI,
        PROMPT_PERMISSION_AND_KEEP_TYPING,
        KEEP_TYPING_WITH_RETRY,
        INSERT_TEXT,
        READ_ONLY_AFTER_USER_OPEN,
        INSERT_LOCAL_PHRASE,
    }

    fun aiOutcome(
        accessToken: String,
        incomingText: String,
        inFlight: Boolean,
        remoteFailure: Boolean,
    ): Outcome =
        when {
            accessToken.isBlank() || incomingText.trim().isBlank() -> Outcome.LOCAL_FALLBACK_REPLIES
            inFlight -> Outcome.IGNORE_DUPLICATE_AI
            remoteFailure -> Outcome.LOCAL_FALLBACK_REPLIES
            else -> Outcome.START_REMOTE_AI
        }

    fun voiceOutcome(
        hasPermission: Boolean,
        recognizerAvailable: Boolean,
        startThrows: Boolean,
        recognizedText: String,
    ): Outcome =
        when {
            !hasPermission -> Outcome.PROMPT_PERMISSION_AND_KEEP_TYPING
            !recognizerAvailable || startThrows -> Outcome.KEEP_TYPING_WITH_RETRY
            recognizedText.isBlank() -> Outcome.KEEP_TYPING_WITH_RETRY
            else -> Outcome.INSERT_TEXT
        }

    /**
     * Both conditions must hold; for example (true, "   ") gives `READ_ONLY_AFTER_USER_OPEN`
     * because whitespace-only text counts as blank.
     */
    fun clipboardOutcome(userOpenedClipboardFeature: Boolean, clipboardText: String): Outcome =
        if (userOpenedClipboardFeature && clipboardText.isNotBlank()) {
            Outcome.INSERT_TEXT
        } else {
            Outcome.READ_ONLY_AFTER_USER_OPEN
        }

    /**
     * A whitespace-only phrase counts as blank and inserts nothing.
     */
    fun quickPhraseOutcome(phrase: String): Outcome =
        if (phrase.isBlank()) Outcome.KEEP_TYPING_WITH_RETRY else Outcome.INSERT_LOCAL_PHRASE

    fun coverageReport(): String {
        // Each entry pairs a description with whether one fixed call returned the expected
        // `Outcome`. The two probe entries instead depend on `AiReplyFallbackPolicy` output.
        val checks = listOf(
            "logged-out AI uses local fallback and typing continues" to
                (aiOutcome("", "hello", inFlight = false, remoteFailure = false) == Outcome.LOCAL_FALLBACK_REPLIES),
            "blank AI context uses local fallback and typing continues" to
                (aiOutcome("token", "   ", inFlight = false, remoteFailure = false) == Outcome.LOCAL_FALLBACK_REPLIES),
            "duplicate AI tap is ignored instead of blocking typing" to
                (aiOutcome("token", "hello", inFlight = true, remoteFailure = false) == Outcome.IGNORE_DUPLICATE_AI),
            "remote AI failure falls back locally" to
                (aiOutcome("token", "hello", inFlight = false, remoteFailure = true) == Outcome.LOCAL_FALLBACK_REPLIES),
            "local AI fallback returns clean usable Chinese cards" to cleanLocalAiFallbackCards(),
            "local AI regenerate avoids the previous batch when possible" to localAiRegenerateAvoidsPreviousBatch(),
            "remote AI can start only when logged in, contextual, and idle" to
                (aiOutcome("token", "hello", inFlight = false, remoteFailure = false) == Outcome.START_REMOTE_AI),
            "voice without permission prompts but keeps typing available" to
                (voiceOutcome(false, true, false, "") == Outcome.PROMPT_PERMISSION_AND_KEEP_TYPING),
            "voice recognizer unavailable keeps typing available" to
                (voiceOutcome(true, false, false, "") == Outcome.KEEP_TYPING_WITH_RETRY),
            "voice startup exception keeps typing available" to
                (voiceOutcome(true, true, true, "") == Outcome.KEEP_TYPING_WITH_RETRY),
            "empty voice result keeps typing available" to
                (voiceOutcome(true, true, false, "") == Outcome.KEEP_TYPING_WITH_RETRY),
            "recognized voice inserts text" to
                (voiceOutcome(true, true, false, "我们慢慢聊") == Outcome.INSERT_TEXT),
            "clipboard is not useful until user opens clipboard or AI feature" to
                (clipboardOutcome(false, "secret") == Outcome.READ_ONLY_AFTER_USER_OPEN),
            "clipboard inserts only after user opens the feature" to
                (clipboardOutcome(true, "复制内容") == Outcome.INSERT_TEXT),
            "quick phrase inserts local text without backend" to
                (quickPhraseOutcome("收到，我看一下。") == Outcome.INSERT_LOCAL_PHRASE),
            "blank quick phrase keeps typing available" to
                (quickPhraseOutcome("") == Outcome.KEEP_TYPING_WITH_RETRY),
        )
        val passed = checks.count { it.second }
        return buildString {
            // One header line such as "Enhanced input resilience: 16/16 PASS", followed by one
            // PASS or FAIL line per check in list order.
            append("Enhanced input resilience: ").append(passed).append("/").append(checks.size).append(" PASS")
            checks.forEach { (name, ok) ->
                append('\n').append(if (ok) "PASS " else "FAIL ").append(name)
            }
        }
    }

    /**
     * Passes when the reply list has at least three cards and none is flagged by
     * `AiReplyFallbackPolicy.hasMojibake`. At least one card must also contain one of the listed
     * characters. The meaning of the five positional arguments is defined by
     * `AiReplyFallbackPolicy`.
     */
    private fun cleanLocalAiFallbackCards(): Boolean {
        val cards = AiReplyFallbackPolicy.replies(
            "continue",
            "warm",
            "",
            emptyList(),
            "今天真的好累，压力很大",
        )
        return cards.size >= 3 &&
            cards.none(AiReplyFallbackPolicy::hasMojibake) &&
            cards.any { "累" in it || "辛苦" in it || "陪" in it || "听" in it }
    }

    private fun localAiRegenerateAvoidsPreviousBatch(): Boolean {
        val first = AiReplyFallbackPolicy.replies(
            "meet",
            "balanced",
            "",
            emptyList(),
            "周末有空出来吃饭吗",
        )
        // Same request as the first call, except the first batch is passed as the fourth argument.
        val second = AiReplyFallbackPolicy.replies(
            "meet",
            "balanced",
            "",
            first,
            "周末有空出来吃饭吗",
        )
        // Passes if at least one new card differs from the first batch; the rest of the second
        // batch may repeat earlier cards.
        return first.size >= 3 &&
            second.size >= 3 &&
            second.none(AiReplyFallbackPolicy::hasMojibake) &&
            second.any { it !in first }
    }
}
