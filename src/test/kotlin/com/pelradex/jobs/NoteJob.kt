package com.pelradex.jobs

import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelradex.AppRule
import com.pelradex.app.MainActivity
import org.junit.Rule
import org.junit.rules.RuleChain

/**
 * What the job tests share: the app started on MainActivity against a stand-in server ([dev] and
 * [chunkSeconds] as [AppRule] takes them), and the screen waited on by its texts.
 */
abstract class NoteJob(dev: Boolean = true, chunkSeconds: Int? = null) {
    protected val app = AppRule(dev, chunkSeconds)
    protected val ui = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(app).around(ui)

    protected fun shown(text: String) = ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    protected fun click(text: String) = ui.onNodeWithText(text).performClick()
    protected fun waitShown(text: String) = app.waitFor(ui) { shown(text) }
    /** Waits until no dialog or menu is left over the screen (taps behind one go nowhere). */
    protected fun noDialog() = app.waitFor(ui) { ui.onAllNodes(isDialog() or isPopup()).fetchSemanticsNodes().isEmpty() }
}
