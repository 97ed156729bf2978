package dev.elrovel.core.archive

import dev.elrovel.core.AppLanguage
import dev.elrovel.core.nameIn
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DecimalStyle
import java.util.Locale

/**
 * Every summary generated for one meeting, newest first.
 *
 * The current summary lives at `summary.md` with its record in `summary.json`. Earlier versions sit
 * in a `summaries/` subdirectory, named by the epoch millisecond they were generated at, each with
 * an optional `.json` record of the same base name beside it.
 */
object SummaryVersions {
    const val DIRECTORY_NAME = "summaries"

    data class Version(
        val markdownFile: File,
        /** Null when there is no record or it could not be read. */
        val record: SummaryRecord?,
        val isCurrent: Boolean,
        val generatedAtEpochMs: Long?,
    )

    /** Newest first; the current version always leads. */
    fun list(folder: File): List<Version> {
        val versions = mutableListOf<Version>()
        val current = File(folder, CURRENT_FILE_NAME)
        /**
         * A directory named summary.md is not treated as a current version; count applies the same
         * test.
         */
        if (current.isFile) {
            val record = SummaryRecord.read(folder)
            val generatedAt = record?.generatedAtEpochMs
                ?: modifiedMs(current)
            versions += Version(current, record, isCurrent = true, generatedAt)
        }
        val directory = File(folder, DIRECTORY_NAME)
        /**
         * list() returns null when summaries/ is missing or unreadable, which yields no archived
         * versions.
         */
        val archived = directory.list().orEmpty()
            .filter(::isVersionFile)
            .map { name ->
                val file = File(directory, name)
                // The record pairs by base name, so "1700000000000-2.md" looks for
                // "1700000000000-2.json".
                val recordFile = File(directory, "${name.dropLast(MARKDOWN_SUFFIX.length)}$RECORD_SUFFIX")
                val record = readRecord(recordFile)
                // Without a record, the name orders them; without a timestamp name, the modification time does.
                val generatedAt = record?.generatedAtEpochMs
                    ?: leadingMs(name.dropLast(MARKDOWN_SUFFIX.length))
                    ?: modifiedMs(file)
                Version(file, record, isCurrent = false, generatedAt)
            }
            // Descending by time, then descending by suffix index (-5 > -4 > bare),
            // so the newest collision within one millisecond leads.
            .sortedWith(
                compareByDescending<Version> { it.generatedAtEpochMs ?: 0L }
                    .thenByDescending { suffixNumber(it.markdownFile) },
            )
        /**
         * Archived versions are appended after the current one, so the current version leads even
         * when an archived one has a later timestamp. Versions with no time at all sort as 0 and
         * land last.
         */
        versions += archived
        return versions
    }

    /** Counts versions by file name alone, without reading any record. */
    fun count(folder: File): Int {
        // Uses the same file tests as list, so the two agree on the number of versions.
        val current = if (File(folder, CURRENT_FILE_NAME).isFile) 1 else 0
        val archived = File(folder, DIRECTORY_NAME).list().orEmpty().count(::isVersionFile)
        return current + archived
    }

    /**
     * Names starting with a dot are excluded, so hidden files ending in .md are never listed or
     * counted.
     */
    internal fun isVersionFile(name: String): Boolean =
        name.endsWith(MARKDOWN_SUFFIX) && !name.startsWith(".")

    /**
     * The leading run of digits read as epoch milliseconds, or null when the name
     * does not begin with one.
     */
    internal fun leadingMs(base: String): Long? =
        base.takeWhile { it in '0'..'9' }.takeIf { it.isNotEmpty() }?.toLongOrNull()

    private fun readRecord(file: File): SummaryRecord? =
        if (!file.isFile) null else try {
            SummaryRecord.decode(file.readText(Charsets.UTF_8))
        } catch (_: Exception) {
            null
        }

    /**
     * Any failure, including a file removed since it was listed, gives null rather than an error.
     */
    private fun modifiedMs(file: File): Long? = try {
        Files.getLastModifiedTime(file.toPath()).toMillis()
    } catch (_: Exception) {
        null
    }

