/*
 * Decides which API base URLs a client should try and in what order, and whether a fetched remote
 * config replaces the client's current URL chain. Every URL list passes through the same
 * normalizer, which trims, strips trailing slashes, keeps only http(s) entries and drops
 * duplicates, so equality checks between lists compare normalized strings. The functions are pure
 * and return new values, so the caller must store the result of `applyRemoteConfig` or
 * `promoteReachableCandidate` for it to take effect. `coverageReport` runs private self-checks
 * against these rules and the connectivity outcomes and reports the results as text.
 */
package com.fennerix.keyboard.ime

object RemoteConfigFailoverPolicy {
    data class ClientState(
        val apiBaseUrl: String,
        val fallbackApiBaseUrls: List<String>,
        val configVersion: Long,
        val builtInBootstrapUrls: List<String> = emptyList(),
        val retiredApiBaseUrls: Set<String> = emptySet(),
    )

    data class RemoteConfig(
        val configVersion: Long,
        val primaryApiBaseUrl: String,
        val fallbackApiBaseUrls: List<String>,
        val reachableBaseUrl: String,
        val forceSwitch: Boolean,
    )

    data class AppliedState(
        val apiBaseUrl: String,
        val fallbackApiBaseUrls: List<String>,
        val configVersion: Long,
        val applied: Boolean,
    )

    /**
     * Order is current URL, then stored fallbacks, then built-in bootstrap URLs, with the first
     * occurrence kept after dedup. Retired URLs are removed last, so a retired current URL is
     * dropped and the bootstrap entries can still be tried.
     */
    fun candidates(state: ClientState): List<String> = normalizeUrls(
        listOf(state.apiBaseUrl) + state.fallbackApiBaseUrls + state.builtInBootstrapUrls
    ).filterNot { it in state.retiredApiBaseUrls }

    fun applyRemoteConfig(state: ClientState, config: RemoteConfig): AppliedState {
        // A blank primary falls back to the URL the config was reached through. Unlike the
        // fallback list, this value is not checked for an http(s) prefix.
        val primary = normalizeUrl(config.primaryApiBaseUrl).ifBlank { normalizeUrl(config.reachableBaseUrl) }
        // The state's own stored fallbacks are not included, so applying a config replaces them.
        // The old current URL and the bootstrap URLs are kept after the config's entries.
        val fallback = normalizeUrls(config.fallbackApiBaseUrls + config.reachableBaseUrl + state.apiBaseUrl + state.builtInBootstrapUrls)
            .filterNot { it == primary }
            .filterNot { it in state.retiredApiBaseUrls }
        // A forced switch wins even with an older version. For example, state version 8 with
        // forced config version 7 applies, and the stored version drops to 7.
        val shouldApply = config.forceSwitch || config.configVersion >= state.configVersion
        return if (shouldApply) {
            AppliedState(primary, fallback, config.configVersion, applied = true)
        } else {
            // This keeps the existing chain with the current URL left out of the fallbacks. For
            // example, state version 10 against an unforced config version 9 returns version 10
            // and applied = false.
            AppliedState(state.apiBaseUrl, candidates(state).filterNot { it == state.apiBaseUrl }, state.configVersion, applied = false)
        }
    }

    fun promoteReachableCandidate(state: ClientState, reachableBaseUrl: String): ClientState {
        // The `return` inside `ifBlank` exits the whole function, so a blank URL leaves the state
        // unchanged. The promoted URL is not checked against the retired set.
        val reachable = normalizeUrl(reachableBaseUrl).ifBlank { return state }
        // Because this uses `candidates`, the bootstrap URLs are folded into the stored fallbacks,
        // and the previous current URL moves to the front of the fallbacks.
        val fallback = candidates(state).filterNot { it == reachable }
        return state.copy(apiBaseUrl = reachable, fallbackApiBaseUrls = fallback)
    }

    fun updateFailureOutcome(): ConnectivityResiliencePolicy.Outcome = ConnectivityResiliencePolicy.outcome(
        feature = ConnectivityResiliencePolicy.Feature.UPDATE_CHECK,
        failure = ConnectivityResiliencePolicy.Failure.UPDATE_CHECK_FAILED,
    )

    fun remoteConfigFailureOutcome(): ConnectivityResiliencePolicy.Outcome = ConnectivityResiliencePolicy.outcome(
        feature = ConnectivityResiliencePolicy.Feature.REMOTE_CONFIG,
        failure = ConnectivityResiliencePolicy.Failure.REMOTE_CONFIG_FAILED,
    )

    fun ordinaryTypingOutcomeWhenDomainFails(): ConnectivityResiliencePolicy.Outcome = ConnectivityResiliencePolicy.outcome(
        feature = ConnectivityResiliencePolicy.Feature.ORDINARY_TYPING,
        failure = ConnectivityResiliencePolicy.Failure.API_UNREACHABLE,
    )

