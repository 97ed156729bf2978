/*
 * Composes the transcript editor, the personality quiz dialog and the paged face-to-face view
 * directly, without MainActivity, and drives them by tag and text as a user would. The editor
 * tests share one meeting archive, written lazily with three lines. They check both the screen and
 * meeting.json and meeting.original.json on disk. The editor sits behind a counter, so a test can
 * close it through its own callback and reopen a fresh instance. Edits made through
 * MeetingArchiveWriter while it is open exercise the save-conflict path.
 */
package dev.elrovel.android

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.FaceToFacePage
import dev.elrovel.core.MeetingLayout
import dev.elrovel.core.OnboardingCopy
import dev.elrovel.core.PersonalityStyle
import dev.elrovel.core.PersonalityStyleKind
import dev.elrovel.core.TranslatedLine
import dev.elrovel.core.archive.MeetingArchive
import dev.elrovel.core.archive.MeetingArchiveWriter
import dev.elrovel.core.archive.TranscriptEdit
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Screens from other versions that stay in the build, composed and driven as a user would. */
@RunWith(AndroidJUnit4::class)
class KeptScreensTest {
    /**
     * This is not a rule by itself. The chain below wraps it, so ComponentActivity is registered
     * with the shadow package manager before this rule launches that activity.
     */
    val compose = createComposeRule()

    /** The compose rule starts a bare ComponentActivity, which the app's manifest does not declare. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val context = ApplicationProvider.getApplicationContext<Context>()
                // Registration must come before base.evaluate, because that step includes the
                // compose rule starting the activity.
                shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(compose)

    private val root = archiveRoot(ApplicationProvider.getApplicationContext())
    private val writer = MeetingArchiveWriter(root)
    /**
     * Written on first use, with lines one, two and three stamped 1_700_000_001_000,
     * 1_700_000_001_001 and 1_700_000_001_002.
     */
    private val folder: File by lazy {
        writer.writeMeeting(MeetingArchive(
            startedAtEpochMs = 1_700_000_000_000, title = "Sync", uiLanguage = "en", cards = emptyList(),
            lines = listOf("one", "two", "three").mapIndexed { i, t -> MeetingArchive.Line(1_700_000_001_000 + i, text = t) },
        ))
    }
    /**
     * Compose state. Setting it to 0 removes the editor. Any new value passed to key() throws the
     * old editor away and composes a fresh one, which is how the first test reopens it.
     */
    private var opened by mutableIntStateOf(1)
    private var closes = 0
    /**
     * Every change the editor reports, in order. The restore step waits for RESTORED to be the
     * last one.
     */
    private val changes = mutableListOf<TranscriptEditorModel.Change?>()

    /**
     * Decodes a JSON file in the meeting folder and returns its line texts. meeting.original.json
     * holds the transcript as it was before the first edit.
     */
    private fun texts(name: String = "meeting.json") =
        MeetingArchive.decode(File(folder, name).readText()).lines.map { it.text }
    private fun tag(t: String): SemanticsNodeInteraction = compose.onNodeWithTag(t)
    /**
     * Checks once, without waiting, whether any node has the tag. waitFor polls that check for up
     * to 5 s.
     */
    private fun shows(t: String) = compose.onAllNodesWithTag(t).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(t: String) = compose.waitUntil(5_000) { shows(t) }

    private fun editor() = compose.setContent {
        MoqiTheme {
            if (opened > 0) key(opened) {
                // The close callback counts the close and also sets opened to 0, so saving removes
                // the editor from the tree.
                TranscriptEditorScreen(AppLanguage.EN, folder, { _, change -> changes += change }) { closes++; opened = 0 }
            }
        }
    }

    @Test
    fun transcriptEditorEditsDeletesKeepsSavesAndRestores() {
        editor()
        // Once the third line's field appears, the archive has been loaded.
        waitFor(transcriptEditFieldTag(2))
        tag(transcriptEditFieldTag(0)).performTextReplacement("one, edited")
        tag(transcriptEditLineToggleTag(1)).performClick()
        tag(transcriptEditLineToggleTag(1)).assertTextContains(OnboardingCopy.transcriptEditKeepLine[AppLanguage.EN])
        tag(transcriptEditLineToggleTag(1)).performClick() // kept again
        tag(transcriptEditLineToggleTag(2)).performClick()
        tag(TRANSCRIPT_EDIT_SAVE_TAG).performClick()
        compose.waitUntil(5_000) { closes == 1 }
        assertEquals(listOf("one, edited", "two"), texts())
        assertEquals(listOf("one", "two", "three"), texts("meeting.original.json"))

        // A new key value opens a fresh editor, which now offers restore because an original is
        // kept.
        opened = 2
        waitFor(TRANSCRIPT_RESTORE_TAG)
        tag(TRANSCRIPT_RESTORE_TAG).performClick()
        tag(TRANSCRIPT_RESTORE_CONFIRM_TAG).performClick()
        compose.waitUntil(5_000) { changes.lastOrNull() == TranscriptEditorModel.Change.RESTORED }
        // Lets the restored lines recompose before the field is read.
        compose.waitForIdle()
        tag(transcriptEditFieldTag(2)).assertTextContains("three")
        tag(TRANSCRIPT_ORIGINAL_KEPT_TAG).assertDoesNotExist()
        assertEquals(listOf("one", "two", "three"), texts())
        assertFalse(MeetingArchiveWriter.hasOriginalTranscript(folder))
    }

