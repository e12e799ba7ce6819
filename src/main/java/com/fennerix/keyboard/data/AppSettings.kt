/*
 * Stores the keyboard app's settings, diagnostics and QA counters in one private SharedPreferences
 * file and exposes each key as a Kotlin property. Each getter reads the file when it is accessed,
 * and each setter writes a single key. Building the class first runs a migration in init. It
 * normalizes the stored primary API base URL and replaces it with the default when it is blank, an
 * http emulator or LAN address, or a retired address. It then rebuilds the newline-separated
 * fallback list, using the companion's URL helpers. Every setter except lastCrashSummary's writes
 * with apply(), so reads in this process see the new value at once while the disk write may still
 * be pending.
 */
package com.fennerix.keyboard.data

import android.content.Context
import android.content.SharedPreferences

/**
 * The constructor's Context is used only to open the preferences file, and no copy of it is kept
 * as a field.
 */
class AppSettings(context: Context) {
    companion object {
        const val DEFAULT_API_BASE_URL = ""
        /**
         * The init migration appends this list to the stored fallbacks on every construction. Its
         * entries therefore come back even after a caller removes them with the
         * fallbackApiBaseUrls setter, unless they equal the active URL or fail the scheme filter.
         */
        val BUILT_IN_BOOTSTRAP_API_BASE_URLS = listOf(DEFAULT_API_BASE_URL)
        /**
         * Comparisons against this set are made after normalizeUrl. An entry written here with a
         * trailing slash or surrounding spaces would never match a normalized stored value.
         */
        val RETIRED_API_BASE_URLS = setOf("https://retired-api.example")

        /**
         * Strips surrounding whitespace first and then every trailing slash, not just one. A path
         * ending in "/api//" therefore ends as "/api".
         */
        fun normalizeUrl(url: String): String = url.trim().trimEnd('/')

        fun normalizeUrls(urls: List<String>): List<String> {
            return urls.map(::normalizeUrl)
                .filter { it.startsWith("http://") || it.startsWith("https://") }
                .distinct()
        }
    }

    /**
     * Every property below reads and writes this one file, so two AppSettings instances built from
     * any Context share the same values.
     */
    private val prefs = context.getSharedPreferences("fennerix_settings", Context.MODE_PRIVATE)

    /**
     * Runs on every construction, not just once per install. The fallback key is rewritten each
     * time even when nothing changed.
     */
    init {
        // Replace empty, emulator/LAN or retired API URLs with the default and rebuild the fallback list.
        val currentApiBaseUrl = normalizeUrl(prefs.getString("apiBaseUrl", DEFAULT_API_BASE_URL).orEmpty())
        val shouldReplaceLegacyDebugUrl =
            currentApiBaseUrl.isBlank() ||
                currentApiBaseUrl.startsWith("http://10.0.2.2") ||
                currentApiBaseUrl.startsWith("http://192.168.") ||
                currentApiBaseUrl in RETIRED_API_BASE_URLS
        // This is computed before the fallback list so the active URL can be filtered out of it.
        // Otherwise the primary address would also appear as its own fallback.
        val activeApiBaseUrl = if (shouldReplaceLegacyDebugUrl) DEFAULT_API_BASE_URL else currentApiBaseUrl
        // The stored value is split with lines(), which matches the "\n" join used when writing.
        // Bootstrap entries are appended after the user's entries, so after distinct() the user's
        // ordering comes first.
        val migratedFallbacks = normalizeUrls(
            prefs.getString("fallbackApiBaseUrls", "").orEmpty().lines() +
                BUILT_IN_BOOTSTRAP_API_BASE_URLS
        ).filterNot { it == activeApiBaseUrl || it in RETIRED_API_BASE_URLS }
        // Both keys go into a single editor, so the primary URL and the rebuilt fallback list are
        // applied together rather than as two separate writes.
        prefs.edit().apply {
            if (shouldReplaceLegacyDebugUrl) {
                // Written only when replacing, so a valid custom URL set through the setter
                // survives the migration.
                putString("apiBaseUrl", DEFAULT_API_BASE_URL)
            }
            putString("fallbackApiBaseUrls", migratedFallbacks.joinToString("\n"))
        }.apply()
    }

