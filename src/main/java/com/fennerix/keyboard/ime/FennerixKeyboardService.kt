/*
 * Implements an Android input method that turns taps on its keyboard view into text in the focused
 * editor. onCreateInputView builds the settings, the input engine and the view, and the view then
 * calls back through the Listener methods here. Those calls feed pinyin composition in the engine,
 * or a nine-key digit buffer and page index kept in this class, or commit text straight through
 * the current InputConnection. Before mode switches, edits, field changes and voice input,
 * handlePendingComposing asks ModeTransitionPolicy whether pending composition is kept, committed
 * or cleared. AI replies, feedback and analytics call FennerixApi on background threads behind
 * PrivacyNetworkPolicy checks, post results back to the main thread, and most handlers finish by
 * storing a metadata-only diagnostic snapshot.
 */
package com.fennerix.keyboard.ime

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.inputmethodservice.InputMethodService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import com.fennerix.keyboard.data.AppSettings
import com.fennerix.keyboard.ime.engine.InputEngine
import com.fennerix.keyboard.ime.engine.InputEngineFactory
import com.fennerix.keyboard.ime.engine.InputState
import com.fennerix.keyboard.ime.engine.UserLexiconStore
import com.fennerix.keyboard.ime.keyboard.FennerixKeyboardView
import com.fennerix.keyboard.network.ReplyPayload
import com.fennerix.keyboard.network.FennerixApi
import com.fennerix.keyboard.ui.MainActivity
import kotlin.concurrent.thread

/**
 * The service acts as its own view listener. The lateinit engine, lexicon store and view are
 * assigned only in onCreateInputView, so any code that can run before then checks isInitialized
 * first.
 */
class FennerixKeyboardService : InputMethodService(), FennerixKeyboardView.Listener {
    private lateinit var userLexiconStore: UserLexiconStore
    private lateinit var inputEngine: InputEngine
    private lateinit var keyboardView: FennerixKeyboardView
    /**
     * Cached settings from onCreateInputView. commitRaw and saveDiagnosticSnapshot fall back to a
     * new AppSettings when this is still null, and the toggle and network methods always create
     * their own instance.
     */
    private var appSettings: AppSettings? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Replies most recently shown in the AI panel. onText and onSendReply compare inserted text
     * against this list to tell reply insertions apart from ordinary text, and onRegenerate passes
     * it as the list to avoid.
     */
    private var lastReplies: List<String> = emptyList()
    /**
     * Supplies the provider and model for feedback, events and diagnostics. It stays null until
     * the first generation finishes, and while it is null no feedback or event is sent.
     */
    private var lastPayload: ReplyPayload? = null
    private var speechRecognizer: SpeechRecognizer? = null
    /**
     * Replaced on every onStartInput. When it is null, imeAction reports IME_ACTION_NONE and
     * isCurrentFieldMultiline reports true.
     */
    private var currentEditorInfo: EditorInfo? = null
    /**
     * Classification of the current field. It is stored even when the view does not exist yet, so
     * onCreateInputView can apply it later. onToggleChinese and the diagnostics read its profile,
     * and treat a missing value as TEXT.
     */
    private var pendingInputMode: InputModeRequest? = null
    /**
     * Follows the view's nine-key layout. Nine-key composition counts as active only when this
     * flag is set and the digit buffer is non-empty, as checked in isNineKeyComposing.
     */
    private var nineKeyMode: Boolean = false
    private val nineKeyDigits = StringBuilder()
    /**
     * Zero-based page into the nine-key candidates, six per page. Any change to the digits resets
     * it to 0, and nineKeyState pulls it back when the list shrinks.
     */
    private var nineKeyCandidatePage = 0
    /**
     * Time of the last stored snapshot, used by the 300 ms throttle in saveDiagnosticSnapshot.
     */
    private var lastDiagnosticSavedAt = 0L
    private var lastGoal: String = "continue"
    private var lastTone: String = "balanced"
    /**
     * Set after a denied, failed or empty voice attempt. It changes the prompt on the next voice
     * start and is recorded in diagnostics.
     */
    private var voiceRetryAvailable = false
    /**
     * Set before the background request starts and cleared on the main thread after success or
     * failure. It is passed to shouldStartRemoteAi, so a second generate request while one is
     * pending only shows AI_IN_FLIGHT.
     */
    private var aiGenerationInFlight = false

    /**
     * The order matters here. The engine gets the stored fuzzy and simplified preferences before
     * the view reads its state, and the pending input mode is applied last because applyInputMode
     * needs both the engine and the view.
     */
    override fun onCreateInputView(): View {
        val settings = AppSettings(this).also { appSettings = it }
        userLexiconStore = UserLexiconStore(this)
        inputEngine = InputEngineFactory.create(this).also {
            it.setFuzzyPinyin(settings.imeFuzzyPinyin)
            it.setSimplifiedChinese(settings.imeSimplifiedChinese)
        }
        keyboardView = FennerixKeyboardView(this).apply {
            listener = this@FennerixKeyboardService
            setInputState(inputEngine.state())
            setAiOpen(false)
            setStatus(KeyboardStatusFeedbackPolicy.inputCore(engineName = inputEngine.state().engineName))
        }
        // onStartInput can run before the view exists. In that case adaptToInputType only stored
        // the request, and it is applied here.
        pendingInputMode?.let(::applyInputMode)
        return keyboardView
    }

