/*
 * Contract for the keyboard's input engines: each key, paging, option or mode call returns an
 * InputState snapshot.
 */
package com.fennerix.keyboard.ime.engine

interface InputEngine {
    fun processKey(key: String): InputState
    fun commitCandidate(index: Int): String
    fun backspace(): InputState
    /**
     * Paging and option setters default to returning the current state unchanged.
     */
    fun pageUp(): InputState = state()
    fun pageDown(): InputState = state()
    fun setFuzzyPinyin(enabled: Boolean): InputState = state()
    fun setSimplifiedChinese(enabled: Boolean): InputState = state()
    fun clear(): InputState
    fun setChineseMode(enabled: Boolean): InputState
    fun isComposing(): Boolean
    fun state(): InputState
}
