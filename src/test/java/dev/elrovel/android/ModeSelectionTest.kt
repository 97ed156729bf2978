/*
 * Starts MainActivity with an invite saved and consent granted, so it opens on mode selection. It
 * then exercises mode and language choices, materials import and settings. Imports go through the
 * document-picker path: the import row starts ACTION_OPEN_DOCUMENT, the shadow captures that
 * intent, and the test answers it with a file URI in the cache directory. Choices are checked on
 * screen, after recreating the activity and in the stores, which shows they are persisted and not
 * only held in memory.
 */
package dev.elrovel.android

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.ConsentGate
import dev.elrovel.core.MoqiEndpoints
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Mode selection, materials import and settings, with consent given and an invite saved. */
@RunWith(AndroidJUnit4::class)
class ModeSelectionTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Context = ApplicationProvider.getApplicationContext()

    /**
     * Saves an invite and grants consent before launch, so both gates are passed and the activity
     * opens on mode selection.
     */
    private fun launch(language: AppLanguage = AppLanguage.EN): ActivityScenario<MainActivity> {
        Prefs(app).uiLanguage = language
        InviteCodeStore(app).save("reltok_accepted000000001")
        ConsentGate(File(app.filesDir, "consent.json")).grant(0)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Scrolls first, because the target may lie below the visible part of the screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * A getter, so the lookup is repeated on every use. It expects the materials field to be the
     * only text field shown.
     */
    private val materials get() = compose.onNode(hasSetTextAction())

    /** Picks a file through the document picker the import row opens. */
    private fun import(scenario: ActivityScenario<MainActivity>, name: String, bytes: ByteArray?) {
        // When bytes is null the file is left absent, which the failure test uses to get
        // FileNotFoundException.
        val file = File(app.cacheDir, name).apply { if (bytes != null) writeBytes(bytes) }
        click("+ Import from a file (PDF / Word / .md / .txt)")
        // Inside the activity, the shadow hands back the picker intent that the import row
        // started, and nothing is actually opened.
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
            // Answers the picker as if the user had chosen this file, by its file URI.
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    @Test
    fun modeOptionsShowAndChoicesAreKeptAcrossRestart() {
        launch().use { scenario ->
            compose.onNodeWithText("Start").assertIsNotEnabled()
            click("Face to face")
            compose.onNodeWithText("Start").assertIsEnabled()
            click("Chinese")
            // No language matches xq. Replacing the query with spa then finds Spanish.
            compose.onNode(hasSetTextAction()).performTextInput("xq")
            compose.onNodeWithText("No matching languages").assertExists()
            compose.onNode(hasSetTextAction()).performTextReplacement("spa")
            compose.onNodeWithText("Spanish").performClick()
            click("Online meeting")
            // Online meeting has no choice of their language, unlike face to face.
            compose.onNodeWithText("Their language").assertDoesNotExist()
            click("English")
            compose.onNode(hasSetTextAction() and hasText("Search languages")).performTextInput("germ")
            compose.onNodeWithText("German").performClick()
            compose.onNodeWithText("The other party is the interviewer", substring = true).assertExists()
            // Picking Sales call adds a product material label and switches the role line to the
            // customer.
            click("Sales call")
            compose.onNodeWithText("Product material (brief / pricing / cases)").assertExists()
            compose.onNodeWithText("The other party is the customer. Classified by price", substring = true).assertExists()
            materials.performTextInput("Agenda")
            compose.onNodeWithTag(SESSION_LOG_TOGGLE_TAG).performScrollTo().performClick()
            // Turning the session log off shows the empty box.
            compose.onNodeWithText("☐").assertExists()

            // After recreating, the online meeting's language, scenario and log switch are still
            // set. Face to face still has Spanish, because each mode keeps its own peer language.
            scenario.recreate()
            compose.onNodeWithText("German").assertExists()
            compose.onNodeWithText("Product material (brief / pricing / cases)").assertExists()
            compose.onNodeWithText("☐").assertExists()
            click("Face to face")
            compose.onNodeWithText("Spanish").assertExists()
        }
    }

    @Test
    fun languageSheetSearchesEnglishNameCodeAndShownName() {
        launch(AppLanguage.ZH).use {
            click("面对面互译")
            click("英语")
            val search = compose.onNode(hasSetTextAction())
            // The interface language is left out of the peer list, so its code matches nothing.
            search.performTextInput("zh")
            compose.onNodeWithText("没有匹配的语言").assertExists()
            // Japanese must be found by its English name, by its code and by a character of its
            // shown name.
            for (query in listOf("Japanese", "ja", "日")) {
                search.performTextReplacement(query)
                compose.onNodeWithText("日语").assertExists()
            }
            compose.onNodeWithText("日语").performClick()
            // Choosing a language closes the sheet and returns to the face-to-face options.
            compose.onNodeWithText("对方的语言").assertExists()
        }
    }

    @Test
    fun importedTextIsAppendedToTheMaterials() {
        launch().use { scenario ->
            click("Online meeting")
            materials.performTextInput("Agenda")
            import(scenario, "notes.txt", "Budget review".toByteArray())
            // Imported text goes after the typed text, separated by one blank line.
            materials.assertTextEquals("Agenda\n\nBudget review")
        }
    }

    @Test
    fun markdownWordAndPdfEachImport() {
        // A minimal Word file: a zip holding only word/document.xml, with one text run.
        val docx = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("word/document.xml"))
                zip.write("<w:document><w:body><w:p><w:r><w:t>Pricing</w:t></w:r></w:p></w:body></w:document>".toByteArray())
            }
        }.toByteArray()
        // PDFBox on Android must have its resources loaded before it builds a document with a
        // standard font.
        PDFBoxResourceLoader.init(app)
        // A one-page PDF with a single line of Helvetica text, placed 72 points from the left and
        // 700 from the bottom.
        val pdf = ByteArrayOutputStream().also { out ->
            PDDocument().use { doc ->
                val page = PDPage().also(doc::addPage)
                PDPageContentStream(doc, page).use {
                    it.beginText()
                    it.setFont(PDType1Font.HELVETICA, 12f)
                    it.newLineAtOffset(72f, 700f)
                    it.showText("Quarterly plan")
                    it.endText()
                }
                doc.save(out)
            }
        }.toByteArray()
        launch().use { scenario ->
            click("Online meeting")
            import(scenario, "a.md", "# Goals".toByteArray())
            import(scenario, "b.docx", docx)
            import(scenario, "c.pdf", pdf)
            // Each import is appended in order, joined by blank lines.
            materials.assertTextEquals("# Goals\n\nPricing\n\nQuarterly plan")
        }
    }

    @Test
    fun importFailuresShowTheirMessage() {
        launch().use { scenario ->
            click("Online meeting")
            import(scenario, "slides.key", byteArrayOf(1))
            // The message names the unsupported extension.
            compose.onNodeWithText("暂不支持 .key", substring = true).assertExists()
            import(scenario, "bad.txt", byteArrayOf(0xC3.toByte(), 0x28))
            compose.onNodeWithText("这个文件不是 UTF-8 文字，读不出来").assertExists()
            import(scenario, "blank.md", " \n".toByteArray())
            // A file holding only whitespace counts as having no text.
            compose.onNodeWithText("这个文件里没有文字").assertExists()
            import(scenario, "gone.txt", null)
            compose.onNodeWithText("Can't open this file: FileNotFoundException").assertExists()
        }
    }

    @Test
    fun settingsLanguageFontInvitePrivacyAndClosing() {
        launch().use { scenario ->
            click("Settings")
            // The saved code is shown shortened to its prefix and its last four characters.
            compose.onNodeWithTag(SETTINGS_INVITE_STATE_TAG).assertTextEquals("Configured reltok_…0001")
            click("Privacy Policy")
            // The privacy link opens in an outside activity at the policy URL.
            assertEquals(MoqiEndpoints.privacyPolicyUrl, shadowOf(app as Application).nextStartedActivity.dataString)
            click("+2")
            // The font step is written to the layout store at once.
            assertEquals(2, MeetingLayoutStore(app).load().fontStep)
            compose.onNodeWithText("Done").performClick()
            compose.onNodeWithText("How are you using it?").assertExists()
            click("Settings")
            val layout = mutableListOf<TextLayoutResult>()
            // Reads the chip's text layout to check that the selected step is drawn semi-bold.
            compose.onNodeWithText("+2").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
            assertEquals(FontWeight.SemiBold, layout.single().layoutInput.style.fontWeight)
            // Back closes settings just as Done does.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText("How are you using it?").assertExists()
            click("Settings")
            click("中文")
            // Picking Chinese relabels the settings at once.
            compose.onNodeWithText("完成").assertExists()
            compose.onNodeWithTag(SETTINGS_INVITE_CLEAR_TAG).performScrollTo().performClick()
            compose.onNodeWithText("输入邀请码").assertExists()
            // Clearing the invite removes it from the store and returns to the invite gate.
            assertNull(InviteCodeStore(app).load())
        }
    }
}