    /** The `-n` suffix added on a name collision; 0 for the bare name or a suffix that is not a number. */
    internal fun suffixNumber(file: File): Int =
        file.name.substringBeforeLast('.').substringAfterLast('-', "").toIntOrNull() ?: 0

    data class Moved(val markdown: File, val record: File?)

    /**
     * Move the current version into `summaries/`, named by the record's timestamp,
     * else the file's modification time, else now. Null when there is no current
     * summary or it disappeared while being moved.
     */
    internal fun archiveCurrent(folder: File): Moved? {
        val summary = File(folder, CURRENT_FILE_NAME)
        if (!summary.exists()) return null
        val stamp = SummaryRecord.read(folder)?.generatedAtEpochMs
            ?: modifiedMs(summary)
            ?: System.currentTimeMillis()
        val directory = File(folder, DIRECTORY_NAME)
        try {
            Files.createDirectories(directory.toPath())
        } catch (e: IOException) {
            throw MeetingArchiveWriter.WriteException("cannot create ${directory.path}", e)
        }
        var retry = 0
        while (true) {
            // The names run "1700000000000", then "1700000000000-1", "1700000000000-2", so a later
            // collision within one millisecond gets a higher suffix and sorts first.
            val base = if (retry == 0) "$stamp" else "$stamp-$retry"
            retry++
            val markdown = File(directory, "$base$MARKDOWN_SUFFIX")
            if (markdown.exists()) continue  // name taken: try the next suffix
            try {
                Files.move(summary.toPath(), markdown.toPath())
            } catch (e: IOException) {
                // A failed move with the source gone means something else already moved or deleted
                // it.
                if (!summary.exists()) return null            // already gone: nothing to archive
                // The move failed while the target is still free, so this is not a name collision
                // and retrying will not help.
                if (!markdown.exists()) throw MeetingArchiveWriter.WriteException("cannot move ${summary.path} to ${markdown.path}", e)
                continue    // the name was taken between the check and the move
            }
            // The record takes the markdown's base name so readRecord and restore can find it.
            val record = File(directory, "$base$RECORD_SUFFIX")
            val currentRecord = File(folder, CURRENT_RECORD_FILE_NAME)
            val recordExisted = currentRecord.exists()
            if (recordExisted) {
                // A record that cannot move stays behind; the summary has already moved.
                try {
                    Files.move(currentRecord.toPath(), record.toPath())
                } catch (_: IOException) {
                }
            } else {
                // No record yet: write one holding the stamp.
                try {
                    // The record has no format or language, only the stamp. A failed write is
                    // ignored; list then falls back to the timestamp in the name.
                    MeetingArchiveWriter.writeAtomically(
                        record,
                        SummaryRecord(null, null, stamp).encoded(),
                    )
                } catch (_: Exception) {
                }
            }
            // The record is reported only when it was moved. A null here tells restore that the
            // record was written here and should be deleted.
            return Moved(markdown, record.takeIf { recordExisted })
        }
    }

    /**
     * Put a just-archived summary back as the current version. No-op when a
     * current version exists again; the archived pair then stays in place.
     */
    internal fun restore(moved: Moved, folder: File) {
        val current = File(folder, CURRENT_FILE_NAME)
        // A new current summary must not be overwritten by the archived one.
        if (current.exists()) return
        try {
            Files.move(moved.markdown.toPath(), current.toPath())
        } catch (_: IOException) {
            return  // nothing moved, nothing to undo
        }
        // The record path is rebuilt from the markdown name, which also covers the record written
        // when nothing was moved.
        val record = File(moved.markdown.parentFile, moved.markdown.name.removeSuffix(MARKDOWN_SUFFIX) + RECORD_SUFFIX)
        if (moved.record != null) {
            try {
                Files.move(record.toPath(), File(folder, CURRENT_RECORD_FILE_NAME).toPath())
            } catch (_: IOException) {
                // The markdown is back; the record stays behind.
            }
        } else {
            // This record was written by archiveCurrent rather than moved: drop it.
            record.delete()
        }
        removeEmptyDirectory(folder)
    }

