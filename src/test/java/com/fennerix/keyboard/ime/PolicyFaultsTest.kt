/*
 * Pins the behaviour of several parts through their public entry points: the input classifier, the
 * AI reply fallback policy, the local pinyin engine, the direct-input policy and the daily message
 * composition report. Several tests also require a policy's own coverage or scenario report to
 * contain no "FAIL", so those built-in reports and these unit checks must agree.
 */
package com.fennerix.keyboard.ime

import android.view.inputmethod.EditorInfo
import com.fennerix.keyboard.ime.engine.LocalPinyinEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PolicyFaultsTest {
    @Test
    fun postalCodeFieldsAreNumbersNotVerificationCodes() {
        // The field name is the assertion message, so a failure shows which of the two spellings
        // was misclassified.
        listOf("zipCode", "postal code").forEach { name ->
            assertEquals(name, InputProfile.NUMBER, InputModeClassifier.classify(EditorInfo().apply { inputType = android.text.InputType.TYPE_CLASS_TEXT; fieldName = name }).profile)
        }
        assertEquals(InputProfile.CODE, InputModeClassifier.classify(EditorInfo().apply { inputType = android.text.InputType.TYPE_CLASS_TEXT; fieldName = "smsCode" }).profile)
        assertFalse(InputModeClassifier.scenarioReport().contains("FAIL"))
    }

    @Test
    fun anExplicitGoalWinsOverKeywordsOfOtherGoals() {
        // The text is the same as in the comfort case below, so only the first argument decides
        // which family of replies is expected.
        val apologize = AiReplyFallbackPolicy.replies("apologize", "sincere", "", emptyList(), "你刚刚让我很难受")
        assertTrue(apologize.toString(), apologize.any { Regex("对不起|没做好|弥补").containsMatchIn(it) })
        val urge = AiReplyFallbackPolicy.replies("urge", "smart", "", emptyList(), "什么时候能确定")
        assertTrue(urge.toString(), urge.any { Regex("确认|尽快|回我").containsMatchIn(it) })
        // The default goal still follows the keywords.
        val comfort = AiReplyFallbackPolicy.replies("continue", "warm", "", emptyList(), "你刚刚让我很难受")
        // With the default goal, the keyword in the text still has to steer the first reply.
        assertTrue(comfort.first(), comfort.first().contains("累"))
    }

    @Test
    fun theDailyFlowPhrasesAreInThePinyinEngine() {
        mapOf("zhongwensousuo" to "中文搜索", "xiaohongshupinglun" to "小红书评论", "xingming" to "姓名").forEach { (pinyin, word) ->
            val engine = LocalPinyinEngine()
            pinyin.forEach { engine.processKey(it.toString()) }
            assertEquals(word, engine.commitCandidate(0))
        }
        assertFalse(FullDailyInputFlowPolicy.coverageReport().contains("FAIL"))
    }

    @Test
    fun anIdNumberEndingInADigitIsAcceptedAsRawText() {
        assertTrue(DirectInputPolicy.directFieldAcceptsRawText(InputProfile.ID, "110105194912310021"))
    }

    @Test
    fun theLongMessageShapeAcceptsBothFixtures() {
        val report = DailyMessageCompositionPolicy.coverageReport()
        // Six cases are expected, and all six must pass.
        assertTrue(report, report.startsWith("Daily message composition: 6/6 PASS"))
    }
}
