/*
 * Wraps the fennerix_rime JNI library as an InputEngine. Key, paging and option calls go to native
 * code, and each returns state(), which reads composition, candidates and page info back from
 * native code. Chinese mode and the two option flags live in Kotlin fields, since the snapshot
 * reports them from here. Instances come only from createOrNull, which needs the library loaded,
 * assets installed and nativeInit to succeed, and it records any failure reason in the companion.
 */
package com.fennerix.keyboard.ime.engine

import android.content.Context

class RimeNativeEngine private constructor(
    private val userDir: String,
    private val sharedDir: String
) : InputEngine {
    private var chineseMode = true
    private var fuzzyPinyin = false
    private var simplifiedChinese = true

    override fun processKey(key: String): InputState {
        // Outside Chinese mode, keys never reach native code and an empty snapshot is returned
        // without querying native data.
        if (!chineseMode) {
            return InputState("", emptyList(), chineseMode, ENGINE_NAME, fuzzyPinyinEnabled = fuzzyPinyin, simplifiedChineseEnabled = simplifiedChinese)
        }
        // Only the first character's code is sent; an empty key sends nothing but still returns
        // the current state.
        key.firstOrNull()?.let { nativeProcessKey(it.code) }
        return state()
    }

    override fun commitCandidate(index: Int): String {
        val text = nativeCommitCandidate(index)
        // A blank commit result triggers a native reset before the blank text is returned.
        if (text.isBlank()) {
            nativeReset()
        }
        return text
    }

    override fun backspace(): InputState {
        nativeBackspace()
        return state()
    }

    override fun pageUp(): InputState {
        nativeChangePage(true)
        return state()
    }

    override fun pageDown(): InputState {
        nativeChangePage(false)
        return state()
    }

    override fun setFuzzyPinyin(enabled: Boolean): InputState {
        fuzzyPinyin = enabled
        nativeSetOption("fuzzy_pinyin", enabled)
        return state()
    }

    override fun setSimplifiedChinese(enabled: Boolean): InputState {
        simplifiedChinese = enabled
        // One toggle sets two native options to the same value.
        nativeSetOption("zh_simp", enabled)
        nativeSetOption("simplification", enabled)
        return state()
    }

    override fun clear(): InputState {
        nativeReset()
        return state()
    }

    override fun setChineseMode(enabled: Boolean): InputState {
        chineseMode = enabled
        // Leaving Chinese mode resets native composition; entering it does not.
        if (!enabled) nativeReset()
        return state()
    }

    /**
     * Builds a full snapshot, including candidates, just to test the composing text.
     */
    override fun isComposing(): Boolean = state().composingText.isNotBlank()

    override fun state(): InputState {
        val pageInfo = nativeGetCandidatePageInfo()
        // pageInfo is read as page index, then last-page flag. Missing entries default to page 0
        // and not-last, so an empty array gives canPageBackward false and canPageForward true.
        val page = pageInfo.getOrNull(0) ?: 0
        val isLastPage = pageInfo.getOrNull(1) == 1
        return InputState(
            composingText = nativeGetComposing(),
            candidates = nativeGetCandidates(6).toList(),
            isChineseMode = chineseMode,
            engineName = ENGINE_NAME,
            candidatePage = page,
            canPageBackward = page > 0,
            canPageForward = !isLastPage,
            fuzzyPinyinEnabled = fuzzyPinyin,
            simplifiedChineseEnabled = simplifiedChinese
        )
    }

    fun version(): String = nativeGetVersion()

    private external fun nativeInit(userDir: String, sharedDir: String): Boolean
    private external fun nativeProcessKey(keyCode: Int): Boolean
    private external fun nativeBackspace(): Boolean
    private external fun nativeChangePage(backward: Boolean): Boolean
    private external fun nativeSetOption(name: String, value: Boolean): Boolean
    private external fun nativeGetCandidates(limit: Int): Array<String>
    private external fun nativeGetCandidatePageInfo(): IntArray
    private external fun nativeGetComposing(): String
    private external fun nativeCommitCandidate(index: Int): String
    private external fun nativeReset()
    private external fun nativeGetVersion(): String

    companion object {
        const val ENGINE_NAME = "RimeNative"
        var lastVersion: String = ""
            private set
        var lastFailureReason: String = ""
            private set
        /**
         * Loaded once when the companion initializes. A failure is recorded and makes every
         * createOrNull call return null.
         */
        private val libraryLoaded = runCatching {
            System.loadLibrary("fennerix_rime")
        }.onFailure {
            lastFailureReason = "System.loadLibrary failed: ${it.message ?: it.javaClass.simpleName}"
        }.isSuccess

        fun createOrNull(context: Context): RimeNativeEngine? {
            if (!libraryLoaded) return null
            val paths = runCatching { RimeAssetInstaller.install(context) }
                .getOrElse {
                    lastFailureReason = "Rime asset install failed: ${it.message ?: it.javaClass.simpleName}"
                    return null
                }
            val engine = RimeNativeEngine(paths.userDir.absolutePath, paths.sharedDir.absolutePath)
            // An exception from nativeInit and a false return both leave the engine unready.
            val ready = runCatching { engine.nativeInit(engine.userDir, engine.sharedDir) }
                .onFailure { lastFailureReason = "nativeInit failed: ${it.message ?: it.javaClass.simpleName}" }
                .getOrDefault(false)
            if (ready) {
                // Success clears any earlier failure reason; if the version lookup fails,
                // lastVersion is left empty.
                lastFailureReason = ""
                lastVersion = runCatching { engine.version() }.getOrDefault("")
                return engine
            }
            // An exception message recorded above is kept; otherwise the reason names the false
            // return.
            if (lastFailureReason.isBlank()) lastFailureReason = "nativeInit returned false"
            return null
        }
    }
}