    /**
     * The getter returns the raw stored text. The setter strips trailing slashes but, unlike
     * normalizeUrl, not whitespace, and it does no scheme check. Such values are only cleaned up
     * by the next init.
     */
    var apiBaseUrl: String
        get() = prefs.getString("apiBaseUrl", DEFAULT_API_BASE_URL).orEmpty()
        set(value) = prefs.edit().putString("apiBaseUrl", value.trimEnd('/')).apply()

    /**
     * Holds newline-separated URLs. The setter stores the text unchanged, and entries are
     * deduplicated and filtered only when init next runs.
     */
    var fallbackApiBaseUrls: String
        get() = prefs.getString("fallbackApiBaseUrls", "").orEmpty()
        set(value) = prefs.edit().putString("fallbackApiBaseUrls", value).apply()

    /**
     * Long keys default to 0 when absent, so 0 is the only way to tell that a version or timestamp
     * was never set.
     */
    var remoteConfigVersion: Long
        get() = prefs.getLong("remoteConfigVersion", 0L)
        set(value) = prefs.edit().putLong("remoteConfigVersion", value).apply()

    /**
     * A value of 0 here looks identical to a check that happened at epoch zero, so callers cannot
     * tell "never checked" apart from a real stored 0.
     */
    var remoteConfigCheckedAt: Long
        get() = prefs.getLong("remoteConfigCheckedAt", 0L)
        set(value) = prefs.edit().putLong("remoteConfigCheckedAt", value).apply()

    var remoteConfigMessage: String
        get() = prefs.getString("remoteConfigMessage", "").orEmpty()
        set(value) = prefs.edit().putString("remoteConfigMessage", value).apply()

    /**
     * These AI toggles default to on except aiShowManualGenerate, which defaults to off until a
     * caller writes it.
     */
    var aiAutoReadClipboard: Boolean
        get() = prefs.getBoolean("aiAutoReadClipboard", true)
        set(value) = prefs.edit().putBoolean("aiAutoReadClipboard", value).apply()

    var aiAutoGenerateOnOpen: Boolean
        get() = prefs.getBoolean("aiAutoGenerateOnOpen", true)
        set(value) = prefs.edit().putBoolean("aiAutoGenerateOnOpen", value).apply()

    var aiGenerateOnOptionTap: Boolean
        get() = prefs.getBoolean("aiGenerateOnOptionTap", true)
        set(value) = prefs.edit().putBoolean("aiGenerateOnOptionTap", value).apply()

    var aiShowManualGenerate: Boolean
        get() = prefs.getBoolean("aiShowManualGenerate", false)
        set(value) = prefs.edit().putBoolean("aiShowManualGenerate", value).apply()

    /**
     * A blank or whitespace-only value is never stored, because ifBlank swaps it for "continue".
     * The getter's elvis fallback covers a null stored string.
     */
    var aiDefaultGoal: String
        get() = prefs.getString("aiDefaultGoal", "continue") ?: "continue"
        set(value) = prefs.edit().putString("aiDefaultGoal", value.ifBlank { "continue" }).apply()

    /**
     * Uses the same blank-to-default rule as aiDefaultGoal, with "balanced" as the default.
     */
    var aiDefaultTone: String
        get() = prefs.getString("aiDefaultTone", "balanced") ?: "balanced"
        set(value) = prefs.edit().putString("aiDefaultTone", value.ifBlank { "balanced" }).apply()

    var assetManifestVersion: Long
        get() = prefs.getLong("assetManifestVersion", 0L)
        set(value) = prefs.edit().putLong("assetManifestVersion", value).apply()

    var lastAssetSyncSummary: String
        get() = prefs.getString("lastAssetSyncSummary", "").orEmpty()
        set(value) = prefs.edit().putString("lastAssetSyncSummary", value).apply()

