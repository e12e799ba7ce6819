/*
 * Bundles reply strings with provider, model, cache and degraded flags, and latency in
 * milliseconds.
 */
package com.fennerix.keyboard.network

data class ReplyPayload(
    val replies: List<String>,
    val provider: String,
    val model: String,
    val cached: Boolean,
    val degraded: Boolean,
    val latencyMs: Int,
)