    /**
     * Delete one version's markdown and record together. Deleting the current version
     * promotes the newest archived one; an emptied `summaries/` is removed.
     */
    fun delete(version: Version, folder: File) {
        // Runs the delete-and-promote sequence under MeetingArchiveWriter.titleMutationLock, so
        // other holders of that lock never see it halfway done.
        synchronized(MeetingArchiveWriter.titleMutationLock) {
            if (version.isCurrent) {
                // Throws if summary.md is already gone. The record delete below may fail without
                // any error.
                Files.delete(File(folder, CURRENT_FILE_NAME).toPath())
                File(folder, CURRENT_RECORD_FILE_NAME).delete()
                // With the current file gone, the first entry listed is the newest archived one.
                val promote = list(folder).firstOrNull { !it.isCurrent }
                if (promote != null) {
                    // If this move fails the exception propagates, leaving no current version.
                    Files.move(promote.markdownFile.toPath(), File(folder, CURRENT_FILE_NAME).toPath())
                    val promoteRecord = File(promote.markdownFile.parentFile,
                        promote.markdownFile.name.removeSuffix(MARKDOWN_SUFFIX) + RECORD_SUFFIX)
                    if (promoteRecord.exists()) {
                        try {
                            Files.move(promoteRecord.toPath(), File(folder, CURRENT_RECORD_FILE_NAME).toPath())
                        } catch (_: IOException) {
                            // The promoted markdown is in place; its record stays behind.
                        }
                    }
                    removeEmptyDirectory(folder)
                } else {
                    removeEmptyDirectory(folder)
                }
            } else {
                // Throws when the markdown is missing. The paired record is removed without
                // checking the result.
                Files.delete(version.markdownFile.toPath())
                File(version.markdownFile.parentFile,
                    version.markdownFile.name.removeSuffix(MARKDOWN_SUFFIX) + RECORD_SUFFIX).delete()
                removeEmptyDirectory(folder)
            }
        }
    }

    /** `format · language · time`, skipping missing parts; the file name when all are missing. */
    fun label(version: Version, language: AppLanguage, nowEpochMs: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()): String {
        val parts = listOfNotNull(
            version.record?.format?.title?.get(language),
            version.record?.language?.let { code -> code.nameIn(language) },
            version.generatedAtEpochMs?.let { timeText(it, nowEpochMs, zone) },
        )
        return parts.joinToString(" · ").ifEmpty { version.markdownFile.name }
    }

    internal fun timeText(epochMs: Long, nowEpochMs: Long, zone: ZoneId): String {
        // Whether the time counts as today is decided in the given zone, so times near midnight
        // depend on the zone.
        val instant = Instant.ofEpochMilli(epochMs).atZone(zone)
        val today = Instant.ofEpochMilli(nowEpochMs).atZone(zone).toLocalDate()
        return instant.format(
            if (instant.toLocalDate() == today) TODAY_FORMAT else OTHER_DAY_FORMAT,
        )
    }

    private fun removeEmptyDirectory(folder: File) {
        val directory = File(folder, DIRECTORY_NAME)
        // delete() only runs on an existing, empty directory.
        if (directory.list()?.isEmpty() == true) directory.delete()
    }

    private const val CURRENT_FILE_NAME = "summary.md"
    private const val CURRENT_RECORD_FILE_NAME = "summary.json"
    private const val MARKDOWN_SUFFIX = ".md"
    private const val RECORD_SUFFIX = ".json"

    /** Today's versions show only the clock; other days add the date. */
    private val TODAY_FORMAT: DateTimeFormatter =
        DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT).withDecimalStyle(DecimalStyle.STANDARD)
    /**
     * Locale.ROOT and the standard decimal style keep ASCII digits whatever the default locale is.
     */
    private val OTHER_DAY_FORMAT: DateTimeFormatter =
        DateTimeFormatter.ofPattern("MM-dd HH:mm", Locale.ROOT).withDecimalStyle(DecimalStyle.STANDARD)
}
