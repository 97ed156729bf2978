/*
 * Loads a stored meeting's detail inside onIo: the decoded meeting.json, the markdown file to
 * display with its text, and that text's record.
 */
package dev.elrovel.android

import dev.elrovel.core.archive.MeetingArchive
import dev.elrovel.core.archive.MeetingArchiveIndex
import dev.elrovel.core.archive.SummaryRecord
import dev.elrovel.core.archive.SummaryVersions

import java.io.File

private suspend fun loadArchiveDetail(
    entry: MeetingArchiveIndex.Entry,
    version: SummaryVersions.Version?,
): DetailLoad = onIo {
    val folder = entry.folder
    // A null version falls back to the folder's summary.md.
    val displayFile = version?.markdownFile ?: File(folder, "summary.md")
    val result = if (displayFile.isFile) {
        runCatching { displayFile.readText(Charsets.UTF_8) }
    } else {
        // A missing file gives null, kept apart from a read error, which becomes a failed Result.
        null
    }
    DetailLoad(
        runCatching {
            // Decoding errors are caught into the Result, so a broken meeting.json still yields a
            // DetailLoad.
            MeetingArchive.decode(File(folder, "meeting.json").readText(Charsets.UTF_8))
        },
        displayFile,
        result,
        // Provenance shown next to the displayed version, only once its text has loaded.
        if (result?.isSuccess == true) {
            if (version != null) version.record else SummaryRecord.read(folder)
        } else {
            null
        },
    )
}