    /**
     * An empty string is returned both when no token was ever saved and when one was saved as
     * empty.
     */
    var accessToken: String
        get() = prefs.getString("accessToken", "").orEmpty()
        set(value) = prefs.edit().putString("accessToken", value).apply()

    var lastInputEngineName: String
        get() = prefs.getString("lastInputEngineName", "").orEmpty()
        set(value) = prefs.edit().putString("lastInputEngineName", value).apply()

    var lastInputEngineDetail: String
        get() = prefs.getString("lastInputEngineDetail", "").orEmpty()
        set(value) = prefs.edit().putString("lastInputEngineDetail", value).apply()

    var lastInputEngineCheckedAt: Long
        get() = prefs.getLong("lastInputEngineCheckedAt", 0L)
        set(value) = prefs.edit().putLong("lastInputEngineCheckedAt", value).apply()

    var lastInputEngineSmokeTest: String
        get() = prefs.getString("lastInputEngineSmokeTest", "").orEmpty()
        set(value) = prefs.edit().putString("lastInputEngineSmokeTest", value).apply()

    var dailyInputCoverageSelfTestPassed: Boolean
        get() = prefs.getBoolean("dailyInputCoverageSelfTestPassed", false)
        set(value) = prefs.edit().putBoolean("dailyInputCoverageSelfTestPassed", value).apply()

    var dailyInputCoverageSelfTestVersionCode: Long
        get() = prefs.getLong("dailyInputCoverageSelfTestVersionCode", 0L)
        set(value) = prefs.edit().putLong("dailyInputCoverageSelfTestVersionCode", value).apply()

    var dailyInputCoverageSelfTestVersionName: String
        get() = prefs.getString("dailyInputCoverageSelfTestVersionName", "").orEmpty()
        set(value) = prefs.edit().putString("dailyInputCoverageSelfTestVersionName", value).apply()

    /**
     * Pinyin fuzzy matching defaults to off and simplified output defaults to on.
     */
    var imeFuzzyPinyin: Boolean
        get() = prefs.getBoolean("imeFuzzyPinyin", false)
        set(value) = prefs.edit().putBoolean("imeFuzzyPinyin", value).apply()

    var imeSimplifiedChinese: Boolean
        get() = prefs.getBoolean("imeSimplifiedChinese", true)
        set(value) = prefs.edit().putBoolean("imeSimplifiedChinese", value).apply()

    var usageAnalyticsEnabled: Boolean
        get() = prefs.getBoolean("usageAnalyticsEnabled", false)
        set(value) = prefs.edit().putBoolean("usageAnalyticsEnabled", value).apply()

    /**
     * Unlike the AI defaults, this value is trimmed before the blank check, so "  beta2 " is
     * stored as "beta2" and whitespace alone becomes "beta".
     */
    var innerTestGroup: String
        get() = prefs.getString("innerTestGroup", "beta") ?: "beta"
        set(value) = prefs.edit().putString("innerTestGroup", value.trim().ifBlank { "beta" }).apply()

    /**
     * This is the only setter that uses commit(), which blocks until the value is on disk; its
     * Boolean result is ignored. Changing it to apply() would let the process end before the
     * summary is written.
     */
    var lastCrashSummary: String
        get() = prefs.getString("lastCrashSummary", "").orEmpty()
        set(value) { prefs.edit().putString("lastCrashSummary", value).commit() }

    var lastManualInputMatrixReport: String
        get() = prefs.getString("lastManualInputMatrixReport", "").orEmpty()
        set(value) = prefs.edit().putString("lastManualInputMatrixReport", value).apply()

    var manualInputMatrixChecked: String
        get() = prefs.getString("manualInputMatrixChecked", "").orEmpty()
        set(value) = prefs.edit().putString("manualInputMatrixChecked", value).apply()

    var lastImeDiagnosticSnapshot: String
        get() = prefs.getString("lastImeDiagnosticSnapshot", "").orEmpty()
        set(value) = prefs.edit().putString("lastImeDiagnosticSnapshot", value).apply()

