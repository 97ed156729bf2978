/*
 * Tests UpcomingCalendar and CalendarAgendaText on hand-built JSON and HTML. Events are decoded by
 * RawEvent.decodeList, then upcoming filters and sorts them for a time, zone and optional calendar
 * set, cleaning people, join links and locations. window sets the days covered, hostAllowed the
 * accepted join links, and clean the agenda text. Times are written as Shanghai local time and
 * turned into epoch milliseconds by at().
 */
package dev.elrovel.core

import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.serialization.SerializationException
import org.junit.Assert.*
import org.junit.Test

class CalendarTest {
    private val zone = ZoneId.of("Asia/Shanghai")
    /**
     * Appends the +08:00 offset and zone, so at("…T10:00") is 02:00 UTC of that day, in epoch ms.
     */
    private fun at(text: String) = ZonedDateTime.parse("${text}+08:00[Asia/Shanghai]").toInstant().toEpochMilli()

    /**
     * Builds one event object with every field decoding requires; extra is spliced in after
     * attendees, so it can add fields or repeat one.
     */
    private fun event(id: String, start: String, end: String, extra: String = "", calendar: String = "work", status: String = "confirmed", self: String = "accepted") =
        """{"id":"$id","calendarId":"$calendar","calendarTitle":" Work ","title":"Event $id","start":${at(start)},"end":${at(end)},
        "allDay":false,"status":"$status","selfStatus":"$self","attendees":[]$extra}"""

    @Test
    fun theWeekAheadListsTheMeetingsTheUserWillAttend() {
        val json = "[" + listOf(
            event("late", "2024-03-12T09:00", "2024-03-12T10:00"),
            event("ongoing", "2024-03-09T23:00", "2024-03-10T01:00"),
            event("cancelled", "2024-03-11T09:00", "2024-03-11T10:00", status = "cancelled"),
            event("declined", "2024-03-11T09:00", "2024-03-11T10:00", self = "declined"),
            event("before", "2024-03-09T22:00", "2024-03-10T00:00"),
            event("personal", "2024-03-11T09:00", "2024-03-11T10:00", calendar = "home"),
            event("b-call", "2024-03-11T09:00", "2024-03-11T10:00",
                ""","url":"https://zoom.us.attacker.example/j/1","location":" Room 5\n(https://us02web.zoom.us/j/123?pwd=x). ",
                "organizer":{"name":" Ann  Lee ","email":" Ann@Example.COM "},
                "attendees":[{"name":"Me","email":"me@example.com","isSelf":true},{"name":"Bo","email":"BO@example.com"},
                {"email":"bo@example.com"},{"name":"  "},{"name":"Cy","email":null}]"""),
            event("a-call", "2024-03-11T09:00", "2024-03-11T10:00"),
        ).joinToString(",") + "]"
        // Now is 10:00 local, and the window starts at that day's midnight. 'before' ends exactly
        // at midnight and is dropped, while 'ongoing' ends at 01:00 and stays. cancelled, declined
        // and the home calendar are dropped, and a-call sorts ahead of b-call at the same start
        // though listed after it.
        val events = UpcomingCalendar.upcoming(at("2024-03-10T10:00"), zone, setOf("work"), UpcomingCalendar.RawEvent.decodeList(json))
        assertEquals(listOf("ongoing", "a-call", "b-call", "late"), events.map { it.id })
        // 'ongoing' began the evening before but is filed under the window's first day.
        assertEquals("2024-03-10", events[0].day)
        val call = events[2]
        // The url field's host only begins with an allowed host name, so it is rejected and the
        // https link inside the location text is used instead.
        assertEquals("https://us02web.zoom.us/j/123?pwd=x", call.joinLink)
        assertEquals(UpcomingCalendar.Person("Ann Lee", "ann@example.com"), call.organizer)
        // The user's own entry, the blank name and the second bo address (same email, other case)
        // are dropped. Bo keeps the first entry's name with the email lowercased, and Cy's null
        // email becomes empty.
        assertEquals(listOf(UpcomingCalendar.Person("Bo", "bo@example.com"), UpcomingCalendar.Person("Cy", "")), call.attendees)
        // Whitespace, including the newline, collapses to single spaces and the ends are trimmed.
        assertEquals("Room 5 (https://us02web.zoom.us/j/123?pwd=x).", call.location)
        assertEquals("Work", call.calendarTitle)
        assertNull(events[0].joinLink)
        // A null calendar set filters nothing, which adds 'personal' to the four.
        assertEquals(5, UpcomingCalendar.upcoming(at("2024-03-10T10:00"), zone, null, UpcomingCalendar.RawEvent.decodeList(json)).size)
    }

