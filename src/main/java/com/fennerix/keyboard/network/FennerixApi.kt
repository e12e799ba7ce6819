/*
 * Wraps a JSON-over-HTTP backend: public methods build a JSONObject body or query path and hand it
 * to the private get or post helpers, or to downloadFile for raw files, each of which opens a
 * blocking HttpURLConnection against the normalized base URL. The helpers return the parsed
 * response object, which generateReplies and appConfig further map into ReplyPayload and
 * RemoteAppConfig. The only shared state is the immutable base URL and token. Each request first
 * checks the URL scheme, and any non-2xx status becomes an IllegalStateException carrying the
 * response body text.
 */
package com.fennerix.keyboard.network

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

class FennerixApi(baseUrl: String, private val token: String) {
    private val normalizedBaseUrl = baseUrl.trim().trimEnd('/')

    /**
     * The SMS calls pass a null bearer token, so post sends no Authorization header for them even
     * when the instance holds a token.
     */
    fun requestSms(phone: String): JSONObject = post(
        "/auth/sms/request",
        JSONObject().put("phone", phone),
        bearerToken = null,
    )

    fun verifySms(phone: String, code: String): JSONObject = post(
        "/auth/sms/verify",
        JSONObject().put("phone", phone).put("code", code),
        bearerToken = null,
    )

    fun generateReplies(
        incomingText: String,
        userDraft: String,
        goal: String,
        tone: String,
        avoidReplies: List<String>,
    ): ReplyPayload {
        // The reply count is always 3, and avoidReplies travels as a JSON array of strings.
        val response = post(
            "/ai/replies",
            JSONObject()
                .put("incomingText", incomingText)
                .put("userDraft", userDraft)
                .put("goal", goal)
                .put("tone", tone)
                .put("replyCount", 3)
                .put("avoidReplies", JSONArray(avoidReplies)),
            token,
        )
        // getJSONArray throws if "replies" is absent, while the metadata fields below use opt*
        // accessors and fall back to "", false or 0.
        val arr = response.getJSONArray("replies")
        val replies = buildList(arr.length()) {
            for (index in 0 until arr.length()) {
                add(arr.getString(index))
            }
        }
        return ReplyPayload(
            replies = replies,
            provider = response.optString("provider"),
            model = response.optString("model"),
            cached = response.optBoolean("cached"),
            degraded = response.optBoolean("degraded"),
            latencyMs = response.optInt("latencyMs"),
        )
    }

    fun sendFeedback(rating: String, tag: String, provider: String, model: String) {
        post(
            "/feedback/reply",
            JSONObject()
                .put("rating", rating)
                .put("tag", tag)
                .put("provider", provider)
                .put("model", model),
            token,
        )
    }

    fun sendEvent(type: String, provider: String, model: String) {
        post(
            "/analytics/events",
            JSONObject()
                .put("type", type)
                .put("provider", provider)
                .put("model", model),
            token,
        )
    }

    /**
     * A blank group is replaced by "beta" before URL encoding, so checkUpdate("") and
     * checkUpdate() send the same query.
     */
    fun checkUpdate(group: String = "beta"): JSONObject =
        get("/app/update?group=${URLEncoder.encode(group.ifBlank { "beta" }, "UTF-8")}")

    fun aiStatus(probe: Boolean = false): JSONObject =
        get(if (probe) "/admin/ai-status?probe=1" else "/admin/ai-status")

    fun aiChatQualitySelfTest(): JSONObject =
        get("/admin/ai-chat-quality-self-test")

    /**
     * Missing fields get defaults: configVersion 0, forceSwitch false, refreshIntervalSeconds 600,
     * an empty fallback list and an empty behavior object.
     */
    fun appConfig(): RemoteAppConfig {
        val json = get("/app/config")
        return RemoteAppConfig(
            configVersion = json.optLong("configVersion", 0),
            primaryApiBaseUrl = json.optString("primaryApiBaseUrl"),
            fallbackApiBaseUrls = json.optJSONArray("fallbackApiBaseUrls")?.let { array ->
                buildList(array.length()) {
                    for (index in 0 until array.length()) add(array.optString(index))
                }
            } ?: emptyList(),
            updateBaseUrl = json.optString("updateBaseUrl"),
            forceSwitch = json.optBoolean("forceSwitch", false),
            refreshIntervalSeconds = json.optLong("refreshIntervalSeconds", 600L),
            message = json.optString("message"),
            behavior = json.optJSONObject("behavior") ?: JSONObject(),
        )
    }

    fun assetManifest(): JSONObject =
        get("/app/assets/manifest")

    /**
     * Unlike get, this sends no Accept or Authorization header and uses a 45-second read timeout;
     * the returned value is the size in bytes of the written file.
     */
    fun downloadFile(path: String, target: File): Long {
        require(normalizedBaseUrl.startsWith("http://") || normalizedBaseUrl.startsWith("https://")) {
            "backend url must start with http:// or https://"
        }
        // Creates missing parent directories so outputStream can open the target path.
        target.parentFile?.mkdirs()
        val connection = (URL(normalizedBaseUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 45_000
        }
        // Reading responseCode triggers the request; errorStream may be null on failure, hence the
        // safe calls and orEmpty in the message below.
        val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
        if (connection.responseCode !in 200..299) {
            throw IllegalStateException(stream?.bufferedReader()?.use { it.readText() }.orEmpty())
        }
        // The target is overwritten from the start, not appended to.
        stream.use { input -> target.outputStream().use { output -> input.copyTo(output) } }
        return target.length()
    }

    /**
     * Adds the bearer header only when the stored token is non-blank, and uses 15-second connect
     * and read timeouts.
     */
    private fun get(path: String): JSONObject {
        require(normalizedBaseUrl.startsWith("http://") || normalizedBaseUrl.startsWith("https://")) {
            "后端地址需要以 http:// 或 https:// 开头"
        }
        val connection = (URL(normalizedBaseUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
            if (token.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer $token")
            }
        }
        val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        if (connection.responseCode !in 200..299) {
            throw IllegalStateException(text)
        }
        // Throws JSONException if the 2xx body is empty or not a JSON object.
        return JSONObject(text)
    }

    /**
     * The bearer token comes from the parameter rather than the field, so callers choose per
     * request whether to authenticate.
     */
    private fun post(path: String, body: JSONObject, bearerToken: String?): JSONObject {
        require(normalizedBaseUrl.startsWith("http://") || normalizedBaseUrl.startsWith("https://")) {
            "后端地址需要以 http:// 或 https:// 开头"
        }
        val connection = (URL(normalizedBaseUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 45_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (!bearerToken.isNullOrBlank()) {
                setRequestProperty("Authorization", "Bearer $bearerToken")
            }
        }
        // The body must be written before responseCode is read, because reading the status sends
        // the request and ends the output phase.
        connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        // A 2xx status with an empty body still reaches JSONObject below and fails there.
        if (connection.responseCode !in 200..299) {
            throw IllegalStateException(text)
        }
        return JSONObject(text)
    }
}
