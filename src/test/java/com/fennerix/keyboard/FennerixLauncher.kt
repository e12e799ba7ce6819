package com.fennerix.keyboard

import android.text.InputType
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: Robolectric is the host. Binds the keyboard to a field of the chosen input type, taps
 * the labels given in -Dkeys (space separated) and prints the field, the candidates and the status.
 */
@RunWith(RobolectricTestRunner::class)
class FennerixLauncher {
    @Test
    fun run() {
        val inputType = System.getProperty("inputType")?.toIntOrNull() ?: InputType.TYPE_CLASS_TEXT
        val keyboard = KeyboardHarness(inputType)
        System.getProperty("keys").orEmpty().split(' ').filter { it.isNotEmpty() }.forEach(keyboard::tap)
        println("field: ${keyboard.text()}")
        println("candidates: ${keyboard.candidates().joinToString(" ")}")
        println("status: ${keyboard.status()}")
    }
}
