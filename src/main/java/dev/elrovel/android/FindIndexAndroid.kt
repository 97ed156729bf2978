package dev.elrovel.android

import dev.elrovel.core.FindMeeting
import java.io.File

/** Disk side of the Find index: built from the meeting directories under a root. */
object FindIndexAndroid {
    /** Every loadable meeting under [root], newest first (by start time, then id). */
    fun scan(root: File): List<FindMeeting> =
        root.listFiles()
            ?.filterNot { it.name.startsWith(".") } // hidden entries are skipped
            ?.filter { it.isDirectory }
            ?.mapNotNull { FindMeeting.load(it) }
            ?.sortedWith(compareByDescending<FindMeeting> { it.startedAtEpochMs }.thenByDescending { it.id }) ?: emptyList()

    /** The five newest meetings (by start time, then id). */
    fun recentActivity(meetings: List<FindMeeting>): List<FindMeeting> =
        meetings.sortedWith(compareByDescending<FindMeeting> { it.startedAtEpochMs }.thenByDescending { it.id }).take(5)
}
