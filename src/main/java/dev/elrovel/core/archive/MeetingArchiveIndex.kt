package dev.elrovel.core.archive

import java.io.File

/**
 * History scan of a root folder: top-level child folders containing a readable `meeting.json`,
 * plus the optional `summary.md`. One damaged child is counted, never fatal; the root itself
 * unreadable is a distinct outcome.
 */
object MeetingArchiveIndex {
    data class Entry(
        /** The meeting folder itself. */
        val folder: File,
        val title: String,
        val startedAtEpochMs: Long,
        val durationMs: Long?,
        val lineCount: Int,
        val hasSummary: Boolean,
        /** Summary versions on disk. */
        val summaryCount: Int = if (hasSummary) 1 else 0,
    )

    data class ScanResult(
        val entries: List<Entry>,
        /** Child folders whose meeting.json could not be read or decoded. */
        val skipped: Int,
        /** The root folder itself could not be listed. */
        val rootUnreadable: Boolean,
    )

    /** Newest first by recorded start time, then by folder name descending. */
    fun scan(root: File): ScanResult {
        /**
         * listFiles returns null when the root is missing, is not a directory or cannot be read.
         */
        val children = root.listFiles() ?: return ScanResult(emptyList(), skipped = 0, rootUnreadable = true)
        var skipped = 0
        /**
         * Equal start times fall back to folder name descending, so the order is fixed across
         * scans.
         */
        val entries =
            buildList {
                for (child in children) {
                    // Hidden entries and plain files are ignored silently, not counted as skipped.
                    if (child.name.startsWith(".")) continue
                    if (!child.isDirectory) continue
                    val meeting = File(child, "meeting.json")
                    // A folder without meeting.json is not a meeting and does not add to skipped;
                    // only read or decode failures do.
                    if (!meeting.isFile) continue
                    val archive =
                        try {
                            MeetingArchive.decode(meeting.readText(Charsets.UTF_8))
                        } catch (e: Exception) {
                            // A damaged child must not take the list down.
                            skipped++
                            continue
                        }
                    add(
                        Entry(
                            folder = child,
                            title = archive.title,
                            startedAtEpochMs = archive.startedAtEpochMs,
                            durationMs = archive.durationMs,
                            lineCount = archive.lines.size,
                            hasSummary = File(child, "summary.md").isFile,
                            summaryCount = SummaryVersions.count(child),
                        ),
                    )
                }
            }.sortedWith(compareByDescending<Entry> { it.startedAtEpochMs }.thenByDescending { it.folder.name })
        return ScanResult(entries, skipped = skipped, rootUnreadable = false)
    }
}
