package dev.elrovel.core

import dev.elrovel.core.archive.MeetingArchive
import dev.elrovel.core.archive.MeetingArchiveWriter
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
        File(tmp.root, "broken").mkdir()
        val meetings = tmp.root.listFiles()!!.mapNotNull { FindMeeting.load(it) }
        assertEquals(2, meetings.size)
        val loaded = meetings.single { it.folder == pricing }
        assertEquals(listOf("We talked about pricing tiers", "我们谈了定价"), loaded.lines)
        assertEquals(listOf("What discount?"), loaded.cardQuestions)

        val byTopic = FindEngine.search("the pricing", meetings, commands)
        assertEquals(listOf(pricing.name), byTopic.meetings.map { it.meeting.id })
        assertEquals("We talked about pricing tiers", byTopic.meetings[0].snippet)
        assertEquals(listOf("pricing"), byTopic.tokens)
        assertFalse(byTopic.commandsFirst)
        assertEquals("- Keep the enterprise tier", FindEngine.search("enterprise", meetings, commands).meetings[0].snippet)
        assertEquals(pricing.name, FindEngine.search("定价", meetings, commands).meetings.single().meeting.id)

        val action = FindEngine.search("start a meeting", meetings, commands)
        assertEquals(listOf("new"), action.commands.map { it.command.id })
        assertTrue(action.commandsFirst)
        assertFalse(action.commands[0].command.isSetting)
        assertTrue(commands[1].isSetting)

        val idle = FindEngine.search("  ", meetings, commands)
        assertTrue(idle.isIdle)
        assertEquals(listOf(other.name, pricing.name), idle.meetings.map { it.meeting.id })
        assertTrue(FindEngine.search("what is it", meetings, commands).isEmpty)
    }

    @Test
    fun queriesSplitIntoWordsAndChineseBigrams() {
        assertEquals(listOf("q3", "预算", "review"), FindEngine.tokens("Q3预算 Review"))
        assertEquals(listOf("会议", "议记", "记录", "caf", "x"), FindEngine.tokens("会议记录 café-x"))
        assertEquals(listOf("sync", "预算"), FindEngine.contentTokens("how is the sync 的 预算"))
        assertEquals("meet", FindEngine.stem("meetings"))
        assertEquals("news", FindEngine.stem("news"))
    }

    @Test
    fun matchesLadderFromPrefixToOneEdit() {
        assertEquals(1.0, FindEngine.fieldMatch("Meeting notes", "meet"), 0.0)
        assertEquals(0.0, FindEngine.fieldMatch("submeet", "meet"), 0.0)
        assertEquals(0.85, FindEngine.fieldMatch("meet up", "meetings"), 0.0)
        assertEquals(0.7, FindEngine.fieldMatch("the budget", "budgex"), 0.0)
        assertEquals(0.6, FindEngine.fieldMatch("shipping dates", "shapped"), 0.0)
        assertEquals(0.0, FindEngine.fieldMatch("the bud", "budgex"), 0.0)
        assertEquals(1.0, FindEngine.fieldMatch("会议记录", "记录"), 0.0)
        assertEquals(0.0, FindEngine.fieldMatch("", "x"), 0.0)
    }

    @Test
    fun titlesRankAboveBodiesAndInitialsFindTitles() {
        val inTitle = meeting("a", "Budget review")
        val inBody = meeting("b", "Standup", lines = listOf("budget review later"))
        val hits = FindEngine.search("budget review", listOf(inBody, inTitle), emptyList()).meetings
        assertEquals(listOf("a", "b"), hits.map { it.meeting.id })
        assertEquals(34.0, hits[0].score, 1e-9)
        assertNull(hits[0].snippet)
        assertEquals("a", FindEngine.search("br", listOf(inTitle, inBody), emptyList()).meetings.first().meeting.id)
        assertEquals(6.75, FindEngine.search("budget zzz", listOf(inTitle), emptyList()).meetings.single().score, 1e-9)
    }

    @Test
    fun longSnippetsAreClippedAroundTheHit() {
        val long = "x".repeat(200) + " pricing " + "y".repeat(200)
        val snippet = FindEngine.snippet(meeting("a", "Other", lines = listOf("no", long)), listOf("pricing"))!!
        assertEquals("…" + "x".repeat(39) + " pricing " + "y".repeat(72) + "…", snippet)
    }

    @Test
    fun highlightsMarkWholeWordsFromTheirStartAndMergeOverlaps() {
        assertEquals(listOf(FindSpan(0, 7), FindSpan(19, 28)), FindEngine.highlightSpans("Pricing, repricing pricing_x", listOf("pric")))
        assertEquals(listOf(FindSpan(1, 4)), FindEngine.highlightSpans("开会议记录", listOf("会议", "议记")))
        assertEquals(listOf(FindSpan(0, 7)), FindEngine.highlightSpans("Pricing", listOf("pri", "pricing", "")))
    }
}
