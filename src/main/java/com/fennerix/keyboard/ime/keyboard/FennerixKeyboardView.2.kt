package com.fennerix.keyboard.ime.keyboard

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import android.widget.LinearLayout
import com.fennerix.keyboard.data.AppSettings

// This file shows part of the class FennerixKeyboardView: the reply panel and the AI
// option handling. Members declared in other parts that this code uses:
//   fun setStatus(text: String)
//   private fun setPanel(panel: Panel)
//   private fun insertReply(text: String, send: Boolean)
//   private fun copyReply(text: String)
//   private fun replyCandidateRow(index: Int, text: String): LinearLayout
//   private fun pasteClipboardToIncoming(autoGenerate: Boolean)
//   private fun setIncomingContext(text: String, sourceLabel: String, autoGenerate: Boolean)
//   private fun actionKey(text: String, weight: Float = ..., height: Int, icon: String? = ..., onClick: () -> Unit): TextView
//   private fun label(text: String, size: Float): TextView
//   private fun panelButtonHeight(): Int
//   private fun dp(value: Int): Int
//   interface Listener
class FennerixKeyboardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var listener: Listener? = null
    private var goal: String = "continue"
    private var tone: String = "balanced"
    private var aiAutoReadClipboard: Boolean = true
    private var aiAutoGenerateOnOpen: Boolean = true
    private var aiGenerateOnOptionTap: Boolean = true
    private var aiShowManualGenerate: Boolean = false

    private val incoming: EditText
    private val draft: EditText
    private val replies: LinearLayout

    private enum class Panel {
        NONE,
        AI,
        CLIPBOARD,
        PHRASES,
        EDIT
    }

    fun setReplies(items: List<String>) {
        // Clears the previous batch so an empty list shows only the placeholder.
        replies.removeAllViews()
        if (items.isEmpty()) {
            replies.addView(
                label("暂无可用回复，点换一批重试；普通打字仍可继续", 12f).apply {
                    setPadding(dp(8), dp(6), dp(8), dp(6))
                }
            )
            setStatus("暂无 AI 回复，普通打字不受影响。")
            return
        }

        // At most four candidates are shown, and the status and header counts report this capped
        // number, not items.size.
        val visibleItems = items.take(4)
        setStatus("AI 已生成 ${visibleItems.size} 条：点卡片插入，或点发送直接发出。")
        replies.addView(
            label("为你准备了 ${visibleItems.size} 条，点卡片直接插入", 12f).apply {
                setPadding(dp(6), dp(4), dp(6), dp(2))
            }
        )

        val actionRow = LinearLayout(context).apply {
            orientation = HORIZONTAL
        }
        // Safe because the empty case returned above, so visibleItems has at least one entry.
        val first = visibleItems.first()
        actionRow.addView(actionKey("插首条", height = panelButtonHeight()) {
            insertReply(first, false)
        })
        actionRow.addView(actionKey("插入发送", height = panelButtonHeight()) {
            insertReply(first, true)
        })
        actionRow.addView(actionKey("复制首条", height = panelButtonHeight()) {
            copyReply(first)
        })
        actionRow.addView(actionKey("换一批", height = panelButtonHeight()) {
            // Reads the incoming and draft text, goal and tone at tap time, so edits made after
            // this batch are used.
            listener?.onRegenerate(incoming.text.toString(), draft.text.toString(), goal, tone)
        })
        replies.addView(actionRow)

        visibleItems.forEachIndexed { i, text ->
            replies.addView(replyCandidateRow(i, text))
        }
    }

    fun setAiOpen(open: Boolean, selectedContext: String = "") {
        // The panel is switched before the early return, so closing still hides the AI panel.
        setPanel(if (open) Panel.AI else Panel.NONE)
        if (!open) {
            return
        }
        val selected = selectedContext.trim()
        // Non-blank selected text wins over the clipboard. If there is no selection and clipboard
        // reading is off, the incoming field is left as is.
        when {
            selected.isNotBlank() -> setIncomingContext(selected, "已读取选中文本", aiAutoGenerateOnOpen)
            aiAutoReadClipboard -> pasteClipboardToIncoming(aiAutoGenerateOnOpen)
        }
    }

    /**
     * Overwrites the current goal and tone with the stored defaults, not just the behavior flags.
     */
    fun applyBehaviorConfig() {
        val settings = AppSettings(context)
        aiAutoReadClipboard = settings.aiAutoReadClipboard
        aiAutoGenerateOnOpen = settings.aiAutoGenerateOnOpen
        aiGenerateOnOptionTap = settings.aiGenerateOnOptionTap
        aiShowManualGenerate = settings.aiShowManualGenerate
        goal = settings.aiDefaultGoal
        tone = settings.aiDefaultTone
    }

}
