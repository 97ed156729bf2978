package dev.elrovel.core

import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Projects observed calendar events ([RawEvent]) into the rolling seven-day calendar window.
 *
 * Pure and Android-free: every moment is an epoch millisecond and the civil-day boundaries come from a
 * [ZoneId], so the emitted event order does not depend on the device clock or time zone. [upcoming]
 * defines the 7-day query anchored at the user's local midnight, reduces each counterpart to a [Person]
 * ([normalized][ProfileText.normalized] names, lowercased addresses), extracts a join link from the URL
 * field first and from the free-text location second, allowlisted to explicit meeting hosts, and emits
 * a deterministic [Event] list.
 */
object UpcomingCalendar {

    private const val HTTPS = "https://"

    /** The query window spans seven whole civil days, including today. */
    const val WINDOW_DAYS = 7

    /** Meeting hosts a join link may point to. Subdomains are allowed; look-alikes are not. */
    val JOIN_HOSTS: List<String> = listOf(
        "zoom.us",
        "teams.microsoft.com",
        "teams.live.com",
        "meet.google.com",
        "webex.com",
    )

    /**
     * start is inclusive and end exclusive, both epoch milliseconds.
     */
    data class Window(
        val start: Long,
        val end: Long,
    )

    /** A counterpart: normalized name plus lowercased email. */
    data class Person(
        val name: String,
        val email: String,
    )

    data class Event(
        val id: String,
        val calendarId: String,
        val calendarTitle: String,
        val title: String,
        val start: Long,
        val end: Long,
        val allDay: Boolean,
        val day: String,
        val organizer: Person?,
        val attendees: List<Person>,
        val joinLink: String?,
        val location: String?,
    )

    /**
     * One observed calendar event before any projection. [url] is the event's link field; [location] is
     * the free-text address line a conference link may hide in.
     */
    data class RawEvent(
        val id: String,
        val calendarId: String,
        val calendarTitle: String,
        val title: String,
        val start: Long,
        val end: Long,
        val allDay: Boolean = false,
        val status: Status = Status.CONFIRMED,
        val selfStatus: SelfStatus = SelfStatus.NONE,
        val organizer: Organizer? = null,
        val attendees: List<Attendee> = emptyList(),
        val url: String? = null,
        val location: String? = null,
    ) {
        enum class Status(val wire: String) {
            CONFIRMED("confirmed"),
            TENTATIVE("tentative"),
            CANCELLED("cancelled"),
        }

        /**
         * The user's own response to the event; [DECLINED] events are left out of [upcoming].
         * [NONE] is never treated as declined.
         */
        enum class SelfStatus(val wire: String) {
            ACCEPTED("accepted"),
            TENTATIVE("tentative"),
            DECLINED("declined"),
            NEEDS_ACTION("needsAction"),
            NONE("none"),
        }

        data class Organizer(
            val name: String?,
            val email: String?,
        )

        /** [isSelf] marks the user's own attendee row; self is never a counterpart. */
        data class Attendee(
            val name: String?,
            val email: String?,
            val isSelf: Boolean = false,
        )

        companion object {
            /**
             * Malformed JSON and any single malformed event both throw SerializationException; no
             * partial list is returned.
             */
            fun decodeList(json: String): List<RawEvent> = listFromJson(Json.parseToJsonElement(json))

            fun listFromJson(element: JsonElement): List<RawEvent> =
                asArray(element, "events").map(::fromJson)

            fun fromJson(element: JsonElement): RawEvent {
                val obj = asObject(element, "event")
                val id = obj.requiredString("id")
                val calendarId = obj.requiredString("calendarId")
                val calendarTitle = obj.requiredString("calendarTitle")
                val title = obj.requiredString("title")
                val start = obj.requiredLong("start")
                val end = obj.requiredLong("end")
                val allDay = obj.requiredBool("allDay")
                // Decoding requires allDay, status, selfStatus and attendees even though the
                // constructor has defaults. An unknown wire value throws instead of falling back.
                val statusWire = obj.requiredString("status")
                val status =
                    Status.entries.firstOrNull { it.wire == statusWire }
                        ?: throw SerializationException(
                            "status: unknown value \"$statusWire\"",
                        )
                val selfWire = obj.requiredString("selfStatus")
                val selfStatus =
                    SelfStatus.entries.firstOrNull { it.wire == selfWire }
                        ?: throw SerializationException(
                            "selfStatus: unknown value \"$selfWire\"",
                        )
                val organizer =
                    obj.present("organizer")?.let { organizerElement ->
                        val organizerObj = asObject(organizerElement, "organizer")
                        Organizer(organizerObj.optionalString("name"), organizerObj.optionalString("email"))
                    }
                return RawEvent(
                    id = id,
                    calendarId = calendarId,
                    calendarTitle = calendarTitle,
                    title = title,
                    start = start,
                    end = end,
                    allDay = allDay,
                    status = status,
                    selfStatus = selfStatus,
                    organizer = organizer,
                    attendees =
                        (
                            obj.present("attendees")
                                ?: throw SerializationException("attendees: required array is missing")
                        ).let { attendeesElement ->
                            asArray(attendeesElement, "attendees").map { attendeeElement ->
                                val attendeeObj = asObject(attendeeElement, "attendee")
                                Attendee(
                                    name = attendeeObj.optionalString("name"),
                                    email = attendeeObj.optionalString("email"),
                                    isSelf = attendeeObj.optionalBool("isSelf") ?: false,
                                )
                            }
                        },
                    url = obj.optionalString("url"),
                    location = obj.optionalString("location"),
                )
            }

            private fun asObject(
                element: JsonElement,
                what: String,
            ): JsonObject = (element as? JsonObject) ?: throw SerializationException("$what: expected an object, got $element")

            private fun asArray(
                element: JsonElement,
                what: String,
            ): JsonArray = (element as? JsonArray) ?: throw SerializationException("$what: expected an array, got $element")

            /** Absent and an explicit `null` both read as absent. */
            private fun JsonObject.present(key: String): JsonElement? = this[key]?.takeIf { it !is JsonNull }

            private fun JsonObject.requiredString(key: String): String =
                optionalString(key) ?: throw SerializationException("$key: required string is missing")

            private fun JsonObject.optionalString(key: String): String? {
                val element = present(key) ?: return null
                val primitive = element as? JsonPrimitive
                // A number or boolean where a string is expected throws instead of being converted
                // to text.
                if (primitive != null && primitive.isString) return primitive.content
                throw SerializationException("$key: expected a string, got $element")
            }

            private fun JsonObject.requiredLong(key: String): Long {
                val element =
                    present(key)
                        ?: throw SerializationException("$key: required number is missing")
                val primitive = element as? JsonPrimitive
                // A quoted number such as "123", a fraction and a value outside the Long range are
                // all rejected.
                if (primitive != null && !primitive.isString) {
                    primitive.longOrNull?.let { return it }
                }
                throw SerializationException("$key: expected an integer, got $element")
            }

            private fun JsonObject.requiredBool(key: String): Boolean =
                optionalBool(key)
                    ?: throw SerializationException("$key: required boolean is missing")

            private fun JsonObject.optionalBool(key: String): Boolean? {
                val element = present(key) ?: return null
                val primitive = element as? JsonPrimitive
                if (primitive != null && !primitive.isString) {
                    primitive.booleanOrNull?.let { return it }
                }
                throw SerializationException("$key: expected a boolean, got $element")
            }
        }
    }

