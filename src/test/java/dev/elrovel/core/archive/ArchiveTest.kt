/*
 * Tests for the meeting archive: turning live subtitles into a MeetingArchive, writing each
 * meeting to its own folder, listing folders, attaching and versioning summaries, renaming,
 * deleting, and editing transcripts with a saved original. MeetingArchiveWriter owns a root folder
 * and stores each meeting as meeting.json. Attaching a summary or title can rename the folder
 * using MeetingArchiveNaming, so callers must use the returned folder afterwards. Transcript edits
 * take the lines the caller last saw plus a list of ops, and return Conflict when the stored lines
 * have changed since.
 */
package dev.elrovel.core.archive

import dev.elrovel.core.AppLanguage
import dev.elrovel.core.SpeakerCalibration
import dev.elrovel.core.SubtitleLine
import dev.elrovel.core.archive.MeetingArchiveWriter.TranscriptSaveResult
import dev.elrovel.core.archive.TranscriptEdit.Op.Delete
import dev.elrovel.core.archive.TranscriptEdit.Op.Replace
import java.io.File
import java.time.ZoneOffset
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ArchiveTest {
    @get:Rule val tmp = TemporaryFolder()
    private val start = 1_700_000_000_000L // 2023-11-14T22:13:20Z
    private val utc = ZoneOffset.UTC

    /**
     * Builds a line at an offset in ms from the meeting start, on the local track unless told
     * otherwise.
     */
    private fun line(at: Long, text: String, track: String? = "local") = MeetingArchive.Line(start + at, track, text = text)
    private fun archive(title: String = "", lines: List<MeetingArchive.Line> = listOf(line(0, "hi")), cards: List<MeetingArchive.Card> = emptyList()) =
        MeetingArchive(startedAtEpochMs = start, title = title, uiLanguage = "zh", lines = lines, cards = cards)

    /**
     * Decodes the stored meeting.json so assertions compare what was actually written.
     */
    private fun stored(folder: File) = MeetingArchive.decode(File(folder, "meeting.json").readText())
    private fun thrown(call: () -> Any) = runCatching(call).exceptionOrNull()

    @Test
    fun aFinishedMeetingIsArchivedListedSummarizedRenamedAndDeleted() {
        val calibration = SpeakerCalibration().apply { assignSelf("1") }
        // Speaker "1" is manually self. The lines are out of order, one is blank and one has no
        // speaker or start time.
        val live = LiveArchive.assemble(
            listOf(
                SubtitleLine("Price?", speaker = "2", isFinal = true, startMs = 5_000),
                SubtitleLine("Hello", "你好", "1", isFinal = true, startMs = 2_000),
                SubtitleLine("  ", speaker = "1", isFinal = true, startMs = 9_000),
                SubtitleLine("Who?", isFinal = true),
            ),
            start, calibration, emptyList(), "zh", endedAtEpochMs = start + 60_000,
        )!!
        // Lines are sorted by time and blank text is dropped. Self maps to "local", other speakers
        // map to "remote", and no speaker gives a null track.
        assertEquals(listOf("Hello" to "local", "Who?" to null, "Price?" to "remote"), live.lines.map { it.text to it.track })
        // "Who?" has no start time and ends up at 2000 ms, after "Hello".
        assertEquals(listOf(2_000L, 2_000L, 5_000L), live.lines.map { it.startEpochMs - start })
        assertEquals(60_000L, live.durationMs)
        // When every line is blank, there is nothing to archive and assemble returns null.
        assertNull(LiveArchive.assemble(listOf(SubtitleLine(" ", isFinal = true)), start, calibration, emptyList(), "en", null))

        val root = File(tmp.root, "archive")
        val writer = MeetingArchiveWriter(root)
        val folder = writer.writeMeeting(live)
        // An untitled meeting's folder is named from its local start date and time.
        assertTrue(folder.name.matches(Regex("""\d{4}-\d{2}-\d{2}_\d{6}""")))
        assertEquals(live, stored(folder))
        val entry = MeetingArchiveIndex.scan(root).entries.single()
        assertEquals(listOf(3, 0), listOf(entry.lineCount, entry.summaryCount))

        val record = SummaryRecord(SummaryFormat.CHECKLIST, AppLanguage.EN, start + 70_000)
        val named = writer.attachSummary(folder, "- [ ] Send quote", "Q3 pricing: review/plan.", utc, record)
        // Attaching a summary renames the folder to the date plus the sanitized title: ":" and "/"
        // become spaces, runs collapse, and the trailing dot is dropped.
        assertEquals("2023-11-14_Q3 pricing review plan", named.name)
        assertFalse(folder.exists())
        // The stored title keeps its original punctuation. Only the folder name is sanitized.
        assertEquals("Q3 pricing: review/plan.", stored(named).title)
        assertEquals(record, SummaryRecord.read(named))
        val listed = MeetingArchiveIndex.scan(root).entries.single()
        assertEquals(listOf(true, 1), listOf(listed.hasSummary, listed.summaryCount))

        // Renaming trims surrounding spaces.
        assertTrue(writer.renameTitle(named, "  Standup "))
        assertEquals("Standup", stored(named).title)
        // A title that sanitizes to nothing is refused.
        assertFalse(writer.renameTitle(named, " / "))
        // attachTitle returns false here, where the meeting already has a title.
        assertFalse(writer.attachTitle(named, "Other"))
        assertTrue(MeetingArchiveWriter.delete(named))
        assertTrue(MeetingArchiveIndex.scan(root).entries.isEmpty())
    }

    @Test
    fun folderNamesAreSanitizedAndBounded() {
        assertEquals("2023-11-14_221320", MeetingArchiveNaming.folderName(start, " \t/ ", utc))
        // A +8 hour offset moves the date forward. Quotes, ":" and "*" become spaces and trailing
        // dots are removed.
        assertEquals("2023-11-15_a b c", MeetingArchiveNaming.folderName(start, "a:b*\"c\"...", ZoneOffset.ofHours(8)))
        // The length bound cuts whole emoji, never half of a surrogate pair.
        assertEquals("\uD83D\uDE00".repeat(57), MeetingArchiveNaming.sanitize("\uD83D\uDE00".repeat(60)))
        // The bound keeps each "e" together with its combining accent.
        assertEquals("e\u0301".repeat(60), MeetingArchiveNaming.sanitize("e\u0301".repeat(70)))
        assertEquals("end", MeetingArchiveNaming.sanitize("end. . "))
    }

    @Test
    fun writesNeverOverwriteAndDeletesOnlyTakeMeetings() {
        val root = tmp.newFolder("root")
        val writer = MeetingArchiveWriter(root)
        val first = writer.writeMeeting(archive("Same"))
        val second = writer.writeMeeting(archive("Same"))
        // A second meeting with the same folder name gets a " (2)" suffix instead of overwriting
        // the first.
        assertEquals(first.name + " (2)", second.name)
        writer.writeSummary(first, "# once")
        // A summary is written only once. A second write throws and leaves the first text in
        // place.
        assertTrue(thrown { writer.writeSummary(first, "# twice") } is MeetingArchiveWriter.SummaryExistsException)
        assertEquals("# once", File(first, "summary.md").readText())
        assertTrue(thrown { writer.writeSummary(second, " \n") } is MeetingArchiveWriter.EmptySummaryException)
        writer.failSummaryWriteAfterBytesForTesting = 2
        // A write that fails after 2 bytes throws WriteException and leaves no partial summary.md
        // behind.
        assertTrue(thrown { writer.writeSummary(second, "# partial") } is MeetingArchiveWriter.WriteException)
        assertFalse(File(second, "summary.md").exists())

        // delete refuses a folder that is not a meeting folder, such as the archive root.
        assertFalse(MeetingArchiveWriter.delete(root))
        // A root path that is a regular file makes writeMeeting throw RootUnavailableException.
        assertTrue(thrown { MeetingArchiveWriter(tmp.newFile("blocked")).writeMeeting(archive()) } is MeetingArchiveWriter.RootUnavailableException)
    }

    @Test
    fun theIndexSkipsDamagedAndForeignFoldersAndListsNewestFirst() {
        val root = tmp.newFolder("root")
        val writer = MeetingArchiveWriter(root)
        writer.writeMeeting(archive("Old"))
        writer.writeMeeting(archive("New").copy(startedAtEpochMs = start + 1))
        File(root, "broken").mkdir(); File(root, "broken/meeting.json").writeText("{")
        File(root, "future").mkdir(); File(root, "future/meeting.json").writeText(archive().copy(schemaVersion = 2).toJson())
        File(root, ".hidden").mkdir(); File(root, ".hidden/meeting.json").writeText("{")
        File(root, "notes").mkdir()
        val scan = MeetingArchiveIndex.scan(root)
        // Entries are listed newest first by start time.
        assertEquals(listOf("New", "Old"), scan.entries.map { it.title })
        // Only the broken JSON and the schema-2 meeting count as skipped. The hidden folder and
        // the folder without meeting.json are ignored without being counted.
        assertEquals(2, scan.skipped)
        assertTrue(MeetingArchiveIndex.scan(File(root, "absent")).rootUnreadable)
    }

    @Test
    fun aLaterSummaryArchivesTheEarlierAndAUserTitleIsKept() {
        val writer = MeetingArchiveWriter(tmp.root)
        val folder = writer.writeMeeting(archive("Mine"))
        val kept = writer.attachSummary(folder, "first", "Model title", utc, SummaryRecord(SummaryFormat.SHORT, AppLanguage.ZH, 1_000))
        // A title the user already set is kept instead of the model's title, so the folder name
        // uses "Mine".
        assertEquals("2023-11-14_Mine", kept.name)
        assertEquals("Mine", stored(kept).title)
        // A second summary moves the first into the summaries folder under its record's creation
        // time. Because this call has no record, summary.json is removed.
        writer.attachSummary(kept, "second", "ignored", utc)
        assertFalse(File(kept, "summary.json").exists())
        val versions = SummaryVersions.list(kept)
        // Versions are listed newest first.
        assertEquals(listOf("second", "first"), versions.map { it.markdownFile.readText() })
        assertEquals(File(kept, "summaries/1000.md"), versions[1].markdownFile)
    }

    @Test
    fun transcriptEditsKeepTheOriginalUntilRestoredOrDiscarded() {
        val writer = MeetingArchiveWriter(tmp.root)
        val card = MeetingArchive.Card(start + 9_000, "How much is it?", start + 5_000, listOf("p"), emptyList())
        val lines = listOf(line(1_000, "Hello"), line(5_000, "How much", "remote"), line(8_000, "is it?", "remote"))
        val folder = writer.writeMeeting(archive("T", lines, listOf(card)))
        val originalBytes = File(folder, "meeting.json").readBytes()

        // The replacement normalizes to the same text, so nothing is written.
        assertEquals(TranscriptSaveResult.Unchanged, writer.editTranscript(folder, lines, listOf(Replace(0, " Hello\r\n"))))
        // Index 3 is past the three lines, so the whole edit is rejected without creating a
        // backup.
        assertEquals(TranscriptSaveResult.Invalid(TranscriptEdit.InvalidReason.INDEX_OUT_OF_RANGE), writer.editTranscript(folder, lines, listOf(Delete(3))))
        assertFalse(MeetingArchiveWriter.hasOriginalTranscript(folder))
        val ops = listOf(Replace(0, "Hello\n\nthere"), Delete(2))
        assertEquals(TranscriptSaveResult.Saved, writer.editTranscript(folder, lines, ops))
        // Blank lines inside the replacement collapse into one space, and the deleted line is
        // gone.
        assertEquals(listOf("Hello there", "How much"), stored(folder).lines.map { it.text })
        // The card's question loses the line it came from, so it is cleared.
        assertNull(stored(folder).cards.single().question)
        // The first saved edit copies the untouched meeting.json bytes to meeting.original.json.
        assertArrayEquals(originalBytes, File(folder, "meeting.original.json").readBytes())
        // The old lines no longer match what is stored, so repeating the edit is a Conflict.
        assertEquals(TranscriptSaveResult.Conflict, writer.editTranscript(folder, lines, ops))
        assertTrue(writer.renameTitle(folder, "Renamed"))

        assertTrue(writer.restoreOriginalTranscript(folder))
        // Restoring brings back the original lines and card but keeps the title changed after the
        // edit.
        assertEquals(archive("Renamed", lines, listOf(card)), stored(folder))
        assertFalse(MeetingArchiveWriter.hasOriginalTranscript(folder))
        writer.editTranscript(folder, lines, listOf(Delete(0)))
        assertTrue(writer.discardOriginalTranscript(folder))
        // Discarding again still returns true when no original is left.
        assertTrue(writer.discardOriginalTranscript(folder))
        assertEquals(listOf("How much", "is it?"), stored(folder).lines.map { it.text })

        writer.failTranscriptWriteForTesting = true
        // When the write fails, the result is Failed and no backup file is left behind.
        assertEquals(TranscriptSaveResult.Failed, writer.editTranscript(folder, stored(folder).lines, listOf(Delete(0))))
        assertFalse(MeetingArchiveWriter.hasOriginalTranscript(folder))
    }

    @Test
    fun editRulesValidateEveryOpAndClearQuestionsThatLostTheirLines() {
        val lines = listOf(line(0, "a"), line(10, "b"))
        // Naming the same index twice is invalid, even for two deletes.
        assertEquals(TranscriptEdit.Outcome.Invalid(TranscriptEdit.InvalidReason.DUPLICATE_INDEX),
            TranscriptEdit.apply(listOf(Delete(1), Delete(1)), lines, emptyList()))
        // A replacement that normalizes to empty text deletes the line instead.
        assertEquals(TranscriptEdit.Outcome.Edited(listOf(lines[1]), emptyList()),
            TranscriptEdit.apply(listOf(Replace(0, "\u2028 \n")), lines, emptyList()))
        // Line and paragraph separators become spaces, the text is trimmed, and a lone surrogate
        // becomes U+FFFD.
        assertEquals("x y\uFFFD", TranscriptEdit.normalizedText("\r\nx\u0085\u2029y\uD800 "))

        val card = MeetingArchive.Card(start + 500, "so what about b", null, emptyList(), emptyList())
        // Given the line "b" the question is cleared, while given "ab" the card is returned
        // unchanged.
        assertNull(TranscriptEdit.clearingQuestion(card, listOf(line(99_000, "b"))).question)
        assertEquals(card, TranscriptEdit.clearingQuestion(card, listOf(line(99_000, "ab"))))
        val timed = card.copy(question = "q", questionStartEpochMs = start + 100)
        // With a question start at +100 ms and the card at +500 ms, a line at +300 ms clears the
        // question, while a line at +600 ms leaves the card unchanged.
        assertNull(TranscriptEdit.clearingQuestion(timed, listOf(line(300, "x"))).question)
        assertEquals(timed, TranscriptEdit.clearingQuestion(timed, listOf(line(600, "x"))))
    }

    @Test
    fun transcriptRowsLabelSpeakersAndIndentTranslations() {
        val lines = listOf(MeetingArchive.Line(start + 3_725_000, "remote", text = "Price?", translation = "价格？"), line(-5, "Me", null))
        assertEquals("[62:05] 对方：Price?\n        （译）价格？\n[00:00] 未知：Me", MeetingArchiveText.rowsText(lines, start, zh = true))
        // relativeStamp switches to hours, so 3725 s is shown as 1:02:05.
        assertEquals("1:02:05", MeetingSummaryTranscript.relativeStamp(start + 3_725_000, start))
    }
}
