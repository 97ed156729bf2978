package dev.elrovel.android

import dev.elrovel.core.FindResults

/** One row of the Find overlay: a command hit or a meeting hit, keyed by a prefixed [id]. */
internal sealed class FindRow {
    /**
     * Prefixed by kind, so a command and a meeting sharing an id stay distinct keys.
     */
    abstract val id: String

    data class Command(val hit: FindResults.CommandHit) : FindRow() {
        override val id: String = "command:${hit.command.id}"
    }

    data class Meeting(val hit: FindResults.MeetingHit) : FindRow() {
        override val id: String = "meeting:${hit.meeting.id}"
    }
}
