package dev.elrovel.core

/** Ranked find results, split into meeting hits and command hits. */
data class FindResults(
    val isIdle: Boolean,
    val meetings: List<MeetingHit>,
    val commands: List<CommandHit>,
    /** Whether command hits are listed before meeting hits. */
    val commandsFirst: Boolean,
    val tokens: List<String>,
) {
    /**
     * Idle state does not count; this is true only when both hit lists are empty.
     */
    val isEmpty: Boolean get() = meetings.isEmpty() && commands.isEmpty()

    data class CommandHit(val command: FindCommand, val score: Double)

    data class MeetingHit(
        val meeting: FindMeeting,
        val score: Double,
        /** Optional text excerpt shown with the hit. */
        val snippet: String?,
    )
}
