/*
 * Groups API and update base URLs, fallbacks, a switch flag, a refresh interval, and a free-form
 * behavior JSON object.
 */
package com.fennerix.keyboard.network

import org.json.JSONObject

data class RemoteAppConfig(
    val configVersion: Long,
    val primaryApiBaseUrl: String,
    val fallbackApiBaseUrls: List<String>,
    val updateBaseUrl: String,
    val forceSwitch: Boolean,
    val refreshIntervalSeconds: Long,
    val message: String,
    val behavior: JSONObject,
)