    /**
     * Each counter setter overwrites the stored value. Any counting happens in callers that read
     * the current value and write back the new one.
     */
    var localInputCommitCount: Long
        get() = prefs.getLong("localInputCommitCount", 0L)
        set(value) = prefs.edit().putLong("localInputCommitCount", value).apply()

    var aiNetworkRequestCount: Long
        get() = prefs.getLong("aiNetworkRequestCount", 0L)
        set(value) = prefs.edit().putLong("aiNetworkRequestCount", value).apply()

    var feedbackNetworkRequestCount: Long
        get() = prefs.getLong("feedbackNetworkRequestCount", 0L)
        set(value) = prefs.edit().putLong("feedbackNetworkRequestCount", value).apply()

    var analyticsNetworkRequestCount: Long
        get() = prefs.getLong("analyticsNetworkRequestCount", 0L)
        set(value) = prefs.edit().putLong("analyticsNetworkRequestCount", value).apply()

    /**
     * The baseline fields are stored independently of the counters above, and nothing in this
     * class copies one into the other.
     */
    var privacyBaselineStartedAt: Long
        get() = prefs.getLong("privacyBaselineStartedAt", 0L)
        set(value) = prefs.edit().putLong("privacyBaselineStartedAt", value).apply()

    var privacyBaselineLocalInputCommits: Long
        get() = prefs.getLong("privacyBaselineLocalInputCommits", 0L)
        set(value) = prefs.edit().putLong("privacyBaselineLocalInputCommits", value).apply()

    var privacyBaselineAiRequests: Long
        get() = prefs.getLong("privacyBaselineAiRequests", 0L)
        set(value) = prefs.edit().putLong("privacyBaselineAiRequests", value).apply()

    var privacyBaselineFeedbackRequests: Long
        get() = prefs.getLong("privacyBaselineFeedbackRequests", 0L)
        set(value) = prefs.edit().putLong("privacyBaselineFeedbackRequests", value).apply()

    var privacyBaselineAnalyticsRequests: Long
        get() = prefs.getLong("privacyBaselineAnalyticsRequests", 0L)
        set(value) = prefs.edit().putLong("privacyBaselineAnalyticsRequests", value).apply()

    var dailyQaStartedAt: Long
        get() = prefs.getLong("dailyQaStartedAt", 0L)
        set(value) = prefs.edit().putLong("dailyQaStartedAt", value).apply()

    var dailyQaStartedVersionCode: Long
        get() = prefs.getLong("dailyQaStartedVersionCode", 0L)
        set(value) = prefs.edit().putLong("dailyQaStartedVersionCode", value).apply()

    var dailyQaStartedVersionName: String
        get() = prefs.getString("dailyQaStartedVersionName", "").orEmpty()
        set(value) = prefs.edit().putString("dailyQaStartedVersionName", value).apply()

    /**
     * The round counters are stored as Int, while the other counts are Long. SharedPreferences
     * throws ClassCastException when a key is read with a different type than it was written, so
     * changing any key's type needs a migration.
     */
    var dailyQaWechatRounds: Int
        get() = prefs.getInt("dailyQaWechatRounds", 0)
        set(value) = prefs.edit().putInt("dailyQaWechatRounds", value).apply()

    var dailyQaAiReplyRounds: Int
        get() = prefs.getInt("dailyQaAiReplyRounds", 0)
        set(value) = prefs.edit().putInt("dailyQaAiReplyRounds", value).apply()

    var dailyQaAiReplyUsableRounds: Int
        get() = prefs.getInt("dailyQaAiReplyUsableRounds", 0)
        set(value) = prefs.edit().putInt("dailyQaAiReplyUsableRounds", value).apply()

    /**
     * Each scenario pass flag defaults to false, so a fresh install reports every scenario as not
     * yet passed.
     */
    var dailyQaLoginPassed: Boolean
        get() = prefs.getBoolean("dailyQaLoginPassed", false)
        set(value) = prefs.edit().putBoolean("dailyQaLoginPassed", value).apply()