    /** The window [today's local midnight, +7 civil days) in [zoneId]. */
    fun window(
        nowMillis: Long,
        zoneId: ZoneId,
    ): Window {
        // Days may be 23 or 25 hours across a DST change, so the window is not always 7 ×
        // 86,400,000 ms. atStartOfDay takes the first valid time when midnight falls in a gap.
        val today = Instant.ofEpochMilli(nowMillis).atZone(zoneId).toLocalDate()
        return Window(
            start = today.atStartOfDay(zoneId).toInstant().toEpochMilli(),
            end = today.plusDays(WINDOW_DAYS.toLong()).atStartOfDay(zoneId).toInstant().toEpochMilli(),
        )
    }

    /**
     * The in-window events the user has not declined, projected to the on-device event shape. An
     * event is in when it overlaps the window — an in-progress event that started yesterday still
     * matters; an event only touching a midnight edge does not. Cancelled events and events the user
     * declined are dropped. A null [selectedCalendarIds] reads every calendar; otherwise only the
     * listed calendars are read.
     */
    fun upcoming(
        nowMillis: Long,
        zoneId: ZoneId,
        selectedCalendarIds: Set<String>?,
        events: List<RawEvent>,
    ): List<Event> {
        val window = window(nowMillis, zoneId)
        return events
            .asSequence()
            .filter { event ->
                event.end > window.start &&
                    event.start < window.end &&
                    event.status != RawEvent.Status.CANCELLED &&
                    event.selfStatus != RawEvent.SelfStatus.DECLINED &&
                    (selectedCalendarIds == null || event.calendarId in selectedCalendarIds)
            }
            .map { event ->
                val seen = HashSet<CharSequence>()
                val attendees =
                    event.attendees
                        .asSequence()
                        .filterNot { it.isSelf }
                        .mapNotNull { person(it.name, it.email) }
                        // A counterpart appearing twice is one person: keep the first occurrence, in read order.
                        .filter { seen.add(it.email.ifEmpty { "name:${it.name}" }) }
                        .toList()
                Event(
                    id = event.id,
                    calendarId = event.calendarId,
                    calendarTitle = ProfileText.normalized(event.calendarTitle),
                    title = ProfileText.normalized(event.title),
                    start = event.start,
                    end = event.end,
                    allDay = event.allDay,
                    day = dayKey(maxOf(event.start, window.start), zoneId),
                    organizer = event.organizer?.let { person(it.name, it.email) },
                    attendees = attendees,
                    joinLink = joinLink(event.url, event.location),
                    location = ProfileText.normalized(event.location ?: "").ifEmpty { null },
                )
            }
            .sortedWith(ORDER)
            .toList()
    }

