package com.fennerix.keyboard.ime.keyboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

class FennerixKeyboardView(context: Context) : LinearLayout(context) {
    private var listener: Listener? = null
    private var goal: String = "continue"
    private var tone: String = "balanced"
    private var aiGenerateOnOptionTap: Boolean = true
    private var aiShowManualGenerate: Boolean = false
    private val aiPanel: LinearLayout
    private val clipboardPanel: LinearLayout
    private val incoming: EditText
    private val draft: EditText
    private val replies: LinearLayout
    private enum class Panel { NONE, AI, CLIPBOARD, PHRASES, EDIT }

    private fun buildAiPanel() {
        aiPanel.addView(label("\u5e2e\u6211\u56de\u590d \u00b7 \u9009\u6a21\u5f0f\u5c31\u751f\u6210", 12f).apply { typeface = Typeface.DEFAULT_BOLD; setPadding(dp(6), dp(2), dp(6), dp(2)) })
        // Quick row: one tap picks a goal or tone
        aiPanel.addView(LinearLayout(context).apply {
            orientation = HORIZONTAL
            // The quick keys call the same chooseGoal and chooseTone paths as the choice rows
            // below, so both stay in step.
            addView(actionKey("\u5e2e\u4f60\u56de", height = panelButtonHeight()) { chooseGoal("continue") })
            addView(actionKey("\u9ad8\u60c5\u5546", height = panelButtonHeight()) { chooseTone("smart") })
            addView(actionKey("\u6492\u5a07", height = panelButtonHeight()) { chooseTone("sweet") })
            addView(actionKey("\u62d2\u7edd", height = panelButtonHeight()) { chooseGoal("refuse") })
        })
        aiPanel.addView(replies)
        aiPanel.addView(LinearLayout(context).apply {
            orientation = HORIZONTAL
            // This flag is read only when the panel is built. Changing it later does not add or
            // remove the manual generate button.
            if (aiShowManualGenerate) {
                addView(actionKey("\u751f\u6210", height = panelButtonHeight()) { generateWithCurrentContext() })
            }
            // This passes the current texts, goal and tone straight to onRegenerate rather than
            // going through generateWithCurrentContext.
            addView(actionKey("\u6362\u4e00\u6279", height = panelButtonHeight()) { listener?.onRegenerate(incoming.text.toString(), draft.text.toString(), goal, tone) })
            addView(actionKey("\u8bfb\u526a\u8d34", height = panelButtonHeight()) { pasteClipboardToIncoming(autoGenerate = true) })
            // Clearing resets the texts and candidates, but goal and tone keep their last values.
            addView(actionKey("\u6e05\u7a7a", height = panelButtonHeight()) { incoming.setText(""); draft.setText(""); replies.removeAllViews(); setStatus("AI \u4e0a\u4e0b\u6587\u5df2\u6e05\u7a7a") })
        })
        aiPanel.addView(incoming)
        aiPanel.addView(draft)
        aiPanel.addView(choiceRow(arrayOf("\u63a5\u7740\u804a" to "continue", "\u5347\u6e29" to "flirt", "\u9080\u7ea6" to "meet", "\u5b89\u629a" to "comfort")) { chooseGoal(it) })
        aiPanel.addView(choiceRow(arrayOf("\u9053\u6b49" to "apologize", "\u62d2\u7edd" to "refuse", "\u5938\u4eba" to "praise", "\u50ac\u4fc3" to "urge")) { chooseGoal(it) })
        aiPanel.addView(choiceRow(arrayOf("\u5fc3\u5f26" to "balanced", "\u9ad8\u60c5\u5546" to "smart", "\u5e7d\u9ed8" to "playful", "\u771f\u8bda" to "sincere")) { chooseTone(it) })
        aiPanel.addView(choiceRow(arrayOf("\u9ad8\u51b7" to "cool", "\u6492\u5a07" to "sweet", "\u575a\u5b9a" to "firm", "\u514b\u5236" to "restrained")) { chooseTone(it) })
        aiPanel.addView(LinearLayout(context).apply {
            orientation = HORIZONTAL
            addView(actionKey("\u597d", height = panelButtonHeight()) { listener?.onFeedback("good", "good") })
            addView(actionKey("\u602a", height = panelButtonHeight()) { listener?.onFeedback("bad", "unnatural") })
        })
    }

    private fun chooseGoal(value: String) {
        // The goal is stored before generating, so the request uses the newly chosen value.
        goal = value
        setStatus("${goalDisplayName(value)} \u00b7 AI \u751f\u6210\u4e2d")
        if (aiGenerateOnOptionTap) generateWithCurrentContext()
    }

    private fun chooseTone(value: String) {
        // The tone is stored before generating, so the request uses the newly chosen value.
        tone = value
        setStatus("${toneDisplayName(value)} \u00b7 AI \u751f\u6210\u4e2d")
        if (aiGenerateOnOptionTap) generateWithCurrentContext()
    }