    /**
     * Composition from the previous field is resolved under the field-change policy before the new
     * field is classified. The snapshot is taken last, so it records the new profile and action.
     */
    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        currentEditorInfo = attribute
        resetCompositionForInputBoundary()
        adaptToInputType(attribute)
        saveDiagnosticSnapshot("startInput")
    }

    /**
     * The reset runs before the superclass call, so any commit the policy chooses happens before
     * the base class finishes the input.
     */
    override fun onFinishInput() {
        resetCompositionForInputBoundary()
        super.onFinishInput()
    }

    override fun onLetter(key: String) {
        // Latin mode commits raw text straight to the editor instead of feeding the engine.
        if (inputEngine.state().isChineseMode) {
            // Keys are lowercased before they reach the engine, so pinyin does not depend on
            // Shift. Latin mode commits the key string as it came in.
            render(inputEngine.processKey(key.lowercase()))
        } else {
            commitRaw(key)
        }
        saveDiagnosticSnapshot("letter")
    }

    /**
     * Nine-key composition is checked first. In both paths the index counts from the start of the
     * visible page.
     */
    override fun onCandidate(index: Int) {
        when {
            isNineKeyComposing() -> {
                commitNineKeyCandidate(index).takeIf { it.isNotBlank() }?.let(::commitRaw)
                renderNineKeyState()
            }
            else -> {
                // The state is captured before commitCandidate changes it, so the lexicon store
                // receives the pinyin that produced the committed text.
                val previousState = inputEngine.state()
                val text = inputEngine.commitCandidate(index)
                userLexiconStore.record(previousState.composingText, text)
                if (text.isNotBlank()) commitRaw(text)
                render(inputEngine.state())
            }
        }
    }

    override fun onCandidatePageUp() {
        if (isNineKeyComposing()) {
            // The page never goes below 0. Page 0 still re-renders, so the view stays in step.
            if (nineKeyCandidatePage > 0) nineKeyCandidatePage -= 1
            renderNineKeyState()
        } else {
            render(inputEngine.pageUp())
        }
    }

    override fun onCandidatePageDown() {
        if (isNineKeyComposing()) {
            // The page moves forward only when more candidates exist beyond it. For example, with
            // 14 candidates, page 1 shows items 6 to 11, and the check (1+1)*6 < 14 allows page 2.
            if (nineKeyState().canPageForward) nineKeyCandidatePage += 1
            renderNineKeyState()
        } else {
            render(inputEngine.pageDown())
        }
    }

    override fun onSpace() {
        if (isNineKeyComposing()) {
            // Space commits the first candidate of the visible page, not of the whole list. On
            // page 1 that is the seventh candidate overall.
            commitNineKeyCandidate(0).takeIf { it.isNotBlank() }?.let(::commitRaw)
            renderNineKeyState()
        } else if (inputEngine.isComposing()) {
            commitCurrentCandidate()
        } else {
            commitRaw(" ")
        }
        saveDiagnosticSnapshot("space")
    }

    override fun onBackspace() {
        // The selection is read once, and DeletionBehaviorPolicy picks one of four targets from
        // the three flags.
        val connection = currentInputConnection
        val selected = connection?.getSelectedText(0)
        when (
            DeletionBehaviorPolicy.backspaceTarget(
                hasSelection = !selected.isNullOrEmpty(),
                nineKeyComposing = isNineKeyComposing(),
                pinyinComposing = inputEngine.isComposing(),
            )
        ) {
            // Committing an empty string replaces the selected text, which deletes it.
            DeletionBehaviorPolicy.BackspaceTarget.SELECTED_TEXT -> currentInputConnection?.commitText("", 1)
            DeletionBehaviorPolicy.BackspaceTarget.NINE_KEY_COMPOSING -> {
                // Removes the last digit and returns to the first page, because the candidate list
                // depends on the full digit string.
                nineKeyDigits.deleteCharAt(nineKeyDigits.length - 1)
                nineKeyCandidatePage = 0
                renderNineKeyState()
            }
            DeletionBehaviorPolicy.BackspaceTarget.PINYIN_COMPOSING -> render(inputEngine.backspace())
            DeletionBehaviorPolicy.BackspaceTarget.TEXT_BEFORE_CURSOR -> deleteBeforeCursor()
        }
        saveDiagnosticSnapshot("backspace")
    }

    override fun onEnter() {
        // While either kind of composition is pending, Enter only resolves it under the policy and
        // returns, so no editor action or newline is sent on the same tap.
        if (isNineKeyComposing()) {
            handlePendingComposing(ModeTransitionPolicy.beforeEnterAction())
            return
        }
        if (inputEngine.isComposing()) {
            handlePendingComposing(ModeTransitionPolicy.beforeEnterAction())
            return
        }
        // 优先发送编辑器动作；编辑器不接受时按输入框类型走备用动作，最后才插入换行。
        val action = imeAction()
        val connection = currentInputConnection
        // The action is sent only when the field declares a real action and the editor accepts it.
        // A field with IME_ACTION_SEARCH, for example, gets the search action here.
        if (action != EditorInfo.IME_ACTION_NONE && action != EditorInfo.IME_ACTION_UNSPECIFIED && connection?.performEditorAction(action) == true) {
            keyboardView.setStatus(KeyboardStatusFeedbackPolicy.EDITOR_ACTION_SENT)
            return
        }
        // handleEditorActionFallback returns false only for INSERT_NEWLINE or when there is no
        // connection. A newline is committed in both cases, and commitRaw does nothing without a
        // connection.
        if (handleEditorActionFallback(action)) {
            keyboardView.setStatus(KeyboardStatusFeedbackPolicy.EDITOR_ACTION_FALLBACK)
            saveDiagnosticSnapshot("enterFallback")
        } else {
            commitRaw("\n")
            saveDiagnosticSnapshot("enterNewline")
        }
    }

    override fun onText(text: String) {
        // The policy receives the incoming text, so it can decide from that text whether pending
        // composition is committed, cleared or kept.
        prepareComposingBeforeRawText(text)
        commitRaw(text)
        // This event fires only when the text exactly matches one of the replies last shown.
        if (text in lastReplies) event("reply_inserted")
    }

    override fun onSendReply(text: String): Boolean {
        // A blank reply returns false before anything is committed.
        if (text.isBlank()) return false
        prepareComposingBeforeRawText(text)
        commitRaw(text)
        // The reply is committed first, then sent using the field's action. The event name and
        // snapshot reason record whether the send went through or the text is only waiting in the
        // field.
        val sent = sendAiReplyAction()
        if (text in lastReplies) event(if (sent) "reply_sent" else "reply_inserted_send_pending")
        saveDiagnosticSnapshot(if (sent) "aiReplySent" else "aiReplySendPending")
        return sent
    }

    override fun onToggleChinese() {
        // The profile comes from the last classification and defaults to TEXT. Any profile other
        // than TEXT or URL forces direct input and leaves nine-key mode, and Chinese cannot be
        // turned on.
        val inputProfile = pendingInputMode?.profile ?: InputProfile.TEXT
        if (inputProfile != InputProfile.TEXT && inputProfile != InputProfile.URL) {
            exitNineKeyMode()
            render(inputEngine.setChineseMode(false))
            keyboardView.setStatus(KeyboardStatusFeedbackPolicy.DIRECT_INPUT_LOCKED)
            saveDiagnosticSnapshot("toggleChineseBlocked")
            return
        }
        handlePendingComposing(ModeTransitionPolicy.beforeChineseModeToggle())
        // Turning Chinese on keeps the nine-key layout and only empties its buffer. Turning
        // Chinese off leaves nine-key mode entirely.
        val next = !inputEngine.state().isChineseMode
        if (next) clearNineKey() else exitNineKeyMode()
        render(inputEngine.setChineseMode(next))
        // The status is read from the engine after setChineseMode, so it shows the mode the engine
        // ended up in.
        keyboardView.setStatus(
            if (inputEngine.state().isChineseMode) {
                KeyboardStatusFeedbackPolicy.chinesePinyin(inputEngine.state().engineName)
            } else {
                KeyboardStatusFeedbackPolicy.ENGLISH_DIRECT
            },
        )
        saveDiagnosticSnapshot("toggleChinese")
    }

    override fun onToggleShift() {
        // Shift state lives only in the view. The service just reports the new state that
        // toggleShift returns.
        val enabled = keyboardView.toggleShift()
        keyboardView.setStatus(if (enabled) KeyboardStatusFeedbackPolicy.SHIFT_ON else KeyboardStatusFeedbackPolicy.SHIFT_OFF)
    }

    override fun onToggleFuzzyPinyin() {
        // The new value is taken from the engine's current flag, stored in settings, and then
        // applied to the engine so the candidates re-render.
        val next = !inputEngine.state().fuzzyPinyinEnabled
        AppSettings(this).imeFuzzyPinyin = next
        render(inputEngine.setFuzzyPinyin(next))
        keyboardView.setStatus(if (next) KeyboardStatusFeedbackPolicy.FUZZY_ON else KeyboardStatusFeedbackPolicy.FUZZY_OFF)
    }

    override fun onToggleSimplifiedChinese() {
        // Works like the fuzzy toggle, but for simplified and traditional output.
        val next = !inputEngine.state().simplifiedChineseEnabled
        AppSettings(this).imeSimplifiedChinese = next
        render(inputEngine.setSimplifiedChinese(next))
        keyboardView.setStatus(if (next) KeyboardStatusFeedbackPolicy.SIMPLIFIED_ON else KeyboardStatusFeedbackPolicy.TRADITIONAL_ON)
    }

    override fun onToggleNineKey() {
        // 切换键盘形态前先处理未提交的 composing。
        handlePendingComposing(ModeTransitionPolicy.beforeNineKeyToggle())
        // The view owns the layout toggle and returns the new mode. Both buffers are cleared after
        // the policy runs, so whatever composition the policy left in place is dropped here.
        nineKeyMode = keyboardView.toggleNineKey()
        clearNineKey()
        render(inputEngine.clear())
        keyboardView.setStatus(if (nineKeyMode) KeyboardStatusFeedbackPolicy.NINE_KEY else KeyboardStatusFeedbackPolicy.QWERTY_PINYIN)
        saveDiagnosticSnapshot("toggleNineKey")
    }

    override fun onNineKeyDigit(digit: String) {
        // Outside Chinese mode the digit is typed as text and never starts nine-key composition.
        if (!inputEngine.state().isChineseMode) {
            commitRaw(digit)
            saveDiagnosticSnapshot("nineKeyDigitDirect")
            return
        }
        // Each digit changes the candidate list, so the page goes back to 0.
        nineKeyDigits.append(digit)
        nineKeyCandidatePage = 0
        renderNineKeyState()
        saveDiagnosticSnapshot("nineKeyDigit")
    }

    override fun onToggleSymbols() {
        // Pending composition is resolved under the symbol-panel policy before the view switches
        // panels.
        handlePendingComposing(ModeTransitionPolicy.beforeSymbolPanelToggle())
        keyboardView.toggleSymbols()
        saveDiagnosticSnapshot("toggleSymbols")
    }

    override fun onVoice() {
        startVoiceInput()
        saveDiagnosticSnapshot("voice")
    }

    override fun onMoveCursorLeft() {
        // Each cursor and edit handler first resolves composition with the edit-action policy and
        // then acts on the editor. The editor decides how far each key moves the cursor.
        finishComposingForEdit()
        sendCursorKey(KeyEvent.KEYCODE_DPAD_LEFT)
        keyboardView.setStatus("光标左移")
        saveDiagnosticSnapshot("cursorLeft")
    }

    override fun onMoveCursorRight() {
        finishComposingForEdit()
        sendCursorKey(KeyEvent.KEYCODE_DPAD_RIGHT)
        keyboardView.setStatus("光标右移")
        saveDiagnosticSnapshot("cursorRight")
    }

    override fun onMoveWordLeft() {
        finishComposingForEdit()
        // Ctrl+Left is sent as a word jump. The editor defines the word boundaries.
        sendModifiedCursorKey(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.META_CTRL_ON)
        keyboardView.setStatus("光标移到上一个词")
        saveDiagnosticSnapshot("wordLeft")
    }

    override fun onMoveWordRight() {
        finishComposingForEdit()
        sendModifiedCursorKey(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.META_CTRL_ON)
        keyboardView.setStatus("光标移到下一个词")
        saveDiagnosticSnapshot("wordRight")
    }

    override fun onSelectWordLeft() {
        finishComposingForEdit()
        // Ctrl+Shift extends the selection by a word instead of moving the caret.
        sendModifiedCursorKey(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.META_CTRL_ON or KeyEvent.META_SHIFT_ON)
        keyboardView.setStatus("已选择前一个词")
        saveDiagnosticSnapshot("selectWordLeft")
    }

    override fun onSelectWordRight() {
        finishComposingForEdit()
        sendModifiedCursorKey(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.META_CTRL_ON or KeyEvent.META_SHIFT_ON)
        keyboardView.setStatus("已选择后一个词")
        saveDiagnosticSnapshot("selectWordRight")
    }

    override fun onMoveLineStart() {
        finishComposingForEdit()
        // MOVE_HOME and MOVE_END key events ask the editor to go to the start or end of the line.
        sendCursorKey(KeyEvent.KEYCODE_MOVE_HOME)
        keyboardView.setStatus("光标移到行首")
        saveDiagnosticSnapshot("lineStart")
    }

    override fun onMoveLineEnd() {
        finishComposingForEdit()
        sendCursorKey(KeyEvent.KEYCODE_MOVE_END)
        keyboardView.setStatus("光标移到行尾")
        saveDiagnosticSnapshot("lineEnd")
    }

    override fun onDeletePreviousChunk() {
        finishComposingForEdit()
        deletePreviousChunk()
        keyboardView.setStatus("已删除前一段文字")
        saveDiagnosticSnapshot("deleteChunk")
    }

    override fun onClearAllText() {
        finishComposingForEdit()
        val connection = currentInputConnection
        // The first attempt selects all text and then replaces the selection with nothing. If the
        // editor refuses selectAll, clearSurroundingText deletes what it can read around the
        // cursor. If that also fails, an unsupported status is shown.
        if (connection?.performContextMenuAction(android.R.id.selectAll) == true) {
            connection.commitText("", 1)
            keyboardView.setStatus("已清空")
        } else if (clearSurroundingText(connection)) {
            keyboardView.setStatus("已清空当前输入框")
        } else {
            keyboardView.setStatus("当前输入框不支持清空")
        }
        saveDiagnosticSnapshot("clearAll")
    }

    override fun onSelectAll() {
        finishComposingForEdit()
        // These context-menu actions share performContextAction, which picks the status from
        // whether the editor accepted the action.
        performContextAction(android.R.id.selectAll, "已全选")
        saveDiagnosticSnapshot("selectAll")
    }

    override fun onCopy() {
        finishComposingForEdit()
        performContextAction(android.R.id.copy, "已复制")
        saveDiagnosticSnapshot("copy")
    }

    override fun onCut() {
        finishComposingForEdit()
        performContextAction(android.R.id.cut, "已剪切")
        saveDiagnosticSnapshot("cut")
    }

    override fun onPaste() {
        finishComposingForEdit()
        performContextAction(android.R.id.paste, "已粘贴")
        saveDiagnosticSnapshot("paste")
    }

    override fun onToggleAi() {
        // Selected text, trimmed and capped at 220 characters, is given to the AI panel as
        // context. The snapshot reason records whether a selection was used.
        val selectedContext = selectedAiContext()
        keyboardView.toggleAi(selectedContext)
        saveDiagnosticSnapshot(if (selectedContext.isBlank()) "toggleAi" else "toggleAiSelectedContext")
    }

    override fun onGenerate(incomingText: String, userDraft: String, goal: String, tone: String) {
        // Goal and tone are stored and passed on unchanged.
        lastGoal = goal
        lastTone = tone
        generate(incomingText, userDraft, goal, tone)
    }

    override fun onRegenerate(incomingText: String, userDraft: String, goal: String, tone: String) {
        lastGoal = goal
        lastTone = tone
        // Regenerating passes the current replies as the avoid list, so the request can leave them
        // out.
        generate(incomingText, userDraft, goal, tone, lastReplies)
    }

    override fun onFeedback(rating: String, tag: String) {
        feedback(rating, tag)
    }

    /**
     * Same as the engine path of onCandidate, but always uses the first candidate of the visible
     * page. It is used by Space and by COMMIT_FIRST.
     */
    private fun commitCurrentCandidate() {
        val previousState = inputEngine.state()
        val text = inputEngine.commitCandidate(0)
        userLexiconStore.record(previousState.composingText, text)
        if (text.isNotBlank()) commitRaw(text)
        render(inputEngine.state())
    }

    /**
     * Has three outcomes. If AI is not allowed, local fallback replies are shown. If a remote
     * request cannot start, the busy status is shown. Otherwise a background request runs. The
     * incoming text is trimmed once, and that same text goes to the policies, the fallback and the
     * request.
     */
    private fun generate(incomingText: String, userDraft: String, goal: String, tone: String, avoid: List<String> = emptyList()) {
        val settings = AppSettings(this)
        val cleanIncoming = incomingText.trim()
        val aiAllowed = PrivacyNetworkPolicy.shouldGenerateAi(
            accessToken = settings.accessToken,
            incomingText = cleanIncoming,
        )
        if (!aiAllowed) {
            // A blank access token gives the logged-out message. Any other refusal gives the
            // no-context message.
            val message = when {
                settings.accessToken.isBlank() -> KeyboardStatusFeedbackPolicy.AI_LOCAL_LOGGED_OUT
                else -> KeyboardStatusFeedbackPolicy.AI_LOCAL_NO_CONTEXT
            }
            val replies = fallbackReplies(goal, tone, userDraft, avoid, cleanIncoming)
            lastReplies = replies
            // setReplies writes its own count status, so the reason is shown after it.
            keyboardView.setReplies(replies)
            keyboardView.setStatus(message)
            return
        }
        if (!PrivacyNetworkPolicy.shouldStartRemoteAi(
                accessToken = settings.accessToken,
                incomingText = cleanIncoming,
                aiGenerationInFlight = aiGenerationInFlight,
            )
        ) {
            keyboardView.setStatus(KeyboardStatusFeedbackPolicy.AI_IN_FLIGHT)
            return
        }
        keyboardView.setStatus(KeyboardStatusFeedbackPolicy.AI_GENERATING)
        aiGenerationInFlight = true
        // The counter goes up before the thread starts, so it counts attempts, failed ones
        // included.
        settings.aiNetworkRequestCount += 1
        // The request runs on a plain background thread, so view updates, lastPayload and
        // lastReplies go through onMain.
        thread {
            // runCatching catches exceptions from building the API client as well as from the call
            // itself. Any such exception leads to the fallback branch.
            runCatching {
                FennerixApi(settings.apiBaseUrl, settings.accessToken).generateReplies(
                    incomingText = cleanIncoming,
                    userDraft = userDraft,
                    goal = goal,
                    tone = tone,
                    avoidReplies = avoid
                )
            }.onSuccess { payload ->
                onMain {
                    lastPayload = payload
                    lastReplies = payload.replies
                    // A degraded payload shows the remote-unavailable message. Otherwise the
                    // status shows provider, model and latency, for example "<provider> - <model>
                    // - 830ms".
                    val status = if (payload.degraded) {
                        KeyboardStatusFeedbackPolicy.AI_REMOTE_UNAVAILABLE
                    } else {
                        "${payload.provider} - ${payload.model} - ${payload.latencyMs}ms"
                    }
                    keyboardView.setReplies(payload.replies)
                    keyboardView.setStatus(status)
                }
            }.onFailure {
                // Fallback replies are built on the background thread, and only the UI and field
                // updates are posted.
                val replies = fallbackReplies(goal, tone, userDraft, avoid, cleanIncoming)
                onMain {
                    // A local payload replaces lastPayload, so feedback and events after a failure
                    // refer to it and not to an earlier remote result.
                    lastPayload = ReplyPayload(replies, "local-fallback", "offline", false, true, 0)
                    lastReplies = replies
                    keyboardView.setReplies(replies)
                    keyboardView.setStatus(KeyboardStatusFeedbackPolicy.AI_REMOTE_UNAVAILABLE)
                }
            }.also {
                // This runs after success or failure. Handler posts run in order, so the flag is
                // cleared only after the replies posted above have been shown.
                onMain {
                    aiGenerationInFlight = false
                    saveDiagnosticSnapshot("aiGenerationFinished")
                }
            }
        }
    }

    private fun selectedAiContext(): String {
        // A missing connection, no selection, or whitespace-only selection all give "". A
        // 500-character selection comes back as its first 220 characters.
        val selected = currentInputConnection?.getSelectedText(0)?.toString()?.trim().orEmpty()
        if (selected.isBlank()) return ""
        return selected.take(220)
    }

    private fun fallbackReplies(goal: String, tone: String, userDraft: String, avoid: List<String>, incomingText: String = ""): List<String> {
        return AiReplyFallbackPolicy.replies(goal, tone, userDraft, avoid, incomingText)
    }

    private fun feedback(rating: String, tag: String) {
        // The payload is read once, so the check and the request use the same reply result even if
        // a new generation replaces lastPayload in the meantime.
        val payload = lastPayload
        val settings = AppSettings(this)
        // The policy sees the token and whether any payload exists. A refusal shows the login
        // message, and nothing is sent.
        if (!PrivacyNetworkPolicy.shouldSendFeedback(settings.accessToken, payload != null)) {
            keyboardView.setStatus(KeyboardStatusFeedbackPolicy.FEEDBACK_NEEDS_LOGIN)
            return
        }
        // Second null check, so payload can be used as non-null inside the thread.
        if (payload == null) return
        settings.feedbackNetworkRequestCount += 1
        // A failed request leaves the status unchanged. Only success shows a confirmation on the
        // main thread.
        thread {
            runCatching {
                FennerixApi(settings.apiBaseUrl, settings.accessToken).sendFeedback(rating, tag, payload.provider, payload.model)
            }.onSuccess {
                onMain { keyboardView.setStatus("反馈已保存") }
            }
        }
    }

    private fun event(type: String) {
        val payload = lastPayload
        val settings = AppSettings(this)
        // Analytics also depends on the usage-analytics setting. Refusal returns silently, with no
        // status.
        if (!PrivacyNetworkPolicy.shouldSendAnalytics(
                accessToken = settings.accessToken,
                usageAnalyticsEnabled = settings.usageAnalyticsEnabled,
                hasPayload = payload != null,
            )
        ) return
        if (payload == null) return
        settings.analyticsNetworkRequestCount += 1
        // Fire-and-forget: the result and any exception are ignored.
        thread {
            runCatching { FennerixApi(settings.apiBaseUrl, settings.accessToken).sendEvent(type, payload.provider, payload.model) }
        }
    }

    private fun commitRaw(text: String) {
        // Without a connection nothing is committed and the counter stays the same. The counter
        // counts commits, not characters.
        val connection = currentInputConnection ?: return
        // A cursor position of 1 places the cursor just after the committed text.
        connection.commitText(text, 1)
        (appSettings ?: AppSettings(this)).localInputCommitCount += 1
    }

    private fun deleteBeforeCursor() {
        val connection = currentInputConnection ?: return
        val selected = connection.getSelectedText(0)
        if (!selected.isNullOrEmpty()) {
            connection.commitText("", 1)
            return
        }

        // Delete one visible unit before the cursor, at least one char.
        val before = connection.getTextBeforeCursor(24, 0)?.toString().orEmpty()
        val deleteCount = DeletionBehaviorPolicy.previousVisibleUnitLength(before)
        // A policy result of 0, such as for an empty window, still asks the editor to delete one
        // character.
        connection.deleteSurroundingText(deleteCount.coerceAtLeast(1), 0)
    }

    private fun deletePreviousChunk() {
        val connection = currentInputConnection ?: return
        val selected = connection.getSelectedText(0)
        if (!selected.isNullOrEmpty()) {
            connection.commitText("", 1)
            return
        }

        // A 48-character window limits how much text one chunk delete can remove. Unlike
        // deleteBeforeCursor, an empty window deletes nothing.
        val before = connection.getTextBeforeCursor(48, 0)?.toString().orEmpty()
        if (before.isEmpty()) return
        val deleteCount = DeletionBehaviorPolicy.previousChunkLength(before)
        connection.deleteSurroundingText(deleteCount.coerceAtLeast(1), 0)
    }

    private fun clearSurroundingText(connection: InputConnection?): Boolean {
        if (connection == null) return false
        // Each side is read up to 4096 characters, and only the text actually read is deleted. A
        // field with 5000 characters after the cursor keeps what lies past the first 4096.
        val before = connection.getTextBeforeCursor(4096, 0)?.length ?: 0
        val after = connection.getTextAfterCursor(4096, 0)?.length ?: 0
        // An empty field returns false, so onClearAllText shows its unsupported message.
        if (before == 0 && after == 0) return false
        connection.deleteSurroundingText(before, after)
        return true
    }

    private fun finishComposingForEdit() {
        handlePendingComposing(ModeTransitionPolicy.beforeEditAction())
    }

    private fun prepareComposingBeforeRawText(text: String) {
        handlePendingComposing(ModeTransitionPolicy.beforeRawText(text))
    }

    /**
     * COMMIT_FIRST commits nine-key composition before engine composition. CLEAR skips
     * re-rendering when the view does not exist, because field-boundary resets can run before
     * onCreateInputView.
     */
    private fun handlePendingComposing(action: ModeTransitionPolicy.PendingComposingAction) {
        when (action) {
            ModeTransitionPolicy.PendingComposingAction.PRESERVE -> return
            ModeTransitionPolicy.PendingComposingAction.COMMIT_FIRST -> {
                if (isNineKeyComposing()) {
                    commitNineKeyCandidate(0).takeIf { it.isNotBlank() }?.let(::commitRaw)
                    renderNineKeyState()
                }
                if (inputEngine.isComposing()) {
                    commitCurrentCandidate()
                }
            }
            ModeTransitionPolicy.PendingComposingAction.CLEAR -> {
                if (isNineKeyComposing()) {
                    clearNineKey()
                    if (::keyboardView.isInitialized) renderNineKeyState()
                }
                if (inputEngine.isComposing()) {
                    val state = inputEngine.clear()
                    if (::keyboardView.isInitialized) render(state)
                }
            }
        }
    }

    /**
     * A bare down and up pair, with no modifiers.
     */
    private fun sendCursorKey(keyCode: Int) {
        val connection = currentInputConnection ?: return
        connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    /**
     * The full constructor is used so the meta state goes with both events. Down and event times
     * are 0, and the repeat count is 0.
     */
    private fun sendModifiedCursorKey(keyCode: Int, metaState: Int) {
        val connection = currentInputConnection ?: return
        connection.sendKeyEvent(
            KeyEvent(
                0L,
                0L,
                KeyEvent.ACTION_DOWN,
                keyCode,
                0,
                metaState
            )
        )
        connection.sendKeyEvent(
            KeyEvent(
                0L,
                0L,
                KeyEvent.ACTION_UP,
                keyCode,
                0,
                metaState
            )
        )
    }

    /**
     * EnterActionPolicy picks the fallback from the action and whether the field is multiline.
     * Every branch except INSERT_NEWLINE counts as handled.
     */
    private fun handleEditorActionFallback(action: Int): Boolean {
        val connection = currentInputConnection ?: return false
        when (EnterActionPolicy.fallback(action, isCurrentFieldMultiline())) {
            EnterActionPolicy.Fallback.ENTER_KEY -> {
                sendEnterKey(connection)
                return true
            }
            EnterActionPolicy.Fallback.TAB -> {
                connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB))
                connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TAB))
                return true
            }
            EnterActionPolicy.Fallback.SHIFT_TAB -> {
                // Shift+Tab is sent as a down and up pair, each carrying META_SHIFT_ON.
                connection.sendKeyEvent(
                    KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB, 0, KeyEvent.META_SHIFT_ON)
                )
                connection.sendKeyEvent(
                    KeyEvent(0L, 0L, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TAB, 0, KeyEvent.META_SHIFT_ON)
                )
                return true
            }
            EnterActionPolicy.Fallback.HIDE_KEYBOARD -> {
                requestHideSelf(0)
                return true
            }
            EnterActionPolicy.Fallback.INSERT_NEWLINE -> return false
        }
    }

    /**
     * Tries the same editor action as onEnter. If that fails, only the ENTER_KEY fallback can
     * count as sent. Tab, Shift+Tab, hiding the keyboard and newline all report false, so sending
     * a reply never moves focus or closes the keyboard.
     */
    private fun sendAiReplyAction(): Boolean {
        val connection = currentInputConnection ?: return false
        val action = imeAction()
        if (action != EditorInfo.IME_ACTION_NONE && action != EditorInfo.IME_ACTION_UNSPECIFIED && connection.performEditorAction(action)) {
            return true
        }
        return when (EnterActionPolicy.aiReplySendFallback(action)) {
            EnterActionPolicy.Fallback.ENTER_KEY -> sendEnterKey(connection)
            EnterActionPolicy.Fallback.INSERT_NEWLINE,
            EnterActionPolicy.Fallback.TAB,
            EnterActionPolicy.Fallback.SHIFT_TAB,
            EnterActionPolicy.Fallback.HIDE_KEYBOARD -> false
        }
    }

    private fun sendEnterKey(connection: InputConnection): Boolean {
        var sent = connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        // The up event is sent even if the down event was refused. The result is true when either
        // event was accepted.
        sent = connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)) || sent
        return sent
    }

    private fun isCurrentFieldMultiline(): Boolean {
        // A missing EditorInfo is treated as multiline.
        val input = currentEditorInfo?.inputType ?: return true
        return (input and InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0
    }

    private fun performContextAction(actionId: Int, status: String) {
        val connection = currentInputConnection ?: return
        if (connection.performContextMenuAction(actionId)) {
            keyboardView.setStatus(status)
        } else {
            keyboardView.setStatus("当前输入框不支持这个编辑动作")
        }
    }

    private fun render(state: InputState) {
        // Every render also writes a snapshot, and saveDiagnosticSnapshot throttles these.
        keyboardView.setInputState(state)
        saveDiagnosticSnapshot("render")
    }

    private fun saveDiagnosticSnapshot(reason: String) {
        // Before the engine exists there is no state to record.
        if (!::inputEngine.isInitialized) return
        val now = System.currentTimeMillis()
        // Only "render" and "letter" are throttled, to one write per 300 ms. Other reasons always
        // write and also reset the timer. A letter tap writes its render snapshot at t=1000, and
        // the "letter" snapshot right after it is skipped.
        val throttled = reason == "render" || reason == "letter"
        if (throttled && now - lastDiagnosticSavedAt < 300) return
        lastDiagnosticSavedAt = now
        val settings = appSettings ?: AppSettings(this)
        // While nine-key composition is active, the snapshot describes the nine-key state instead
        // of the engine.
        val state = if (isNineKeyComposing()) nineKeyState() else inputEngine.state()
        val text = buildString {
            appendLine("time=$now")
            appendLine("reason=$reason")
            appendLine("engine=${state.engineName}")
            appendLine("chineseMode=${state.isChineseMode}")
            // Only lengths and counts are recorded, never the composing text or the candidates.
            appendLine("composingLength=${state.composingText.length}")
            appendLine("candidateCount=${state.candidates.size}")
            appendLine("candidatePage=${state.candidatePage}")
            appendLine("canPageBackward=${state.canPageBackward}")
            appendLine("canPageForward=${state.canPageForward}")
            appendLine("nineKeyMode=$nineKeyMode")
            appendLine("nineKeyComposingLength=${nineKeyDigits.length}")
            appendLine("inputProfile=${pendingInputMode?.profile ?: "unknown"}")
            appendLine("nonTextDirectInputLocked=${(pendingInputMode?.profile ?: InputProfile.TEXT) != InputProfile.TEXT}")
            appendLine("imeAction=${imeAction()}")
            appendLine("screenWidthDp=${resources.configuration.screenWidthDp}")
            appendLine("screenHeightDp=${resources.configuration.screenHeightDp}")
            appendLine("orientation=${resources.configuration.orientation}")
            // The range 1..620 leaves out a height of 0, which means undefined. A 600 dp portrait
            // screen is compact but not ultra-compact, because 600 is above 520. Any landscape
            // screen is both.
            appendLine(
                "compactKeyboardLayout=${
                    resources.configuration.screenHeightDp in 1..620 ||
                        resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                }",
            )
            appendLine(
                "ultraCompactKeyboardLayout=${
                    resources.configuration.screenHeightDp in 1..520 ||
                        resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                }",
            )
            appendLine("voiceRetryAvailable=$voiceRetryAvailable")
            appendLine("aiLoggedIn=${settings.accessToken.isNotBlank()}")
            appendLine("apiBaseUrl=${settings.apiBaseUrl}")
            appendLine("localInputCommitCount=${settings.localInputCommitCount}")
            appendLine("aiNetworkRequestCount=${settings.aiNetworkRequestCount}")
            appendLine("feedbackNetworkRequestCount=${settings.feedbackNetworkRequestCount}")
            appendLine("analyticsNetworkRequestCount=${settings.analyticsNetworkRequestCount}")
            appendLine("aiGenerationInFlight=$aiGenerationInFlight")
            appendLine("ordinaryTypingBackendRequests=0")
            appendLine("aiSelectedContextUsed=${reason == "toggleAiSelectedContext"}")
            appendLine("lastAiProvider=${lastPayload?.provider ?: "none"}")
            appendLine("lastAiDegraded=${lastPayload?.degraded ?: false}")
            append("privacy=metadata only; no ordinary typed text, candidates, clipboard text, or AI context")
        }
        // Each write replaces the previous snapshot, so only the latest one is kept.
        settings.lastImeDiagnosticSnapshot = text
    }

    private fun isNineKeyComposing(): Boolean {
        // The flag alone does not count: an empty buffer in nine-key mode means nothing is being
        // composed.
        return nineKeyMode && nineKeyDigits.isNotEmpty()
    }

    private fun clearNineKey() {
        nineKeyDigits.clear()
        nineKeyCandidatePage = 0
    }

    private fun exitNineKeyMode() {
        nineKeyMode = false
        clearNineKey()
        // The view is updated only if it exists. Field classification can call this before the
        // view is created.
        if (::keyboardView.isInitialized) keyboardView.setNineKeyMode(false)
    }

    private fun renderNineKeyState() {
        keyboardView.setInputState(nineKeyState())
    }

    private fun commitNineKeyCandidate(index: Int): String {
        // The index counts within the visible page. An index past the page, or a list with no
        // candidates, commits the raw digits instead, so "94" with no match commits "94". The
        // buffer is cleared either way.
        val candidates = nineKeyCandidates()
        val text = candidates.getOrNull(index) ?: nineKeyDigits.toString()
        clearNineKey()
        return text
    }

    private fun nineKeyState(): InputState {
        val allCandidates = nineKeyAllCandidates()
        val pageSize = 6
        // If the list shrank, the page is pulled back to the last page that exists, and the new
        // value is stored in the field. For example, 8 candidates on page 2 gives (8-1)/6 = 1, and
        // 0 candidates gives page 0.
        if (nineKeyCandidatePage > 0 && nineKeyCandidatePage * pageSize >= allCandidates.size) {
            nineKeyCandidatePage = (allCandidates.size - 1).coerceAtLeast(0) / pageSize
        }
        // Mode, fuzzy and simplified flags are copied from the engine, so the view shows one
        // consistent state.
        return InputState(
            composingText = nineKeyDigits.toString(),
            candidates = allCandidates
                .drop(nineKeyCandidatePage * pageSize)
                .take(pageSize),
            isChineseMode = inputEngine.state().isChineseMode,
            engineName = "NineKeyPinyin",
            candidatePage = nineKeyCandidatePage,
            canPageBackward = nineKeyCandidatePage > 0,
            canPageForward = (nineKeyCandidatePage + 1) * pageSize < allCandidates.size,
            fuzzyPinyinEnabled = inputEngine.state().fuzzyPinyinEnabled,
            simplifiedChineseEnabled = inputEngine.state().simplifiedChineseEnabled,
        )
    }

    /**
     * Does not clamp the page. It relies on the page last set by nineKeyState.
     */
    private fun nineKeyCandidates(): List<String> {
        val allCandidates = nineKeyAllCandidates()
        val pageSize = 6
        return allCandidates.drop(nineKeyCandidatePage * pageSize).take(pageSize)
    }

    private fun nineKeyAllCandidates(): List<String> {
        val digits = nineKeyDigits.toString()
        // Blank digits return an empty list without querying NineKeyPinyinIndex.
        if (digits.isBlank()) return emptyList()
        return NineKeyPinyinIndex.candidates(digits)
    }

    private fun adaptToInputType(info: EditorInfo?) {
        val request = InputModeClassifier.classify(info)
        pendingInputMode = request
        // The request is stored either way, but applied only when both the engine and the view
        // exist. Otherwise onCreateInputView applies it.
        if (::inputEngine.isInitialized && ::keyboardView.isInitialized) {
            applyInputMode(request)
        }
    }

    private fun resetCompositionForInputBoundary() {
        // Before the engine exists there is no composition to resolve.
        if (!::inputEngine.isInitialized) return
        handlePendingComposing(ModeTransitionPolicy.beforeFieldChange())
        if (::keyboardView.isInitialized) keyboardView.setInputState(inputEngine.state())
    }

    private fun applyInputMode(request: InputModeRequest) {
        // The TEXT profile keeps the nine-key layout with an empty buffer. Every other profile
        // leaves nine-key mode.
        if (request.profile == InputProfile.TEXT) {
            clearNineKey()
        } else {
            exitNineKeyMode()
        }
        render(inputEngine.setChineseMode(request.chineseMode))
        keyboardView.setInputProfile(request.profile)
        keyboardView.setEnterLabel(enterActionLabel())
        keyboardView.setSymbolsOpen(request.symbolsOpen)
        // The engine name is added to the status only when the request turns Chinese on.
        val engineSuffix = if (request.chineseMode) " · ${inputEngine.state().engineName}" else ""
        keyboardView.setStatus(request.status + engineSuffix)
    }

    private fun imeAction(): Int {
        val info = currentEditorInfo ?: return EditorInfo.IME_ACTION_NONE
        // Masks imeOptions down to the action bits, so flags stored alongside the action do not
        // change the result.
        return info.imeOptions and EditorInfo.IME_MASK_ACTION
    }

    private fun enterActionLabel(): String {
        return EnterActionPolicy.label(imeAction())
    }

    private fun startVoiceInput() {
        // Composition is resolved before any permission check, so it is handled even when voice
        // input does not start.
        handlePendingComposing(ModeTransitionPolicy.beforeVoiceInput())
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            voiceRetryAvailable = true
            keyboardView.setStatus("需要麦克风权限；普通打字仍可继续。")
            // An IME has no activity of its own, so permission is requested through MainActivity
            // with a custom action. FLAG_ACTIVITY_NEW_TASK is required when starting an activity
            // from a service context.
            startActivity(
                Intent(this, MainActivity::class.java).apply {
                    action = "com.fennerix.keyboard.REQUEST_VOICE_PERMISSION"
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
            return
        }
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            voiceRetryAvailable = false
            keyboardView.setStatus("当前设备语音识别不可用；普通打字仍可继续。")
            return
        }
        keyboardView.setStatus(if (voiceRetryAvailable) "正在重试语音输入，请开始说话" else "语音已准备好，请开始说话")
        voiceRetryAvailable = false
        // Any earlier recognizer is destroyed before a new one is created, so only one listens at
        // a time.
        speechRecognizer?.destroy()
        speechRecognizer = runCatching {
            SpeechRecognizer.createSpeechRecognizer(this).apply {
            setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) = onMain { keyboardView.setStatus("正在听，请说话") }
                override fun onBeginningOfSpeech() = onMain { keyboardView.setStatus("正在听...") }
                override fun onRmsChanged(rmsdB: Float) = Unit
                override fun onBufferReceived(buffer: ByteArray?) = Unit
                override fun onEndOfSpeech() = onMain { keyboardView.setStatus("正在识别...") }
                // An error releases the recognizer and marks a retry as available. The status text
                // comes from voiceErrorMessage.
                override fun onError(error: Int) {
                    voiceRetryAvailable = true
                    speechRecognizer?.destroy()
                    speechRecognizer = null
                    onMain { keyboardView.setStatus("${voiceErrorMessage(error)}，点语音可重试；普通打字仍可继续。") }
                }
                override fun onResults(results: Bundle?) {
                    voiceRetryAvailable = false
                    speechRecognizer?.destroy()
                    speechRecognizer = null
                    // Only the top result is used. A null bundle or empty list gives "", which is
                    // reported as nothing recognized instead of committing.
                    val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
                    onMain {
                        if (text.isBlank()) {
                            voiceRetryAvailable = true
                            keyboardView.setStatus("没有识别到语音文字，点语音可重试；普通打字仍可继续。")
                        } else {
                            commitRaw(text)
                            keyboardView.setStatus("语音已转成文字")
                        }
                    }
                }
                override fun onPartialResults(partialResults: Bundle?) = Unit
                override fun onEvent(eventType: Int, params: Bundle?) = Unit
            })
            startListening(
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    // Recognition is requested in zh-CN with the free-form model, and partial
                    // results are turned off, so only onResults delivers text.
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
                    putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
                }
            )
            }
        }.getOrElse {
            voiceRetryAvailable = true
            speechRecognizer?.destroy()
            null
        }.also {
            if (it == null) keyboardView.setStatus("语音输入启动失败；普通打字仍可继续。")
        }
    }

    /**
     * Maps SpeechRecognizer error codes to short messages. Codes not listed, including any added
     * on newer platforms, get the generic failure text.
     */
    private fun voiceErrorMessage(error: Int): String {
        return when (error) {
            SpeechRecognizer.ERROR_AUDIO -> "语音输入失败：音频错误"
            SpeechRecognizer.ERROR_CLIENT -> "语音输入失败：客户端错误"
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "语音输入需要麦克风权限"
            SpeechRecognizer.ERROR_NETWORK -> "语音输入失败：网络错误"
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "语音输入失败：网络超时"
            SpeechRecognizer.ERROR_NO_MATCH -> "没有识别到语音"
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "语音识别正在忙"
            SpeechRecognizer.ERROR_SERVER -> "语音输入失败：服务错误"
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "没有听到语音"
            else -> "语音输入失败"
        }
    }

    /**
     * Always posts, even when already on the main thread, so the block runs after the current
     * callback returns.
     */
    private fun onMain(block: () -> Unit) {
        mainHandler.post(block)
    }

    override fun onDestroy() {
        // Releases any recognizer still listening, so it does not outlive the service.
        speechRecognizer?.destroy()
        speechRecognizer = null
        super.onDestroy()
    }
}
