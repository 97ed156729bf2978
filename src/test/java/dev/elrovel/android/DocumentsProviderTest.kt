/*
 * Drives MeetingArchiveDocumentsProvider through the app's ContentResolver. Before each test, one
 * meeting and its summary are written with MeetingArchiveWriter. The tests then check the root and
 * child listings and the reading of summary.md. They also check that write modes, ids outside the
 * root, folders and missing files are refused.
 */
package dev.elrovel.android

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.elrovel.android.MeetingArchiveDocumentsProvider.Companion.AUTHORITY
import dev.elrovel.core.archive.MeetingArchive
import dev.elrovel.core.archive.MeetingArchiveWriter
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** The archive as the Files app sees it, through a ContentResolver; the provider comes from the manifest. */
@RunWith(AndroidJUnit4::class)
class DocumentsProviderTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val resolver get() = context.contentResolver
    private val summary = "# Weekly sync\n\n- ship the build\n"
    /**
     * Document id of the written meeting folder: "root/" plus the folder's name, set again before
     * every test.
     */
    private lateinit var meeting: String

    @Before
    fun archive() {
        val writer = MeetingArchiveWriter(archiveRoot(context))
        val folder = writer.writeMeeting(
            MeetingArchive(
                startedAtEpochMs = 1_700_000_000_000, title = "Weekly sync", uiLanguage = "en",
                lines = listOf(MeetingArchive.Line(1_700_000_001_000, text = "Hello")), cards = emptyList(),
            ),
        )
        // The summary gives the folder a second file, which the listing test expects after
        // meeting.json.
        writer.writeSummary(folder, summary)
        meeting = "root/${folder.name}"
    }

    private fun doc(id: String) = DocumentsContract.buildDocumentUri(AUTHORITY, id)
    private fun children(id: String) = DocumentsContract.buildChildDocumentsUri(AUTHORITY, id)
    /**
     * !! turns a null stream into a test failure. The bytes are decoded with the platform default
     * charset.
     */
    private fun read(id: String) = resolver.openInputStream(doc(id))!!.use { String(it.readBytes()) }

    /**
     * Returns each cursor row as the requested columns read as strings, in the order they were
     * asked for. use closes the cursor afterwards.
     */
    private fun rows(uri: Uri, vararg columns: String): List<List<String>> =
        resolver.query(uri, arrayOf(*columns), null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) columns.indices.map(c::getString) else null }.toList()
        }

    @Test
    fun filesAppListsTheArchiveAndReadsASummary() {
        // There must be exactly one root, with root id meetings and document id root.
        assertEquals(
            listOf(listOf("meetings", "root")),
            rows(DocumentsContract.buildRootsUri(AUTHORITY), Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID),
        )
        val id = Document.COLUMN_DOCUMENT_ID
        val mime = Document.COLUMN_MIME_TYPE
        assertEquals(listOf(listOf(meeting, Document.MIME_TYPE_DIR)), rows(children("root"), id, mime))
        // The folder lists meeting.json and then summary.md, each with its MIME type, in that
        // order.
        assertEquals(
            listOf(listOf("$meeting/meeting.json", "application/json"), listOf("$meeting/summary.md", "text/markdown")),
            rows(children(meeting), id, mime),
        )
        assertEquals(summary, read("$meeting/summary.md"))
    }

    @Test
    fun writeModesAreRefused() {
        // Write, read-write and write-truncate modes must each throw. The read after the loop
        // shows the file was left unchanged.
        for (mode in listOf("w", "rw", "wt")) {
            assertThrows(mode, UnsupportedOperationException::class.java) {
                resolver.openFileDescriptor(doc("$meeting/summary.md"), mode)
            }
        }
        assertEquals(summary, read("$meeting/summary.md"))
    }

    @Test
    fun idsOutsideTheRootAreRefused() {
        // These files are placed in filesDir, outside the provider's root, as targets for the ids
        // below.
        File(context.filesDir, "secret.txt").writeText("token")
        File(context.filesDir, "meetings2").mkdirs()
        File(context.filesDir, "meetings2/notes.md").writeText("sibling")
        // The ids cover .. traversal, an id without the root prefix, and rootx, which starts with
        // root but is a different name. Each must fail to open and must return no cursor.
        for (id in listOf("root/../secret.txt", "root/../meetings2/notes.md", "secret.txt", "rootx")) {
            assertThrows(id, FileNotFoundException::class.java) { resolver.openInputStream(doc(id)) }
            assertNull(id, resolver.query(doc(id), null, null, null))
        }
        // Listing the children of root/.. must also return no cursor.
        assertNull(resolver.query(children("root/.."), null, null, null))
    }

    @Test
    fun foldersAndMissingEntriesDoNotOpen() {
        // Opening a folder or a missing file as a stream must both fail.
        for (id in listOf(meeting, "$meeting/gone.md")) {
            assertThrows(id, FileNotFoundException::class.java) { resolver.openInputStream(doc(id)) }
        }
    }
}