    @Test
    fun transcriptEditorDiscardsTheOriginalAndShowsAConflict() {
        val lines = MeetingArchive.decode(File(folder, "meeting.json").readText()).lines
        // An edit made outside the editor before it opens, so an original copy exists when the
        // editor starts.
        writer.editTranscript(folder, lines, listOf(TranscriptEdit.Op.Replace(0, "uno")))
        editor()
        waitFor(TRANSCRIPT_DISCARD_TAG)
        tag(TRANSCRIPT_DISCARD_TAG).performClick()
        tag(TRANSCRIPT_DISCARD_CONFIRM_TAG).performClick()
        // The kept-original indicator goes away once the discard has finished.
        compose.waitUntil(5_000) { !shows(TRANSCRIPT_ORIGINAL_KEPT_TAG) }
        assertFalse(MeetingArchiveWriter.hasOriginalTranscript(folder))

        val now = MeetingArchive.decode(File(folder, "meeting.json").readText()).lines
        writer.editTranscript(folder, now, listOf(TranscriptEdit.Op.Replace(1, "changed elsewhere")))
        tag(transcriptEditFieldTag(2)).performTextReplacement("three, edited")
        tag(TRANSCRIPT_EDIT_SAVE_TAG).performClick()
        waitFor(TRANSCRIPT_EDIT_MESSAGE_TAG)
        tag(TRANSCRIPT_EDIT_MESSAGE_TAG).assertTextContains(OnboardingCopy.transcriptEditConflict[AppLanguage.EN])
        assertEquals(listOf("uno", "changed elsewhere", "three"), texts())
        assertEquals(0, closes)
    }

    @Test
    fun personalityQuizAnswersSkipsGoesBackClearsAndHandsOverTheRecord() {
        var record: String? = null
        // The trailing lambda receives the result record when Use this is tapped.
        compose.setContent { MoqiTheme { PersonalityQuizDialog(zh = false, onDismiss = {}) { record = it } } }
        fun pick(statement: String) = compose.onNodeWithText(statement, substring = true).performClick()
        fun button(label: String) = compose.onNodeWithText(label).performClick()
        pick("Push for the call and move on.") // 1: D
        button("Skip") // 2
        // Two Backs go from question 3 to question 1, where the earlier answer is shown with the
        // marker.
        button("Back")
        button("Back")
        compose.onNodeWithText("● Push for the call and move on.").assertIsDisplayed()
        button("Clear")
        button("Skip") // 1: cleared, so nothing counts
        pick("Check the assumptions and the fine print.") // 2: C
        pick("Short and to the point.") // 3: D
        pick("Circling without deciding anything.") // 4: D
        pick("Point at the specific thing that does not add up.") // 5: C
        button("Skip") // 6
        button("Skip") // 7
        pick("Double-check before committing.") // 8: C
        // The kept answers are C three times (2, 5, 8) and D twice (3, 4), because the first D was
        // cleared. That gives C first, then D.
        compose.onNodeWithText("Your result: CD").assertIsDisplayed()
        button("Use this")
        val parsed = PersonalityStyle.parse(record)!!
        // C becomes conscientiousness as primary and D becomes dominance as secondary.
        assertEquals(PersonalityStyleKind.CONSCIENTIOUSNESS to PersonalityStyleKind.DOMINANCE, parsed.primary to parsed.secondary)
    }

    @Test
    fun faceToFacePagedVariantSwipesFromBothHalvesToEachSideAndKeepsThePage() {
        val line = TranslatedLine("1", "en", mapOf("en" to "Good morning", "zh" to "早上好"))
        // Held in Compose state so updates from the callback reach the screen. The callback
        // applies the given transform to the current layout.
        var layout by mutableStateOf(MeetingLayout.DEFAULT)
        var ended = false
        compose.setContent {
            MoqiTheme {
                FaceToFaceScreenContent(
                    AppLanguage.EN, "Listening", true, {}, { ended = true }, layout, { layout = it(layout) },
                    false, listOf(line), "", "zh", "zh", "en",
                )
            }
        }
        compose.onNodeWithText("早上好").assertIsDisplayed()
        compose.onNodeWithText("Good morning").assertIsDisplayed()
        // The first left swipe leaves only the English line, and the second leaves only the
        // Chinese one.
        compose.onRoot().performTouchInput { swipeLeft() }
        compose.onNodeWithText("早上好").assertDoesNotExist()
        compose.onNodeWithText("Good morning").assertIsDisplayed()
        compose.onRoot().performTouchInput { swipeLeft() }
        compose.onNodeWithText("Good morning").assertDoesNotExist()
        compose.onNodeWithText("早上好").assertIsDisplayed()
        // The last page reached is written back into the layout.
        assertEquals(FaceToFacePage.THEIRS.ordinal, layout.faceToFacePage)
        compose.onNodeWithText("End").performClick()
        assertTrue(ended)
    }
}
