/*
 * Classifies keyboard user actions by whether they may read the clipboard or contact a backend,
 * and gates AI, feedback and analytics requests on a non-blank token, a payload, the analytics
 * opt-in and whether a generation is already running. ordinaryTypingGatePassed checks two counter
 * snapshots to show that typing produced local commits but no network requests. coverageReport
 * runs these functions against fixed inputs to self-check the policy. The object holds no state,
 * so calls can happen in any order.
 */
package com.fennerix.keyboard.ime

object PrivacyNetworkPolicy {
    /**
     * Both classifiers use exhaustive `when` expressions with no `else` branch, so a new constant
     * will not compile until each of them classifies it explicitly.
     */
    enum class UserAction {
        ORDINARY_KEY,
        CANDIDATE_COMMIT,
        BACKSPACE,
        ENTER,
        SPACE,
        MODE_SWITCH,
        OPEN_AI_PANEL,
        OPEN_CLIPBOARD_PANEL,
        DIRECT_PASTE_KEY,
        GENERATE_AI,
        REGENERATE_AI,
        FEEDBACK,
        ANALYTICS
    }

    /**
     * A snapshot of running totals; only differences between two snapshots are used, never the
     * absolute values.
     */
    data class RequestCounters(
        val localCommits: Long,
        val aiRequests: Long,
        val feedbackRequests: Long,
        val analyticsRequests: Long
    )

    /**
     * OPEN_AI_PANEL is allowed to read the clipboard even though mayRequestBackend denies it
     * network access. Feedback and analytics may reach the backend but may not read the clipboard.
     */
    fun mayReadClipboard(action: UserAction): Boolean {
        return when (action) {
            UserAction.OPEN_AI_PANEL,
            UserAction.OPEN_CLIPBOARD_PANEL,
            UserAction.DIRECT_PASTE_KEY,
            UserAction.GENERATE_AI,
            UserAction.REGENERATE_AI -> true
            UserAction.ORDINARY_KEY,
            UserAction.CANDIDATE_COMMIT,
            UserAction.BACKSPACE,
            UserAction.ENTER,
            UserAction.SPACE,
            UserAction.MODE_SWITCH,
            UserAction.FEEDBACK,
            UserAction.ANALYTICS -> false
        }
    }

    /**
     * Opening a panel or pasting directly stays on the device; only an explicit generate or
     * regenerate, feedback or analytics action can go out.
     */
    fun mayRequestBackend(action: UserAction): Boolean {
        return when (action) {
            UserAction.GENERATE_AI,
            UserAction.REGENERATE_AI,
            UserAction.FEEDBACK,
            UserAction.ANALYTICS -> true
            UserAction.ORDINARY_KEY,
            UserAction.CANDIDATE_COMMIT,
            UserAction.BACKSPACE,
            UserAction.ENTER,
            UserAction.SPACE,
            UserAction.MODE_SWITCH,
            UserAction.OPEN_AI_PANEL,
            UserAction.OPEN_CLIPBOARD_PANEL,
            UserAction.DIRECT_PASTE_KEY -> false
        }
    }

    /**
     * A token or text that is empty or only whitespace returns false, so "   " as context keeps AI
     * local.
     */
    fun shouldGenerateAi(accessToken: String, incomingText: String): Boolean {
        return accessToken.isNotBlank() && incomingText.trim().isNotBlank()
    }

    /**
     * Even with a valid token and text, a generation already in flight blocks a second start.
     */
    fun shouldStartRemoteAi(accessToken: String, incomingText: String, aiGenerationInFlight: Boolean): Boolean {
        return shouldGenerateAi(accessToken, incomingText) && !aiGenerationInFlight
    }

    /**
     * Both conditions must hold; a valid token without a payload sends nothing.
     */
    fun shouldSendFeedback(accessToken: String, hasPayload: Boolean): Boolean {
        return accessToken.isNotBlank() && hasPayload
    }

    /**
     * Requires all three conditions, so turning analytics off blocks sending even with a token and
     * a payload.
     */
    fun shouldSendAnalytics(accessToken: String, usageAnalyticsEnabled: Boolean, hasPayload: Boolean): Boolean {
        return accessToken.isNotBlank() && usageAnalyticsEnabled && hasPayload
    }

