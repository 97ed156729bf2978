/*
 * Models the result of writing an archive: Empty when nothing was written, or Written with its
 * folder, an optional warning and the archive.
 */
package dev.elrovel.android

import dev.elrovel.core.archive.MeetingArchive

import java.io.File

/** Archive write outcome. */
sealed interface ArchiveOutcome {
    data object Empty : ArchiveOutcome

    data class Written(
        val folder: File,
        val warning: String?,
        val archive: MeetingArchive,
    ) : ArchiveOutcome
}