    /**
     * Each check runs once. The header counts the checks that passed out of the total, and one
     * PASS or FAIL line follows per check in list order.
     */
    fun coverageReport(): String {
        val checks = listOf(
            "domain candidates keep current and fallback URLs normalized" to candidateListKeepsWorkingChain(),
            "new forced config switches primary API and keeps old reachable URL as fallback" to forcedConfigSwitchesSafely(),
            "stale non-forced config is ignored" to staleConfigDoesNotOverwrite(),
            "old domain failure can promote a reachable fallback candidate" to fallbackCandidateCanRecover(),
            "built-in bootstrap URL rescues a stranded retired domain" to builtInBootstrapRescuesRetiredDomain(),
            "remote config failure is retryable while ordinary typing remains available" to remoteConfigFailureKeepsTyping(),
            "update failure is retryable while ordinary typing remains available" to updateFailureKeepsTyping(),
        )
        val passed = checks.count { it.second }
        return buildString {
            append("Remote config failover contract: ")
            append(passed)
            append("/")
            append(checks.size)
            append(" PASS")
            checks.forEach { (name, ok) ->
                append("\n")
                append(if (ok) "PASS " else "FAIL ")
                append(name)
            }
        }
    }

    private fun candidateListKeepsWorkingChain(): Boolean {
        // The second copy of the current URL equals the first after trimming and slash removal, so
        // it is deduped, and the entry without an http(s) scheme is filtered out.
        val state = ClientState(" https://old.example.com/ ", listOf("http://192.168.31.215:8080/", "bad-url", "https://old.example.com"), 1L)
        return candidates(state) == listOf("https://old.example.com", "http://192.168.31.215:8080")
    }

    private fun forcedConfigSwitchesSafely(): Boolean {
        val state = ClientState("https://old.example.com", listOf("http://192.168.31.215:8080"), 8L)
        val applied = applyRemoteConfig(
            state,
            RemoteConfig(
                configVersion = 7,
                primaryApiBaseUrl = "https://new.example.com/",
                fallbackApiBaseUrls = listOf("https://backup.example.com"),
                reachableBaseUrl = "https://old.example.com",
                forceSwitch = true,
            ),
        )
        // The expected fallbacks are the config fallback, then the reachable URL. The old current
        // URL duplicates the reachable URL and is removed, and the state's stored fallback is
        // gone.
        return applied.applied &&
            applied.apiBaseUrl == "https://new.example.com" &&
            applied.fallbackApiBaseUrls == listOf("https://backup.example.com", "https://old.example.com") &&
            applied.configVersion == 7L
    }

    private fun staleConfigDoesNotOverwrite(): Boolean {
        val state = ClientState("https://current.example.com", listOf("https://backup.example.com"), 10L)
        val applied = applyRemoteConfig(
            state,
            RemoteConfig(
                configVersion = 9,
                primaryApiBaseUrl = "https://stale.example.com",
                fallbackApiBaseUrls = listOf("https://stale-backup.example.com"),
                reachableBaseUrl = "https://backup.example.com",
                forceSwitch = false,
            ),
        )
        return !applied.applied &&
            applied.apiBaseUrl == state.apiBaseUrl &&
            applied.fallbackApiBaseUrls == listOf("https://backup.example.com") &&
            applied.configVersion == 10L
    }

    private fun fallbackCandidateCanRecover(): Boolean {
        val state = ClientState(
            apiBaseUrl = "https://dead.example.com",
            fallbackApiBaseUrls = listOf("https://recovered-tunnel.example"),
            configVersion = 9L,
        )
        // The trailing slash on the argument is stripped before comparison, so it matches the
        // stored fallback.
        val recovered = promoteReachableCandidate(state, "https://recovered-tunnel.example/")
        return recovered.apiBaseUrl == "https://recovered-tunnel.example" &&
            recovered.fallbackApiBaseUrls == listOf("https://dead.example.com")
    }

    private fun builtInBootstrapRescuesRetiredDomain(): Boolean {
        val state = ClientState(
            apiBaseUrl = "https://retired.example.com",
            fallbackApiBaseUrls = emptyList(),
            configVersion = 1L,
            builtInBootstrapUrls = listOf("https://bootstrap-host.example"),
            retiredApiBaseUrls = setOf("https://retired.example.com"),
        )
        // The current URL is in the retired set, so only the bootstrap URL remains.
        return candidates(state) == listOf("https://bootstrap-host.example")
    }

    /**
     * Passes only if the remote-config failure outcome is the retryable one and the typing outcome
     * for an unreachable API is AVAILABLE.
     */
    private fun remoteConfigFailureKeepsTyping(): Boolean =
        remoteConfigFailureOutcome() == ConnectivityResiliencePolicy.Outcome.RETRYABLE_WITH_TYPING_AVAILABLE &&
            ordinaryTypingOutcomeWhenDomainFails() == ConnectivityResiliencePolicy.Outcome.AVAILABLE

    /**
     * This is the same pairing as the remote-config check, with the update-check outcome in its
     * place.
     */
    private fun updateFailureKeepsTyping(): Boolean =
        updateFailureOutcome() == ConnectivityResiliencePolicy.Outcome.RETRYABLE_WITH_TYPING_AVAILABLE &&
            ordinaryTypingOutcomeWhenDomainFails() == ConnectivityResiliencePolicy.Outcome.AVAILABLE

    // Trims, drops trailing slashes, keeps only http(s) URLs and removes duplicates.
    private fun normalizeUrls(urls: List<String>): List<String> = urls
        .map(::normalizeUrl)
        .filter { it.startsWith("http://") || it.startsWith("https://") }
        .distinct()

    /**
     * Case and path are left as they are, so URLs that differ only in letter case stay distinct.
     * Blank input becomes an empty string, which callers replace with `ifBlank` or drop through
     * the prefix filter.
     */
    private fun normalizeUrl(url: String): String = url.trim().trimEnd('/')
}