    /** [ProfileText.normalized] name plus the trimmed address with ASCII letters lowercased. */
    internal fun person(
        name: String?,
        email: String?,
    ): Person? {
        val normalizedName = ProfileText.normalized(name ?: "")
        val normalizedEmail =
            ProfileText.trimmed(email ?: "")
                .map { if (it in 'A'..'Z') it + ('a' - 'A') else it }
                .joinToString("")
        // An attendee with neither name nor email is dropped by mapNotNull; an organizer like that
        // becomes null.
        if (normalizedName.isEmpty() && normalizedEmail.isEmpty()) return null
        return Person(name = normalizedName, email = normalizedEmail)
    }

    /**
     * The first allowlisted https meeting link, URL field before free-text location, in field order.
     * A decoy host (`zoom.us.attacker.example`) and any link outside https never qualify.
     */
    internal fun joinLink(
        url: String?,
        location: String?,
    ): String? {
        val candidates = mutableListOf<String>()
        url?.let { candidates.add(ProfileText.trimmed(it)) }
        location?.let { LINK_IN_LOCATION.findAll(it).forEach { match -> candidates.add(match.value) } }
        return candidates
            .asSequence()
            .map { it.trimEnd('.', ',', ';', ')') }
            .firstOrNull(::hostAllowed)
    }

    // An https link runs until a quote, an angle bracket or any white-space character.
    private val LINK_IN_LOCATION =
        Regex(
            buildString {
                // The scheme is matched case-sensitively, matching hostAllowed. Each white-space
                // range becomes a span in the excluded class: a range 9..13 would become
                // \x{9}-\x{d}.
                append("$HTTPS[^<>\"")
                for (range in ProfileText.WHITE_SPACE) {
                    append("\\x{${range.first.toString(16)}}-\\x{${range.last.toString(16)}}")
                }
                append("]+")
            },
        )

    /** An https URL whose host is exactly an allowlist entry or (case-insensitively) a subdomain of one. */
    internal fun hostAllowed(link: String): Boolean {
        if (!link.startsWith(HTTPS)) return false
        // The authority ends at the first '/', '\', '?' or '#', so a host hidden after a backslash
        // is never read as part of the host.
        val authority = link.substring(HTTPS.length).takeWhile { it !in "/\\?#" }
        if ("@" in authority) return false
        // The port is dropped. Lowercasing makes the allowlist match case-insensitive; the
        // character check below then refuses non-ASCII hosts and bracketed IP literals.
        val host = authority.substringBefore(':').lowercase()
        if (host.isEmpty() || host.any { it !in 'a'..'z' && it !in '0'..'9' && it != '.' && it != '-' }) return false
        // The dot boundary makes "us02web.zoom.us" pass while "notzoom.us" and
        // "zoom.us.example.net" fail.
        return JOIN_HOSTS.any { allowed -> host == allowed || host.endsWith(".$allowed") }
    }

    /** The `yyyy-MM-dd` civil date of [ms] in [zoneId]. */
    internal fun dayKey(
        ms: Long,
        zoneId: ZoneId,
    ): String {
        val date = Instant.ofEpochMilli(ms).atZone(zoneId).toLocalDate()
        // Locale.ROOT keeps ASCII digits whatever the default locale is.
        return String.format(Locale.ROOT, "%04d-%02d-%02d", date.year, date.monthValue, date.dayOfMonth)
    }

    // Start, then end, then identity — a total order.
    // Identities are compared by code point (no locale may reorder ids).
    private val ORDER =
        compareBy<Event>({ it.start }, { it.end }).thenComparator { a, b -> compareCodePoints(a.id, b.id) }
            .thenComparator { a, b -> compareCodePoints(a.calendarId, b.calendarId) }

    private fun compareCodePoints(
        a: String,
        b: String,
    ): Int {
        var indexA = 0
        var indexB = 0
        while (indexA < a.length && indexB < b.length) {
            val codePointA = a.codePointAt(indexA)
            val codePointB = b.codePointAt(indexB)
            if (codePointA != codePointB) return codePointA.compareTo(codePointB)
            // Surrogate pairs advance two chars, so supplementary characters sort by code point:
            // U+FFFD sorts before U+1F600, which String.compareTo would reverse.
            indexA += Character.charCount(codePointA)
            indexB += Character.charCount(codePointB)
        }
        // Runs out of the loop only when one id is a code-point prefix of the other or both are
        // equal: "ab" against "abc" gives false.compareTo(true) = -1, so the shorter id sorts
        // first. Equal ids give 0.
        return (indexA < a.length).compareTo(indexB < b.length)
    }
}