    /**
     * Example: localCommits going from 3 to 9 gives a delta of 6, which meets minLocalCommits 6.
     * If aiRequests also goes from 1 to 2, the network delta is 1 and the result is false. With
     * the default of 1, at least one local commit is required.
     */
    fun ordinaryTypingGatePassed(before: RequestCounters, after: RequestCounters, minLocalCommits: Long = 1L): Boolean {
        // The delta is computed as after minus before, so the order of the arguments matters.
        val localDelta = after.localCommits - before.localCommits
        // The three backend deltas are summed, and the gate needs the total to be exactly zero.
        val networkDelta =
            (after.aiRequests - before.aiRequests) +
                (after.feedbackRequests - before.feedbackRequests) +
                (after.analyticsRequests - before.analyticsRequests)
        return localDelta >= minLocalCommits && networkDelta == 0L
    }

    /** Runs the policy self-checks and returns a "passed/total PASS" summary followed by one line per check. */
    fun coverageReport(): String {
        // These are the six actions treated as plain typing; both none() checks below require
        // every one of them to return false.
        val ordinaryTypingActions = listOf(
            UserAction.ORDINARY_KEY,
            UserAction.CANDIDATE_COMMIT,
            UserAction.BACKSPACE,
            UserAction.ENTER,
            UserAction.SPACE,
            UserAction.MODE_SWITCH
        )
        // Each pair is a check name and a result that is computed once, when the list is built.
        val checks = listOf(
            "ordinary typing actions cannot read clipboard" to ordinaryTypingActions.none(::mayReadClipboard),
            "ordinary typing actions have no backend path" to ordinaryTypingActions.none(::mayRequestBackend),
            "clipboard reads require explicit user feature action" to (
                mayReadClipboard(UserAction.OPEN_AI_PANEL) &&
                    mayReadClipboard(UserAction.OPEN_CLIPBOARD_PANEL) &&
                    mayReadClipboard(UserAction.DIRECT_PASTE_KEY)
                ),
            "AI network requests require explicit generate actions" to (
                mayRequestBackend(UserAction.GENERATE_AI) &&
                    mayRequestBackend(UserAction.REGENERATE_AI) &&
                    !mayRequestBackend(UserAction.OPEN_AI_PANEL)
                ),
            "feedback and analytics are explicit backend-capable actions" to (
                mayRequestBackend(UserAction.FEEDBACK) &&
                    mayRequestBackend(UserAction.ANALYTICS)
                ),
            "logged-out AI stays local" to !shouldGenerateAi("", "hello"),
            "blank AI context stays local" to !shouldGenerateAi("token", "   "),
            "feedback without login is blocked" to !shouldSendFeedback("", true),
            "feedback without AI payload is blocked" to !shouldSendFeedback("token", false),
            "analytics opt-out is blocked" to !shouldSendAnalytics("token", false, true),
            "analytics without login is blocked" to !shouldSendAnalytics("", true, true),
            "analytics without payload is blocked" to !shouldSendAnalytics("token", true, false),
            "duplicate AI generation is blocked while in flight" to
                !shouldStartRemoteAi("token", "hello", aiGenerationInFlight = true),
            "ordinary typing increments local count only" to
                ordinaryTypingGatePassed(
                    before = RequestCounters(3, 1, 1, 1),
                    after = RequestCounters(9, 1, 1, 1),
                    minLocalCommits = 6
                ),
            "ordinary typing privacy fails if backend counters change" to
                !ordinaryTypingGatePassed(
                    before = RequestCounters(3, 1, 1, 1),
                    after = RequestCounters(9, 2, 1, 1),
                    minLocalCommits = 6
                ),
            "ordinary typing privacy fails below required local input count" to
                !ordinaryTypingGatePassed(
                    before = RequestCounters(3, 1, 1, 1),
                    after = RequestCounters(8, 1, 1, 1),
                    minLocalCommits = 6
                ),
            "ordinary typing privacy fails without actual local input" to
                !ordinaryTypingGatePassed(
                    before = RequestCounters(3, 1, 1, 1),
                    after = RequestCounters(3, 1, 1, 1),
                    minLocalCommits = 1
                ),
            "logged-in AI with context may request backend" to shouldGenerateAi("token", "hello"),
            "logged-in AI with context and idle state may start backend" to
                shouldStartRemoteAi("token", "hello", aiGenerationInFlight = false),
            "logged-in feedback with payload may request backend" to shouldSendFeedback("token", true)
        )
        // Counts the checks whose result is true; with all twenty true, the header reads "20/20
        // PASS".
        val passed = checks.count { it.second }
        return buildString {
            append("$passed/${checks.size} PASS")
            // Each check appears on its own line, prefixed with "PASS " or "FAIL " and listed in
            // declaration order.
            checks.forEach { (name, ok) -> append("\n").append(if (ok) "PASS " else "FAIL ").append(name) }
        }
    }
}