    var dailyQaBrowserPassed: Boolean
        get() = prefs.getBoolean("dailyQaBrowserPassed", false)
        set(value) = prefs.edit().putBoolean("dailyQaBrowserPassed", value).apply()

    var dailyQaLongMessagePassed: Boolean
        get() = prefs.getBoolean("dailyQaLongMessagePassed", false)
        set(value) = prefs.edit().putBoolean("dailyQaLongMessagePassed", value).apply()

    var dailyQaSmsPassed: Boolean
        get() = prefs.getBoolean("dailyQaSmsPassed", false)
        set(value) = prefs.edit().putBoolean("dailyQaSmsPassed", value).apply()

    var dailyQaCommentPassed: Boolean
        get() = prefs.getBoolean("dailyQaCommentPassed", false)
        set(value) = prefs.edit().putBoolean("dailyQaCommentPassed", value).apply()

    var dailyQaFormPassed: Boolean
        get() = prefs.getBoolean("dailyQaFormPassed", false)
        set(value) = prefs.edit().putBoolean("dailyQaFormPassed", value).apply()

    var dailyQaEnhancedInputPassed: Boolean
        get() = prefs.getBoolean("dailyQaEnhancedInputPassed", false)
        set(value) = prefs.edit().putBoolean("dailyQaEnhancedInputPassed", value).apply()

    var dailyQaFailureResiliencePassed: Boolean
        get() = prefs.getBoolean("dailyQaFailureResiliencePassed", false)
        set(value) = prefs.edit().putBoolean("dailyQaFailureResiliencePassed", value).apply()

    var dailyQaOrdinaryPrivacyPassed: Boolean
        get() = prefs.getBoolean("dailyQaOrdinaryPrivacyPassed", false)
        set(value) = prefs.edit().putBoolean("dailyQaOrdinaryPrivacyPassed", value).apply()

    var dailyQaOrdinaryPrivacyProof: String
        get() = prefs.getString("dailyQaOrdinaryPrivacyProof", "").orEmpty()
        set(value) = prefs.edit().putString("dailyQaOrdinaryPrivacyProof", value).apply()

    var dailyQaFailureNotes: String
        get() = prefs.getString("dailyQaFailureNotes", "").orEmpty()
        set(value) = prefs.edit().putString("dailyQaFailureNotes", value).apply()

    var dailyQaScenarioEvidence: String
        get() = prefs.getString("dailyQaScenarioEvidence", "").orEmpty()
        set(value) = prefs.edit().putString("dailyQaScenarioEvidence", value).apply()

    /**
     * These baselines mirror the privacy baselines but use their own keys, so resetting one set
     * leaves the other unchanged.
     */
    var dailyQaBaselineAiRequests: Long
        get() = prefs.getLong("dailyQaBaselineAiRequests", 0L)
        set(value) = prefs.edit().putLong("dailyQaBaselineAiRequests", value).apply()

    var dailyQaBaselineLocalInputCommits: Long
        get() = prefs.getLong("dailyQaBaselineLocalInputCommits", 0L)
        set(value) = prefs.edit().putLong("dailyQaBaselineLocalInputCommits", value).apply()

    var dailyQaBaselineFeedbackRequests: Long
        get() = prefs.getLong("dailyQaBaselineFeedbackRequests", 0L)
        set(value) = prefs.edit().putLong("dailyQaBaselineFeedbackRequests", value).apply()

    var dailyQaBaselineAnalyticsRequests: Long
        get() = prefs.getLong("dailyQaBaselineAnalyticsRequests", 0L)
        set(value) = prefs.edit().putLong("dailyQaBaselineAnalyticsRequests", value).apply()

    var lastDailyQaReport: String
        get() = prefs.getString("lastDailyQaReport", "").orEmpty()
        set(value) = prefs.edit().putString("lastDailyQaReport", value).apply()

    /**
     * Like the other string fields, this returns an empty string when the key is absent or holds
     * null.
     */
    var lastAiBackendStatus: String
        get() = prefs.getString("lastAiBackendStatus", "").orEmpty()
        set(value) = prefs.edit().putString("lastAiBackendStatus", value).apply()
}
