/*
 * Builds the input engine, preferring native Rime and falling back to LocalPinyinEngine. It also
 * records in AppSettings which engine was chosen, a detail line, and when the check happened.
 */
package com.fennerix.keyboard.ime.engine

import android.content.Context
import com.fennerix.keyboard.data.AppSettings

object InputEngineFactory {
    fun create(context: Context): InputEngine {
        val settings = AppSettings(context)
        val rimeEngine = RimeNativeEngine.createOrNull(context)
        val engine = rimeEngine ?: LocalPinyinEngine(UserLexiconStore(context))
        settings.lastInputEngineName = engine.state().engineName
        // On fallback the detail holds the failure reason that createOrNull left in the companion,
        // or a generic message when that reason is blank.
        settings.lastInputEngineDetail = if (rimeEngine != null) {
            "Rime native initialized, librime=${RimeNativeEngine.lastVersion.ifBlank { "unknown" }}"
        } else {
            RimeNativeEngine.lastFailureReason
                .ifBlank { "Rime unavailable; using LocalPinyin fallback" }
        }
        settings.lastInputEngineCheckedAt = System.currentTimeMillis()
        return engine
    }
}
