/*
 * Maps each keyboard feature and connectivity failure to an outcome through one pure function,
 * outcome, which reads no state and has no side effects. coverageReport calls outcome on a fixed
 * set of feature and failure pairs, compares each result with an expected outcome, and builds a
 * text summary from the comparisons. Both members can be called in any order.
 */
package com.fennerix.keyboard.ime

/**
 * Pure degraded-connectivity matrix.
 *
 * The IME must keep ordinary typing available even when voice, AI reply,
 * login, update checks, or remote configuration cannot reach their APIs.
 */
object ConnectivityResiliencePolicy {
    /**
     * The outer when in outcome has no else branch, so adding a Feature value will not compile
     * until it is given a branch there.
     */
    enum class Feature {
        ORDINARY_TYPING,
        LOCAL_PINYIN_FALLBACK,
        NINE_KEY,
        CLIPBOARD_INSERT,
        QUICK_PHRASE,
        VOICE,
        AI_REPLY,
        LOGIN,
        REMOTE_CONFIG,
        UPDATE_CHECK,
    }

    /**
     * The nested whens end in else, so a new Failure value takes the else outcome: AVAILABLE for
     * AI_REPLY and VOICE, retryable for LOGIN, REMOTE_CONFIG and UPDATE_CHECK.
     */
    enum class Failure {
        NONE,
        OFFLINE,
        LOGGED_OUT,
        API_UNREACHABLE,
        REMOTE_CONFIG_FAILED,
        UPDATE_CHECK_FAILED,
        AI_FAILED,
        VOICE_FAILED,
    }

    enum class Outcome {
        AVAILABLE,
        LOCAL_ONLY,
        DISABLED_WITH_TYPING_AVAILABLE,
        RETRYABLE_WITH_TYPING_AVAILABLE,
    }

    fun outcome(feature: Feature, failure: Failure): Outcome = when (feature) {
        // These five ignore failure entirely, so every failure, NONE included, yields AVAILABLE.
        Feature.ORDINARY_TYPING,
        Feature.LOCAL_PINYIN_FALLBACK,
        Feature.NINE_KEY,
        Feature.CLIPBOARD_INSERT,
        Feature.QUICK_PHRASE -> Outcome.AVAILABLE
        // Only these four failures degrade AI reply; any other, such as VOICE_FAILED or
        // REMOTE_CONFIG_FAILED, leaves it AVAILABLE.
        Feature.AI_REPLY -> when (failure) {
            Failure.LOGGED_OUT,
            Failure.OFFLINE,
            Failure.API_UNREACHABLE,
            Failure.AI_FAILED -> Outcome.LOCAL_ONLY
            else -> Outcome.AVAILABLE
        }
        // API_UNREACHABLE and LOGGED_OUT leave voice AVAILABLE; only VOICE_FAILED and OFFLINE make
        // it retryable.
        Feature.VOICE -> when (failure) {
            Failure.VOICE_FAILED,
            Failure.OFFLINE -> Outcome.RETRYABLE_WITH_TYPING_AVAILABLE
            else -> Outcome.AVAILABLE
        }
        // Any failure other than NONE makes these retryable, even an unrelated one such as
        // VOICE_FAILED.
        Feature.LOGIN,
        Feature.REMOTE_CONFIG,
        Feature.UPDATE_CHECK -> when (failure) {
            Failure.NONE -> Outcome.AVAILABLE
            else -> Outcome.RETRYABLE_WITH_TYPING_AVAILABLE
        }
    }

    fun coverageReport(): String {
        // Each pair holds a check label and whether outcome returned the expected value; the list
        // is rebuilt on every call.
        val checks = listOf(
            "ordinary typing stays available offline" to (outcome(Feature.ORDINARY_TYPING, Failure.OFFLINE) == Outcome.AVAILABLE),
            "ordinary typing stays available when logged out" to (outcome(Feature.ORDINARY_TYPING, Failure.LOGGED_OUT) == Outcome.AVAILABLE),
            "ordinary typing stays available when remote config fails" to (outcome(Feature.ORDINARY_TYPING, Failure.REMOTE_CONFIG_FAILED) == Outcome.AVAILABLE),
            "ordinary typing stays available when update check fails" to (outcome(Feature.ORDINARY_TYPING, Failure.UPDATE_CHECK_FAILED) == Outcome.AVAILABLE),
            "local pinyin fallback never depends on network" to (outcome(Feature.LOCAL_PINYIN_FALLBACK, Failure.API_UNREACHABLE) == Outcome.AVAILABLE),
            "nine-key never depends on network" to (outcome(Feature.NINE_KEY, Failure.API_UNREACHABLE) == Outcome.AVAILABLE),
            "clipboard insertion remains local" to (outcome(Feature.CLIPBOARD_INSERT, Failure.OFFLINE) == Outcome.AVAILABLE),
            "quick phrases remain local" to (outcome(Feature.QUICK_PHRASE, Failure.OFFLINE) == Outcome.AVAILABLE),
            "AI failure falls back locally with typing available" to (outcome(Feature.AI_REPLY, Failure.AI_FAILED) == Outcome.LOCAL_ONLY),
            "logged-out AI stays local with typing available" to (outcome(Feature.AI_REPLY, Failure.LOGGED_OUT) == Outcome.LOCAL_ONLY),
            "voice failure is retryable with typing available" to (outcome(Feature.VOICE, Failure.VOICE_FAILED) == Outcome.RETRYABLE_WITH_TYPING_AVAILABLE),
            "login failure is retryable with typing available" to (outcome(Feature.LOGIN, Failure.API_UNREACHABLE) == Outcome.RETRYABLE_WITH_TYPING_AVAILABLE),
            "remote config failure is retryable with typing available" to (outcome(Feature.REMOTE_CONFIG, Failure.REMOTE_CONFIG_FAILED) == Outcome.RETRYABLE_WITH_TYPING_AVAILABLE),
            "update failure is retryable with typing available" to (outcome(Feature.UPDATE_CHECK, Failure.UPDATE_CHECK_FAILED) == Outcome.RETRYABLE_WITH_TYPING_AVAILABLE),
        )
        val passed = checks.count { it.second }
        // Output is a header with the pass count over the total, for example "14/14" when all
        // fourteen checks match, followed by one line per check in list order, prefixed PASS or
        // FAIL.
        return buildString {
            append("Connectivity resilience: ").append(passed).append('/').append(checks.size).append(" PASS")
            checks.forEach { (name, ok) ->
                append('\n')
                append(if (ok) "PASS " else "FAIL ")
                append(name)
            }
        }
    }
}