    @Test
    fun theWindowIsSevenCivilDaysAcrossADaylightSavingChange() {
        val newYork = ZoneId.of("America/New_York")
        val now = ZonedDateTime.of(2024, 3, 9, 15, 0, 0, 0, newYork).toInstant().toEpochMilli()
        val window = UpcomingCalendar.window(now, newYork)
        // The window starts at local midnight of now's day and runs seven civil days; a
        // spring-forward inside it removes one hour, giving 7 × 86,400,000 − 3,600,000 ms.
        assertEquals(ZonedDateTime.of(2024, 3, 9, 0, 0, 0, 0, newYork).toInstant().toEpochMilli(), window.start)
        assertEquals(7 * 86_400_000L - 3_600_000L, window.end - window.start)
    }

    @Test
    fun malformedEventsAreRejectedWhole() {
        val good = event("x", "2024-03-11T09:00", "2024-03-11T10:00")
        for (bad in listOf(
            good.replace("\"status\":\"confirmed\",", ""),
            good.replace("\"accepted\"", "\"maybe\""),
            good.replace(",\"attendees\":[]", ""),
            good.replace("\"allDay\":false", "\"allDay\":\"false\""),
            good.replace("\"start\":${at("2024-03-11T09:00")}", "\"start\":1.5"),
        )) {
            // Each variant drops a required field, gives a wrong type or uses an unknown status
            // value. The whole list then fails with SerializationException, even though its first
            // element is valid.
            assertTrue(bad, runCatching { UpcomingCalendar.RawEvent.decodeList("[$good,$bad]") }.exceptionOrNull() is SerializationException)
        }
    }

    @Test
    fun joinLinksMustBeHttpsOnAMeetingHostOrItsSubdomain() {
        // Host comparison ignores case and an explicit :443 port.
        assertTrue(UpcomingCalendar.hostAllowed("https://teams.microsoft.com/l/meetup"))
        assertTrue(UpcomingCalendar.hostAllowed("https://Meet.Google.com:443/abc"))
        // Refused: plain http, hosts that merely end or begin with an allowed name, user-info and
        // backslash forms that put an allowed name beside '@', and a non-ASCII look-alike.
        for (bad in listOf("http://zoom.us/j/1", "https://notzoom.us/j/1", "https://zoom.us.example.net/j",
            "https://evil.example\\@zoom.us/", "https://zoom.us@evil.example/", "https://zoöm.us/")) {
            assertFalse(bad, UpcomingCalendar.hostAllowed(bad))
        }
    }

    @Test
    fun agendaHtmlBecomesLinesOfPlainText() {
        val html = "<div>Agenda</div>\n<script>alert(1)</script><ul><li>Budget &amp;amp; <b>plan</b></li><li>Q&amp;A &#x1F600;</li></ul>" +
            "<!-- hidden -->Wrap<br/>up&nbsp;&#xD800;"
        // Script content and comments vanish, and div, li and br end lines. Entities decode once,
        // so &amp;amp; stays &amp;, and the emoji reference becomes a surrogate pair. The lone
        // surrogate reference and the trailing &nbsp; are dropped.
        assertEquals("Agenda\nBudget &amp; plan\nQ&A \uD83D\uDE00\nWrap\nup", CalendarAgendaText.clean(html))
        // A '<' that opens no tag stays as text; spaces collapse, CRLF becomes LF, and a run of
        // blank lines becomes one.
        assertEquals("a < 3\n\nc", CalendarAgendaText.clean("  a  <  3 \r\n\r\n\n c\n\n"))
        assertEquals("ab…", CalendarAgendaText.clean("ab  cdef", cap = 4))
        // The cap counts code points: the emoji is two UTF-16 units but one code point, so emoji
        // plus x fits a cap of 2 unchanged.
        assertEquals("\uD83D\uDE00x", CalendarAgendaText.clean("\uD83D\uDE00x", cap = 2))
        // Markup with no visible text yields null, not an empty string.
        assertNull(CalendarAgendaText.clean("<p> </p>"))
    }
}
