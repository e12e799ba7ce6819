/*
 * Carries the Chinese-mode and symbols-open flags, an input profile and a status string.
 */
package com.fennerix.keyboard.ime

data class InputModeRequest(
    val chineseMode: Boolean,
    val symbolsOpen: Boolean,
    val profile: InputProfile,
    val status: String
)
