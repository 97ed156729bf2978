/*
 * Tests for the JSON-lines session log: writing events to a file under a root folder, encoding
 * each event as one line, and reading a file back into a SessionTranscript. SessionLogStore.create
 * picks a file name from the start time and returns null when it cannot create its folder. append
 * takes an event and a timestamp and counts failed writes instead of throwing.
 * SessionTranscript.parse rebuilds ordered lines, joins translations by segment id, collects
 * failures and counts lines it cannot read.
 */
package dev.elrovel.core

import java.io.File
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SessionLogTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun aWrittenSessionReadsBackAsItsTranscript() {
        // create returns null on failure, so the non-null assertion also checks that the temporary
        // root is usable.
        val store = SessionLogStore.create(tmp.root, 1_700_000_000_000)!!
        store.append(SessionLogEvent.SessionStarted("online", "zh", "en", materialsChars = 12, appVersion = "0.18.0", promptCardsAvailable = true), 1_700_000_000_000)
        store.append(SessionLogEvent.FinalSegment("a", 1, 2_000, "1", true, "What is the price?"), 1)
        store.append(SessionLogEvent.FinalSegment("b", 2, 1_000, "2", false, "Hello", "你好"), 2)
        store.append(SessionLogEvent.SegmentTranslated("a", 3, "价格是多少？"), 3)
        store.append(SessionLogEvent.Failure(5, "card: timeout"), 5)
        store.append(SessionLogEvent.SessionEnded(6, 2), 6)
        // writeFailures stays 0 while every append reaches the file.
        assertEquals(0, store.writeFailures)
        assertEquals(listOf(store.file), SessionLogStore.existingLogs(tmp.root))

        val transcript = SessionTranscript.parse(store.file.readText())
        assertEquals("2023-11-14T22:13:20.000Z", transcript.startedAt)
        assertEquals("online", transcript.mode)
        // Lines are ordered by start time, so "b" (1000) comes before "a" (2000) even though "a"
        // was written first. The translation for "a" comes from the separate SegmentTranslated
        // event matched by id, while "b" carries its own translation.
        assertEquals(
            listOf(
                SessionTranscript.Line("b", 1_000, "2", false, "Hello", "你好"),
                SessionTranscript.Line("a", 2_000, "1", true, "What is the price?", "价格是多少？"),
            ),
            transcript.lines,
        )
        assertEquals(listOf("card: timeout"), transcript.failures)
        // endedCleanly is set because a SessionEnded event was written.
        assertTrue(transcript.endedCleanly)
        assertEquals(0, transcript.unreadableLines)
    }

    @Test
    fun eachEventIsOneLineWithUnsetFieldsLeftOut() {
        // Unset fields are left out. Keys come out in alphabetical order inside each object, the
        // timestamp is an ISO UTC string under "t", and the line ends with a newline.
        assertEquals(
            """{"e":{"finalSegment":{"atMs":7,"id":"x","startMs":0,"text":"hi"}},"t":"1970-01-01T00:00:00.007Z"}""" + "\n",
            SessionLogEncoder.line(SessionLogEvent.FinalSegment("x", 7, 0, null, null, "hi"), 7),
        )
    }

    @Test
    fun damagedLinesAreCountedAndSkipped() {
        val ok = SessionLogEncoder.line(SessionLogEvent.FinalSegment("a", 1, 5, null, null, "kept"), 1)
        // Among the damaged lines, a missing id or missing startMs makes a segment unreadable. A
        // translation for an unknown id is dropped without being counted. The blank line is
        // skipped, so 5 lines are counted as unreadable.
        val text = listOf(
            "not json",
            """{"t":"x"}""",
            """{"e":{}}""",
            """{"e":{"finalSegment":{"text":"no id","startMs":1}}}""",
            """{"e":{"finalSegment":{"id":"z","text":"no start"}}}""",
            """{"e":{"segmentTranslated":{"id":"unknown","text":"ignored"}}}""",
            "",
        ).joinToString("\n") + "\n" + ok
        val transcript = SessionTranscript.parse(text)
        assertEquals(listOf("kept" to null), transcript.lines.map { it.text to it.translation })
        assertEquals(5, transcript.unreadableLines)
    }

    @Test
    fun storesStartedInTheSameSecondGetTheirOwnFiles() {
        val first = SessionLogStore.create(tmp.root, 1_000)!!
        // A second store created within the same second as the first gets a "-1" suffix instead of
        // reusing its file.
        val second = SessionLogStore.create(tmp.root, 1_500)!!
        val later = SessionLogStore.create(tmp.root, 90_000)!!
        assertEquals(first.file.name.removeSuffix(".jsonl") + "-1.jsonl", second.file.name)
        // existingLogs lists the newest file first.
        assertEquals(later.file, SessionLogStore.existingLogs(tmp.root).first())
        // Deleting the "logs" folder under the store makes the next append fail. The failure is
        // counted in writeFailures instead of being thrown.
        File(tmp.root, "logs").deleteRecursively()
        first.append(SessionLogEvent.Note(1, "lost"), 1)
        assertEquals(1, first.writeFailures)
        File(tmp.root, "blocked").writeText("a file, not a directory")
        // When the root path is a regular file, create returns null.
        assertNull(SessionLogStore.create(File(tmp.root, "blocked"), 1_000))
        assertEquals(emptyList<File>(), SessionLogStore.existingLogs(File(tmp.root, "missing")))
    }
}
