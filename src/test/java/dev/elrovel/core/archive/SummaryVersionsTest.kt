/*
 * Checks SummaryVersions against a real temporary folder, where the current summary is summary.md
 * with its summary.json record and older versions sit in summaries/ named by epoch milliseconds
 * with an optional -n suffix. It also covers how SummaryRecord encodes and tolerates JSON, and how
 * SummaryCopyText turns markdown into plain or shared text.
 */
package dev.elrovel.core.archive

import dev.elrovel.core.AppLanguage
import java.io.File
import java.time.ZoneOffset
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SummaryVersionsTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Creates the parent folders and returns the File, so setLastModified can be chained.
     */
    private fun File.put(name: String, text: String) = File(this, name).apply { parentFile.mkdirs(); writeText(text) }

    @Test
    fun versionsListNewestFirstAndDeletingTheCurrentPromotesTheNext() {
        val folder = tmp.newFolder("meeting")
        folder.put("summary.md", "current")
        folder.put("summary.json", SummaryRecord(SummaryFormat.MAP, AppLanguage.EN, 9_000).encoded())
        folder.put("summaries/1000.md", "oldest")
        folder.put("summaries/1000.json", SummaryRecord(SummaryFormat.EMAIL, AppLanguage.ZH, 1_000).encoded())
        folder.put("summaries/2000.md", "b0")
        folder.put("summaries/2000-1.md", "b1")
        folder.put("summaries/2000-2.md", "b2")
        // A non-numeric name falls back to its modification time of 500, which places it last.
        folder.put("summaries/notes.md", "undated").setLastModified(500)
        // Hidden files and non-.md files are not listed, so the count is the current summary plus
        // five .md files.
        folder.put("summaries/.draft.md", "hidden")
        folder.put("summaries/2000.txt", "other")

        val versions = SummaryVersions.list(folder)
        // Among versions with the same timestamp, 2000, the higher suffix lists first.
        assertEquals(listOf("current", "b2", "b1", "b0", "oldest", "undated"), versions.map { it.markdownFile.readText() })
        assertEquals(6, SummaryVersions.count(folder))
        // The label shows the date when the version falls on a different day from now, and only
        // the time when it falls on the same day.
        assertEquals("Draft an email · Chinese · 01-01 00:00", SummaryVersions.label(versions[4], AppLanguage.EN, 86_400_000L * 2, ZoneOffset.UTC))
        assertEquals("思维导图 · 英文 · 00:00", SummaryVersions.label(versions[0], AppLanguage.ZH, 10_000, ZoneOffset.UTC))

        // Deleting the current summary promotes the newest remaining version; summary.json
        // disappears because 2000-2 had no record.
        SummaryVersions.delete(versions[0], folder)
        assertEquals("b2", File(folder, "summary.md").readText())
        assertNull(SummaryRecord.read(folder))
        assertEquals(5, SummaryVersions.count(folder))
        SummaryVersions.delete(SummaryVersions.list(folder).first { it.markdownFile.name == "1000.md" }, folder)
        // Deleting a version also removes its .json sidecar.
        assertFalse(File(folder, "summaries/1000.json").exists())
        for (v in SummaryVersions.list(folder).filter { !it.isCurrent }) SummaryVersions.delete(v, folder)
        assertTrue(File(folder, "summaries").list()!!.all { it.startsWith(".") || it.endsWith(".txt") })
        SummaryVersions.delete(SummaryVersions.list(folder).single(), folder)
        assertEquals(0, SummaryVersions.count(folder))
    }

    @Test
    fun recordsAcceptOnlyKnownVersionsAndIgnoreBadFields() {
        val record = SummaryRecord(SummaryFormat.DETAILED, AppLanguage.ZH, 5)
        // Keys are written in alphabetical order, the format in lowercase, and schemaVersion as
        // the number 1.
        assertEquals("""{"format":"detailed","generatedAtEpochMs":5,"language":"zh","schemaVersion":1}""", record.encoded())
        // A string or unknown schemaVersion, a non-object or broken JSON all give null.
        for (bad in listOf("""{"schemaVersion":"1"}""", """{"schemaVersion":2}""", "[1]", "{")) assertNull(SummaryRecord.decode(bad))
        // Fields that are unknown or of the wrong type become null without rejecting the whole
        // record.
        assertEquals(SummaryRecord(null, null, null),
            SummaryRecord.decode("""{"schemaVersion":1,"format":"poem","language":7,"generatedAtEpochMs":"5"}"""))
    }

    @Test
    fun copiedSummariesDropMarkupAndFollowTheirFormat() {
        val md = "# Title\r\n\r\n\r\n## **Decisions**\n- Ship **Friday**\n#tag stays\n\n"
        // Heading marks and bold are removed, CRLF is normalised, blank runs collapse to one blank
        // line, and "#tag" with no space is kept.
        assertEquals("Title\n\nDecisions\n- Ship Friday\n#tag stays", SummaryCopyText.plain(md))
        assertEquals("Weekly\n\nTitle\n\nDecisions\n- Ship Friday\n#tag stays", SummaryCopyText.shareText(" Weekly ", md, SummaryFormat.SHORT))
        // Checklists are shared unchanged and without the title.
        assertEquals("- [ ] Call", SummaryCopyText.shareText("Weekly", "- [ ] Call", SummaryFormat.CHECKLIST))
        assertEquals("Weekly", SummaryCopyText.shareText("Weekly", "  ", null))
        val map = "- Budget\n  - **Decided:** cap at 10k\n  - Action: send quote\n\t- vendor list\n      - deeper\n- Hiring\n  * [x] 行动：发职位"
        // In maps, tab or deep indents become four spaces, "* [x]" becomes "- ", and bold is
        // stripped.
        assertEquals(
            "Weekly\n\n- Budget\n  - Decided: cap at 10k\n  - Action: send quote\n    - vendor list\n    - deeper\n- Hiring\n  - 行动：发职位",
            SummaryCopyText.shareText("Weekly", map, SummaryFormat.MAP),
        )
        assertEquals("Weekly\n\n- flat", SummaryCopyText.shareText("Weekly", "- flat", SummaryFormat.MAP))
    }
}
