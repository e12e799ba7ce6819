package com.fennerix.keyboard

import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.fennerix.keyboard.ime.FennerixKeyboardService
import com.fennerix.keyboard.ime.keyboard.FennerixKeyboardView
import com.fennerix.keyboard.ui.MainActivity
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/**
 * Does the host's part under Robolectric: starts MainActivity, creates the keyboard service and
 * binds it to an EditText the way the input method framework does, then taps keys by label.
 */
class KeyboardHarness(inputType: Int, imeOptions: Int = EditorInfo.IME_ACTION_UNSPECIFIED, hint: String = "") {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val field = EditText(activity).apply {
        this.inputType = inputType
        this.imeOptions = imeOptions
        this.hint = hint
    }
    val service: FennerixKeyboardService = Robolectric.buildService(FennerixKeyboardService::class.java).create().get()
    val view: FennerixKeyboardView

    init {
        (activity.window.decorView as ViewGroup).addView(field)
        field.requestFocus()
        // Key events from the keyboard reach the field only while its window has focus.
        field.viewRootImpl.windowFocusChanged(true)
        view = service.onCreateInputView() as FennerixKeyboardView
        startInput()
    }

    /** Hands a fresh InputConnection and EditorInfo of the field to the service's input start. */
    fun startInput() {
        val info = EditorInfo()
        val connection = field.onCreateInputConnection(info)
        val start = android.inputmethodservice.InputMethodService::class.java.getDeclaredMethod(
            "doStartInput", android.view.inputmethod.InputConnection::class.java, EditorInfo::class.java, Boolean::class.javaPrimitiveType
        )
        start.isAccessible = true
        start.invoke(service, connection, info, false)
        idle()
    }

    fun tap(label: String, last: Boolean = false) {
        val keys = findAll(view, label).ifEmpty { error("no key labelled $label among: ${labels(view)}") }
        (if (last) keys.last() else keys.first()).performClick()
        idle()
    }

    fun has(label: String): Boolean = find(view, label) != null

    fun type(keys: String) = keys.forEach { tap(it.toString()) }

    fun clipboard(text: String) {
        val clipboard = activity.getSystemService(android.content.ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("test", text))
    }

    fun text(): String = field.text.toString()
    fun status(): String = (view.getChildAt(0) as TextView).text.toString()
    fun candidates(): List<String> = labels(view.getChildAt(1) as LinearLayout).drop(1).filter { it != "‹" && it != "›" }

    fun idle() = ShadowLooper.idleMainLooper()

    companion object {
        fun find(root: View, label: String): View? = findAll(root, label).firstOrNull()

        fun findAll(root: View, label: String): List<View> = when {
            root.visibility != View.VISIBLE -> emptyList()
            root is TextView && root !is EditText -> if (root.text.toString() == label) listOf(root) else emptyList()
            root is ViewGroup -> (0 until root.childCount).flatMap { findAll(root.getChildAt(it), label) }
            else -> emptyList()
        }

        fun labels(root: View): List<String> = when {
            root.visibility != View.VISIBLE -> emptyList()
            root is TextView && root !is EditText -> listOf(root.text.toString())
            root is ViewGroup -> (0 until root.childCount).flatMap { labels(root.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