    private fun showAiThinking() {
        // Earlier candidates are removed, so stale replies never sit beside the placeholder.
        replies.removeAllViews()
        replies.addView(label("\u6b63\u5728\u5206\u6790\u4e0a\u4e0b\u6587...", 12f).apply { setPadding(dp(8), dp(6), dp(8), dp(2)) })
        replies.addView(label("\u4f60\u53ef\u4ee5\u7ee7\u7eed\u6253\u5b57\uff0cAI \u4e0d\u4f1a\u963b\u585e\u952e\u76d8", 12f).apply { setPadding(dp(8), dp(2), dp(8), dp(6)) })
    }

    private fun insertReply(text: String, autoSend: Boolean) {
        // With autoSend, sent is true only when a listener exists and onSendReply returns true.
        // Without autoSend, the text goes through onText and sent stays false.
        val sent = if (autoSend) listener?.onSendReply(text) == true else { listener?.onText(text); false }
        setStatus(
            when {
                autoSend && sent -> "\u5df2\u63d2\u5165\u5e76\u89e6\u53d1\u53d1\u9001"
                autoSend -> "\u5df2\u63d2\u5165\uff0c\u8bf7\u624b\u52a8\u53d1\u9001"
                else -> "\u5df2\u63d2\u5165\u5019\u9009"
            }
        )
        // The panel closes after every insert, whether or not sending worked.
        setPanel(Panel.NONE)
    }

    private fun copyReply(text: String) {
        // The safe cast yields null when the service is not a ClipboardManager, and then nothing
        // is copied.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        clipboard?.setPrimaryClip(ClipData.newPlainText("fennerix_reply", text))
        setStatus("\u5df2\u590d\u5236\u5019\u9009\u56de\u590d")
    }

    private fun replyCandidateRow(index: Int, text: String): LinearLayout {
        return LinearLayout(context).apply {
            orientation = VERTICAL
            isClickable = true
            background = replyBackground()
            setPadding(dp(8), dp(6), dp(8), dp(6))
            // Tapping the card inserts without sending, the same as the insert button.
            setOnClickListener {
                performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                insertReply(text, autoSend = false)
            }
            addView(TextView(context).apply {
                // The index is zero-based and shown one-based, so index 0 shows as "1. ".
                this.text = "${index + 1}. $text"
                textSize = if (isCompactLayout()) 14f else 15f
                setTextColor(Color.rgb(22, 35, 28))
                gravity = Gravity.CENTER_VERTICAL
                // Only the display is capped at three lines. Insert, send and copy use the full
                // text.
                maxLines = 3
                minHeight = dp(if (isCompactLayout()) 34 else 40)
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(LinearLayout(context).apply {
                orientation = HORIZONTAL
                addView(actionKey("\u63d2\u5165", height = replyCardActionHeight()) { insertReply(text, autoSend = false) })
                addView(actionKey("\u53d1\u9001", height = replyCardActionHeight()) { insertReply(text, autoSend = true) }.apply {
                    typeface = Typeface.DEFAULT_BOLD
                    background = keyBackground(selected = true)
                })
                addView(actionKey("\u590d\u5236", height = replyCardActionHeight()) { copyReply(text) })
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                setMargins(dp(2), dp(3), dp(2), dp(3))
            }
        }
    }

    private fun buildClipboardPanel() {
        // Only a placeholder is built here. The clipboard is read solely in renderClipboardPanel.
        clipboardPanel.removeAllViews()
        clipboardPanel.addView(label("\u526a\u8d34\u677f", 13f).apply { typeface = Typeface.DEFAULT_BOLD; setPadding(dp(6), dp(4), dp(6), dp(2)) })
        clipboardPanel.addView(label("\u6253\u5f00\u526a\u8d34\u677f\u9762\u677f\u65f6\u624d\u8bfb\u53d6\u5185\u5bb9", 13f).apply { setPadding(dp(6), dp(4), dp(6), dp(6)) })
    }

    private fun renderClipboardPanel() {
        clipboardPanel.removeAllViews()
        // The clipboard is read again on every render, so the refresh key picks up new content.
        val text = clipboardText()
        clipboardPanel.addView(label("\u526a\u8d34\u677f", 13f).apply { typeface = Typeface.DEFAULT_BOLD; setPadding(dp(6), dp(4), dp(6), dp(2)) })
        // Empty or whitespace-only text shows a notice and no action keys.
        if (text.isBlank()) {
            clipboardPanel.addView(label("\u6682\u65e0\u53ef\u7528\u6587\u672c", 13f).apply { setPadding(dp(6), dp(4), dp(6), dp(6)) })
            return
        }
        // The preview is cut to 120 characters, but insert and AI reply use the full text.
        clipboardPanel.addView(label(text.take(120), 13f).apply {
            setPadding(dp(8), dp(4), dp(8), dp(6))
            setBackgroundColor(Color.rgb(255, 255, 255))
        })
        clipboardPanel.addView(LinearLayout(context).apply {
            orientation = HORIZONTAL
            addView(actionKey("\u63d2\u5165") { listener?.onText(text); setPanel(Panel.NONE) })
            addView(actionKey("AI \u56de\u590d") {
                // The incoming text is set before generating so the request reads the clipboard
                // text.
                incoming.setText(text)
                incoming.setSelection(incoming.text.length)
                setAiOpen(true)
                generateWithCurrentContext()
            })
            addView(actionKey("\u5237\u65b0") { renderClipboardPanel() })
        })
    }

}
