/*
 * Seeds two remote notes, creates a folder from the Folders screen with a space-padded name and
 * one note picked, then checks the stored folder, the Home filter and the All notes reset. It then
 * opens the second note and moves it into the same folder through its More menu, expecting the
 * folder count to reach 2 and a confirmation message.
 */
package com.pelradex.jobs

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.pelradex.AppRule
import com.pelradex.Screen
import com.pelradex.api.FolderInfo
import com.pelradex.app.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FoldersTest {
    private val app = AppRule()
    private val ui = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(app).around(ui)

    private fun shown(text: String) = ui.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Sorted so comparisons ignore the order in which Home lists notes; a null title counts as
     * empty.
     */
    private fun titles() = app.c.home.value.remote.map { it.title.orEmpty() }.sorted()

    @Test
    fun makesAFolderFiltersHomeAndMovesANoteIntoIt() {
        app.waitFor(ui) { app.c.home.value.loaded }
        app.seedNote("Budget review", "meeting")
        app.seedNote("Physics lecture")
        ui.onNodeWithContentDescription("Folders").performClick()
        // Waits until both seeded notes are in recent and the empty-folders text shows, before the
        // new-folder dialog is opened.
        app.waitFor(ui) { app.c.recent.value.size == 2 && shown("No folders yet.") }
        ui.onNodeWithContentDescription("New folder").performClick()
        // The typed "  Work " must be stored as "Work", so the name is trimmed.
        ui.onNodeWithContentDescription("Folder name").performTextInput("  Work ")
        ui.onNodeWithText("Budget review").performClick()
        // The picked note shows as picked, and only that one.
        ui.onAllNodesWithContentDescription("Picked").assertCountEquals(1)
        ui.onNodeWithText("Create").performClick()
        // The folder is its one note; picking it filters Home.
        app.waitFor(ui) { app.c.folders.value == listOf(FolderInfo("Work", 1)) && shown("Work") }
        ui.onNodeWithText("Work").performClick()
        app.waitFor(ui) { app.c.home.value.folder == "Work" && titles() == listOf("Budget review") }
        ui.onNodeWithContentDescription("All notes").performClick()
        app.waitFor(ui) { app.c.home.value.folder == null && titles().size == 2 }

        // The other note goes into the same folder from its own folder sheet.
        ui.onNode(hasScrollAction()).performScrollToNode(hasText("Physics lecture"))
        ui.onNodeWithText("Physics lecture").performClick()
        app.waitFor(ui) { app.c.screen.value is Screen.Detail && app.c.detail.value.recording != null }
        ui.onNodeWithContentDescription("More").performClick()
        ui.onNodeWithText("Move to folder").performClick()
        ui.onNodeWithText("Work").performClick()
        // A count of 2 shows the move added to the existing folder rather than making a second
        // one.
        app.waitFor(ui) { shown("Moved to folder 'Work'.") && app.c.folders.value == listOf(FolderInfo("Work", 2)) }
    }
}
