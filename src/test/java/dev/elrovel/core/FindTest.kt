/*
 * Runs search over archived meetings and app commands end to end: meetings are written to a
 * temporary folder with the archive writer, loaded back as FindMeeting values and passed with a
 * fixed command list to FindEngine.search. The result holds ranked meetings with snippets, matched
 * commands and a flag saying which group leads. The tokeniser, stemmer, per-field scores, snippet
 * clipping and highlight spans that search is built from are then checked alone, with hand-traced
 * values.
 */
package dev.elrovel.core

import dev.elrovel.core.archive.MeetingArchive
import dev.elrovel.core.archive.MeetingArchiveWriter
import java.io.File
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FindTest {
    @get:Rule val tmp = TemporaryFolder()

    private val commands = listOf(
        FindCommand("new", LocalizedText("新建会议", "New meeting"), "start call begin 开会", LocalizedText("主页", "Home"), FindDestination.NewActivity()),
        FindCommand("font", LocalizedText("字号", "Font size"), "text bigger", LocalizedText("设置", "Settings"), FindDestination.Settings("font")),
    )

    private fun meeting(id: String, title: String, at: Long = 0, summary: String? = null, lines: List<String> = emptyList()) =
        FindMeeting(id, title, at, summary, emptyList(), lines)

    @Test
    fun archivedMeetingsAndCommandsAreFoundFromOneQuery() {
        val writer = MeetingArchiveWriter(tmp.root)
        val pricing = writer.writeMeeting(MeetingArchive(startedAtEpochMs = 1_000, title = "Weekly Team Sync", uiLanguage = "en",
            lines = listOf(MeetingArchive.Line(1_000, text = "We talked about pricing tiers", translation = "我们谈了定价")),
            cards = listOf(MeetingArchive.Card(1_000, "What discount?", null, emptyList(), emptyList()), MeetingArchive.Card(2_000, points = emptyList(), keySentences = emptyList()))))
        writer.writeSummary(pricing, "## Decisions\n- Keep the enterprise tier")
        val other = writer.writeMeeting(MeetingArchive(startedAtEpochMs = 2_000, title = "Hiring", uiLanguage = "en",
            lines = listOf(MeetingArchive.Line(2_000, text = "Two candidates")), cards = emptyList()))
        // This folder holds no archive, so load returns null for it and mapNotNull drops it; the
        // blank-query listing below still has exactly two meetings.
        File(tmp.root, "broken").mkdir()
        val meetings = tmp.root.listFiles()!!.mapNotNull { FindMeeting.load(it) }
        // The second card was written without a question, so only the first card's question
        // survives loading.
        assertEquals(listOf("What discount?"), meetings.single { it.folder == pricing }.cardQuestions)

        // Only the pricing meeting matches, and its snippet is the transcript line that hit; no
        // command matched, so commandsFirst is false.
        val byTopic = FindEngine.search("the pricing", meetings, commands)
        assertEquals(listOf(pricing.name), byTopic.meetings.map { it.meeting.id })
        assertEquals("We talked about pricing tiers", byTopic.meetings[0].snippet)
        assertFalse(byTopic.commandsFirst)
        // A summary hit snips the matching bullet, not the heading above it; the Chinese query
        // below hits only the line's translation.
        assertEquals("- Keep the enterprise tier", FindEngine.search("enterprise", meetings, commands).meetings[0].snippet)
        assertEquals(pricing.name, FindEngine.search("定价", meetings, commands).meetings.single().meeting.id)

        val action = FindEngine.search("start a meeting", meetings, commands)
        assertEquals(listOf("new"), action.commands.map { it.command.id })
        assertTrue(action.commandsFirst)

        // A blank query lists every meeting, newest start first: 2 000 before 1 000.
        assertEquals(listOf(other.name, pricing.name), FindEngine.search("  ", meetings, commands).meetings.map { it.meeting.id })
        assertTrue(FindEngine.search("what is it", meetings, commands).isEmpty)
    }

    @Test
    fun queriesSplitIntoWordsAndBigramsAndMatchFromPrefixDownToOneEdit() {
        // Words are lowercased and a change of script splits them; CJK runs longer than two
        // characters become overlapping bigrams, and é and the hyphen act as separators.
        assertEquals(listOf("q3", "预算", "review", "会议", "议记", "记录", "caf", "x"), FindEngine.tokens("Q3预算 Review 会议记录 café-x"))
        assertEquals(listOf("sync", "预算"), FindEngine.contentTokens("how is the sync 的 预算"))
        assertEquals(listOf("meet", "news"), listOf(FindEngine.stem("meetings"), FindEngine.stem("news")))
        // Whole or stemmed words score 1.0, the meet-up pair 0.85 and the one-edit pairs 0.7 and
        // 0.6; a hit inside a word, or the short prefix bud, scores 0.0.
        val pairs = listOf("Meeting notes" to "meet", "submeet" to "meet", "meet up" to "meetings", "the budget" to "budgex",
            "shipping dates" to "shapped", "the bud" to "budgex", "会议记录" to "记录")
        assertEquals(listOf(1.0, 0.0, 0.85, 0.7, 0.6, 0.0, 1.0), pairs.map { FindEngine.fieldMatch(it.first, it.second) })
    }

    @Test
    fun titlesRankAboveBodiesAndInitialsFindTitles() {
        val inTitle = meeting("a", "Budget review")
        val inBody = meeting("b", "Standup", lines = listOf("budget review later"))
        val hits = FindEngine.search("budget review", listOf(inBody, inTitle), emptyList()).meetings
        // The title meeting scores 34.0 against the body meeting's 4.0 and ranks first although it
        // was passed second; a title hit carries no snippet.
        assertEquals(listOf("a" to 34.0, "b" to 4.0), hits.map { it.meeting.id to it.score })
        assertNull(hits[0].snippet)
        assertEquals("a", FindEngine.search("br", listOf(inTitle, inBody), emptyList()).meetings.first().meeting.id)
        // One of two query words matching still ranks the meeting, at 6.75.
        assertEquals(6.75, FindEngine.search("budget zzz", listOf(inTitle), emptyList()).meetings.single().score, 1e-9)
    }

    @Test
    fun longSnippetsAreClippedAroundTheHit() {
        val long = "x".repeat(200) + " pricing " + "y".repeat(200)
        val snippet = FindEngine.snippet(meeting("a", "Other", lines = listOf("no", long)), listOf("pricing"))!!
        // The line without a hit is passed over; the long one is cut at both ends to 39 characters
        // before the hit, the hit with its spaces and 72 after, each cut marked by an ellipsis.
        assertEquals("…" + "x".repeat(39) + " pricing " + "y".repeat(72) + "…", snippet)
    }

    @Test
    fun highlightsMarkWholeWordsFromTheirStartAndMergeOverlaps() {
        // Spans are end-exclusive, ignore case and must start at a word start: repricing is
        // skipped, pricing_x is marked whole from 19 to 28, and the overlapping CJK bigrams at 1–3
        // and 2–4 merge into 1–4.
        assertEquals(listOf(FindSpan(0, 7), FindSpan(19, 28)), FindEngine.highlightSpans("Pricing, repricing pricing_x", listOf("pric")))
        assertEquals(listOf(FindSpan(1, 4)), FindEngine.highlightSpans("开会议记录", listOf("会议", "议记")))
    }
}
