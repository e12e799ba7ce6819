/*
 * Immutable snapshot of composing text, candidates, paging flags, mode and option toggles,
 * returned by InputEngine calls.
 */
package com.fennerix.keyboard.ime.engine

data class InputState(
    val composingText: String,
    val candidates: List<String>,
    val isChineseMode: Boolean,
    val engineName: String,
    val candidatePage: Int = 0,
    val canPageBackward: Boolean = false,
    val canPageForward: Boolean = false,
    val fuzzyPinyinEnabled: Boolean = false,
    val simplifiedChineseEnabled: Boolean = true
)
