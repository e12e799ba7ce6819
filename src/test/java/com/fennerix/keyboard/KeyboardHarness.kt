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
        view = service.onCreateInputView() as FennerixKeyboardView
        activity.addContentView(view, ViewGroup.LayoutParams(-1, -2))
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

    fun tap(label: String) {
        val key = find(view, label) ?: error("no key labelled $label among: ${labels(view)}")
        key.performClick()
        idle()
    }

    fun longPress(label: String) {
        (find(view, label) ?: error("no key labelled $label")).performLongClick()
        idle()
    }

    fun has(label: String): Boolean = find(view, label) != null

    fun text(): String = field.text.toString()
    fun status(): String = (view.getChildAt(0) as TextView).text.toString()
    fun candidates(): List<String> = labels(view.getChildAt(1) as LinearLayout).drop(1).filter { it != "‹" && it != "›" }

    fun idle() = ShadowLooper.idleMainLooper()

    companion object {
        fun find(root: View, label: String): View? {
            if (root.visibility != View.VISIBLE) return null
            if (root is TextView && root !is EditText && root.text.toString() == label) return root
            if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), label)?.let { return it }
            return null
        }

        fun labels(root: View): List<String> = when {
            root.visibility != View.VISIBLE -> emptyList()
            root is TextView && root !is EditText -> listOf(root.text.toString())
            root is ViewGroup -> (0 until root.childCount).flatMap { labels(root.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
