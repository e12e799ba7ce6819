/*
 * Counts how often each text was chosen for a pinyin input and ranks those choices by count. Keys
 * are reduced to lowercase a–z letters. Each key's counts are stored as one JSON object string in
 * private shared preferences and rewritten whole on every record call.
 */
package com.fennerix.keyboard.ime.engine

import android.content.Context
import android.content.SharedPreferences

import java.util.Locale

import org.json.JSONObject

class UserLexiconStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("fennerix_user_lexicon", Context.MODE_PRIVATE)

    fun record(pinyin: String, text: String) {
        val key = normalizeKey(pinyin)
        val value = text.trim()
        // Text equal to its own normalized key is skipped, so typing the bare letters is never
        // learned.
        if (key.isBlank() || value.isBlank() || value == key) return
        val bucket = readBucket(key)
        bucket[value] = (bucket[value] ?: 0) + 1
        prefs.edit().putString(key, JSONObject(bucket.toMap()).toString()).apply()
    }

    fun candidates(pinyin: String): List<String> {
        val key = normalizeKey(pinyin)
        if (key.isBlank()) return emptyList()
        // Ties in count fall back to alphabetical order, so {b=2, a=2, c=5} yields c, a, b.
        return readBucket(key)
            .entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .map { it.key }
    }

    private fun readBucket(key: String): MutableMap<String, Int> {
        val raw = prefs.getString(key, "").orEmpty()
        if (raw.isBlank()) return mutableMapOf()
        // Unparseable stored JSON is treated as an empty bucket, and the next record call
        // overwrites it.
        val json = runCatching { JSONObject(raw) }.getOrElse { return mutableMapOf() }
        val result = mutableMapOf<String, Int>()
        json.keys().forEach { candidate ->
            result[candidate] = json.optInt(candidate, 0).coerceAtLeast(0)
        }
        return result
    }

    private fun normalizeKey(pinyin: String): String =
        pinyin.lowercase(Locale.ROOT).filter { it in 'a'..'z' }
}
