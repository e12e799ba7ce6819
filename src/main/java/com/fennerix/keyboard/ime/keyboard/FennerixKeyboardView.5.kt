package com.fennerix.keyboard.ime.keyboard

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView

class FennerixKeyboardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    private enum class Panel {
        NONE,
        AI,
        CLIPBOARD,
        PHRASES,
        EDIT
    }

    private var listener: Listener? = null
    private var goal: String = "continue"
    private var tone: String = "balanced"

    private val incoming = EditText(context)
    private val draft = EditText(context)
    private val phrasesPanel = LinearLayout(context)
    private val editPanel = LinearLayout(context)

    private fun buildPhrasesPanel() {
        // Clear first so rebuilding the panel does not stack a second copy of every view.
        phrasesPanel.removeAllViews()
        phrasesPanel.addView(
            label("常用语", 13f).apply {
                setTypeface(Typeface.DEFAULT_BOLD)
                setPadding(dp(6), dp(4), dp(6), dp(2))
            }
        )
        phrasesPanel.addView(
            label("评论快捷", 12f).apply {
                setPadding(dp(6), dp(2), dp(6), dp(2))
            }
        )
        phrasesPanel.addView(wrapShortcutRows(commentShortcuts))

        val scroll = ScrollView(context).apply {
            isVerticalScrollBarEnabled = false
        }
        val list = LinearLayout(context).apply {
            orientation = VERTICAL
        }
        visibleQuickPhrases.forEach { phrase ->
            list.addView(
                actionKey(phrase, height = 40) {
                    listener?.onText(phrase)
                    // Inserting a phrase also closes the panel. The edit keys leave the panel open
                    // so they can be pressed repeatedly.
                    setPanel(Panel.NONE)
                }.apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(12), 0, dp(12), 0)
                }
            )
        }
        scroll.addView(list)
        // The phrase list scrolls inside a fixed height from panelListHeight() rather than growing
        // with the number of phrases.
        phrasesPanel.addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, dp(panelListHeight())))
    }

    private fun wrapShortcutRows(items: List<String>): LinearLayout {
        val wrapper = LinearLayout(context).apply {
            orientation = VERTICAL
        }
        // Three keys per row, so 7 items give rows of 3, 3 and 1. An empty list gives a wrapper
        // with no rows.
        items.chunked(3).forEach { rowItems ->
            wrapper.addView(
                LinearLayout(wrapper.context).apply {
                    orientation = HORIZONTAL
                    rowItems.forEach { text ->
                        addView(
                            actionKey(text, height = if (isCompactLayout()) 34 else 38) {
                                listener?.onText(text)
                                setPanel(Panel.NONE)
                            }
                        )
                    }
                }
            )
        }
        return wrapper
    }

    private fun buildEditPanel() {
        // Clear first so a rebuild does not duplicate the edit rows.
        editPanel.removeAllViews()
        editPanel.addView(
            label("编辑", 13f).apply {
                setTypeface(Typeface.DEFAULT_BOLD)
                setPadding(dp(6), dp(4), dp(6), dp(2))
            }
        )
        editPanel.addView(
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                addView(actionKey("←") { listener?.onMoveCursorLeft() })
                addView(actionKey("→") { listener?.onMoveCursorRight() })
                addView(actionKey("行首") { listener?.onMoveLineStart() })
                addView(actionKey("行尾") { listener?.onMoveLineEnd() })
            }
        )
        editPanel.addView(
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                addView(actionKey("词←") { listener?.onMoveWordLeft() })
                addView(actionKey("词→") { listener?.onMoveWordRight() })
                addView(actionKey("选前") { listener?.onSelectWordLeft() })
                addView(actionKey("选后") { listener?.onSelectWordRight() })
            }
        )
        editPanel.addView(
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                addView(actionKey("删词") { listener?.onDeletePreviousChunk() })
                addView(actionKey("清空") { listener?.onClearAllText() })
                addView(actionKey("全选") { listener?.onSelectAll() })
            }
        )
        editPanel.addView(
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                addView(actionKey("复制") { listener?.onCopy() })
                addView(actionKey("剪切") { listener?.onCut() })
                addView(actionKey("粘贴") { listener?.onPaste() })
            }
        )
    }

    private fun generateWithCurrentContext() {
        if (incoming.text.toString().isBlank()) {
            // Fill an empty incoming box from the clipboard first; autoGenerate is false so the
            // paste does not start generation itself, and the steps below decide whether to call
            // onGenerate.
            pasteClipboardToIncoming(autoGenerate = false)
        }
        // Re-read after the paste, because the clipboard may have filled the box. This local name
        // shadows the view's context inside this method.
        val context = incoming.text.toString()
        // Blank even after the paste means there is nothing to send, so local starters are shown
        // and onGenerate is never called.
        if (context.isBlank()) {
            setStatus("没有剪贴内容，已给你本地回复")
            setReplies(localAiStarters())
            return
        }

        setStatus("AI 正在生成...")
        showAiThinking()
        listener?.onGenerate(context, draft.text.toString(), goal, tone)
    }

    private fun localAiStarters(): List<String> {
        val hint = draft.text.toString().trim()
        // A non-blank draft wins over the goal: each starter wraps the trimmed draft, and goal is
        // ignored.
        if (hint.isNotBlank()) {
            return listOf(
                "我想说的是，$hint",
                "我先把话说清楚：$hint",
                "这件事我想认真回你：$hint"
            )
        }
        // Goals not listed here, including the default "continue", get toneFallbackReplies().
        return when (goal) {
            "praise" -> listOf(
                "你这样真的很难得，我很喜欢你这份认真。",
                "说真的，你刚才那下还挺打动我的。",
                "你比自己想的更好，我有看到。"
            )
            "comfort" -> listOf(
                "别急，我在听你说。",
                "辛苦你了，我们慢慢来。",
                "我会陪着你，不用一个人扛着。"
            )
            "apologize" -> listOf(
                "这件事我确实没处理好，对不起。",
                "我不想用借口敷衍你，我会认真改。",
                "对不起，让你难受了，我想好好弥补。"
            )
            "meet" -> listOf(
                "我也想见你，我们找个合适的时间吧。",
                "这周你哪天方便？",
                "要不找个舒服的地方坐一坐？"
            )
            "refuse" -> listOf(
                "谢谢你想到我，但这次我可能不太方便。",
                "我想先说清楚，这件事我暂时不能答应。",
                "我不想勉强答应后又做不到，这次先不行。"
            )
            "urge" -> listOf(
                "我想确认一下，这件事今天能有个结果吗？",
                "不好意思再催一下，我这边需要尽快确定。",
                "方便的话麻烦你回我一下，我好安排后面的事。"
            )
            "flirt" -> listOf(
                "你这么说，我会有点心动。",
                "那我先认真想你一下。",
                "想和你多聊一会儿，可以吗？"
            )
            else -> toneFallbackReplies()
        }
    }
}
