package dev.elrovel.core.archive

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.time.ZoneId

/**
 * Writes a finished meeting to a fresh folder beneath the archive root, or
 * updates an existing one in place (summary attachment, retitling, and
 * deletion).
 */
class MeetingArchiveWriter(private val root: File) {

    /**
     * Testing-only seam parking the leaf-name re-read + write inside
     * [attachSummary] so a test can interleave a concurrent title change,
     * deterministically pinning the [titleMutationLock] invariant.
     */
    internal var beforeMeetingJsonWriteForTesting: (() -> Unit)? = null

    /**
     * Testing-only seam invoked after [attachSummary] has archived the
     * current summary and before the new one is written, so a test can
     * simulate an interleaved writer creating `summary.md` on attempt 0,
     * deterministically exercising the `SummaryExistsException` retry and
     * `summary.json` paths.
     */
    internal var afterArchivingCurrentForTesting: ((attempt: Int) -> Unit)? = null

    /**
     * Testing-only seam making [writeSummary] fail after writing only the
     * first `failSummaryWriteAfterBytesForTesting` bytes.
     * Default null: no fault injection. Set before calling.
     */
    internal var failSummaryWriteAfterBytesForTesting: Int? = null

    /**
     * Testing-only seam making the original-transcript safeguard write fail
     * (simulating a crash between the safeguard and meeting.json), so the
     * safeguard-persisted-but-meeting-unchanged state is reachable in a test.
     */
    internal var failOriginalTranscriptWriteForTesting: Boolean = false

    /** Testing-only seam: make the meeting.json write inside [editTranscript] fail. */
    internal var failTranscriptWriteForTesting: Boolean = false

    private fun writeSummaryBytes(out: java.io.OutputStream, bytes: ByteArray) {
        val failAfter = failSummaryWriteAfterBytesForTesting
        if (failAfter != null) {
            out.write(bytes, 0, minOf(failAfter, bytes.size))
            // The first failAfter bytes really reach the file before the throw. This leaves a
            // partial summary.md, which exercises the delete-on-failure path.
            throw java.io.IOException("write failed after $failAfter bytes (simulated)")
        }
        out.write(bytes)
    }

    /** Thrown when [writeSummary] refuses to write a blank payload. */
    class EmptySummaryException : RuntimeException("summary markdown is empty")

    /** Thrown when a meeting folder already carries `summary.md`. */
    class SummaryExistsException(path: String) : RuntimeException("summary already exists: $path")

    /** Thrown when the archive root cannot be created. */
    class RootUnavailableException(path: String, cause: Throwable?) :
        RuntimeException("archive root unavailable: $path", cause)

    /** Any other write failure (disk full, permissions, etc.). */
    class WriteException(message: String, cause: Throwable? = null) :
        RuntimeException(message, cause)

    /**
     * Creates a meeting folder named per [MeetingArchiveNaming.folderName]
     * and writes `meeting.json` into it. Returns the folder, so callers can
     * attach further files to it.
     */
    fun writeMeeting(archive: MeetingArchive): File {
        try {
            // An existing directory skips mkdirs entirely. A SecurityException is reported as
            // RootUnavailableException with the cause attached.
            if (!root.isDirectory && !root.mkdirs()) throw RootUnavailableException(root.path, null)
        } catch (e: SecurityException) {
            throw RootUnavailableException(root.path, e)
        }
        /**
         * The folder is claimed by mkdir before meeting.json is written into it. Two concurrent
         * writers get distinct folders.
         */
        val folder = uniqueFolder(MeetingArchiveNaming.folderName(archive.startedAtEpochMs, archive.title))
        writeAtomically(File(folder, MEETING_FILE), archive.toJson())
        return folder
    }

    /**
     * Writes `summary.md` into an existing meeting folder, exactly once.
     *
     * `summary.md` is write-once: the target is never overwritten, and a
     * failed write removes the file it started.
     *
     * @throws SummaryExistsException if the folder already has a summary —
     *   so a caller can see that a duplicate write was prevented rather
     *   than performed.
     */
    fun writeSummary(folder: File, markdown: String): File {
        if (markdown.isBlank()) throw EmptySummaryException()
        val target = File(folder, SUMMARY_FILE)
        val stream = try {
            // CREATE_NEW checks for an existing file and creates the new one in a single step. Two
            // concurrent writers cannot both open summary.md, and the loser gets
            // FileAlreadyExistsException.
            Files.newOutputStream(target.toPath(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
        } catch (e: FileAlreadyExistsException) {
            throw SummaryExistsException(target.path)
        } catch (e: IOException) {
            throw WriteException("cannot write ${target.path}", e)
        }
        try {
            stream.use { out ->
                writeSummaryBytes(out, markdown.toByteArray(Charsets.UTF_8))
            }
        } catch (e: IOException) {
            // Deleting here only ever removes a file this call created, because CREATE_NEW
            // guarantees that. A summary written by someone else is never touched.
            target.delete()
            throw WriteException("cannot write ${target.path}", e)
        }
        return target
    }

    /**
     * Archives the meeting's current summary (if any), writes fresh summary
     * content, updates `summary.json` to match it, and auto-titles the
     * meeting with [title] when `meeting.json` has no title of its own.
     * Returns the folder to use from this point on: same path, or a new one
     * if the folder had to be renamed to follow the title.
     *
     * [record] is optional: when given it is written to `summary.json`,
     * otherwise a stale `summary.json` is deleted. A failure there never
     * fails the attach.
     */
    fun attachSummary(
        folder: File,
        markdown: String,
        title: String,
        zone: ZoneId = ZoneId.systemDefault(),
        record: SummaryRecord? = null,
    ): File = synchronized(titleMutationLock) {
        if (markdown.isBlank()) throw EmptySummaryException()
        // [title] is only a fallback: a title already stored in
        // meeting.json wins below.
        var attempt = 0
        while (true) {
            // The current summary is archived again on every attempt. A summary.md created by a
            // competing writer between attempts is moved aside before the next write. With
            // ATTACH_RETRIES = 2 there are at most three writes (attempts 0, 1 and 2).
            val archived = SummaryVersions.archiveCurrent(folder)
            try {
                afterArchivingCurrentForTesting?.invoke(attempt)
                writeSummary(folder, markdown)
                break
            } catch (e: Exception) {
                // Only a name collision is retried. Any other failure restores the version
                // archived in this iteration and rethrows.
                if (e is SummaryExistsException && attempt < ATTACH_RETRIES) {
                    attempt++
                    continue
                }
                // archived is null when there was no prior summary. In that case nothing is
                // restored.
                if (archived != null) SummaryVersions.restore(archived, folder)
                throw e
            }
        }

        // summary.json is rewritten here (or deleted when no record is
        // given) so the live sibling always matches the summary just
        // attached. Best-effort: a write failure here must not fail an
        // attach that already succeeded.
        val summaryFile = File(folder, SummaryRecord.FILE_NAME)
        if (record != null) {
            // A failed summary.json write is swallowed on purpose. The summary itself is already
            // written.
            runCatching { writeAtomically(summaryFile, record.encoded()) }
        } else {
            // The result is ignored, so an absent summary.json is fine.
            summaryFile.delete()
        }

        val meetingFile = File(folder, MEETING_FILE)
        // Corrupt or unreadable meeting.json: leave the name untouched rather
        // than clobber user data with a guessed reconstruction.
        val stored = try {
            MeetingArchive.decode(meetingFile.readText(Charsets.UTF_8))
        } catch (e: Exception) {
            return folder
        }
        // The stored title wins whenever it has non-whitespace content. Otherwise the caller's
        // fallback title is used.
        val effectiveTitle = if (stored.title.trim().isEmpty()) title else stored.title
        // An unusable effective title stops here, before any write. That means neither
        // meeting.json nor the folder name changes.
        if (MeetingArchiveNaming.sanitize(effectiveTitle).isEmpty()) return folder

        // Auto-title only ever *fills* a missing title — a title the user
        // chose always wins, so the file is never rewritten when one exists.
        if (stored.title.isBlank()) {
            beforeMeetingJsonWriteForTesting?.invoke()
            try {
                writeAtomically(meetingFile, stored.withTitle(title.trim()).toJson())
            } catch (e: Exception) {
                // If the title write fails, the rename is skipped. The folder name never follows a
                // title that is not on disk.
                return folder
            }
        }

        // The folder name follows the effective title.
        val newName = MeetingArchiveNaming.folderName(stored.startedAtEpochMs, effectiveTitle, zone)
        if (newName == folder.name) return folder
        val renamed = File(folder.parentFile, newName)
        // Files.move without REPLACE_EXISTING also fails if the target appears after this check.
        // That failure is caught below, and the old folder is kept.
        if (renamed.exists()) return folder   // never merge two meetings
        return try {
            Files.move(folder.toPath(), renamed.toPath())
            renamed
        } catch (e: Exception) {
            // The summary write already succeeded; losing only a rename
            // must not fail the attach.
            folder
        }
    }

    /**
     * The title is trimmed before it is sanitized. For example, "  Standup " is stored as
     * "Standup", and a title that sanitizes to empty yields null.
     */
    private fun usableTitle(title: String): String? =
        title.trim().takeIf { MeetingArchiveNaming.sanitize(it).isNotEmpty() }

    /**
     * Replaces the stored title with the trimmed [title]. Returns false for
     * an unusable title or when meeting.json cannot be read or written.
     */
    fun renameTitle(folder: File, title: String): Boolean = synchronized(titleMutationLock) {
        val effectiveTitle = usableTitle(title) ?: return false
        val meetingFile = File(folder, MEETING_FILE)
        // Corrupt meeting.json: refuse rather than overwrite with a guessed
        // reconstruction.
        runCatching {
            val archive = MeetingArchive.decode(meetingFile.readText(Charsets.UTF_8))
            writeAtomically(meetingFile, archive.withTitle(effectiveTitle).toJson())
        }.isSuccess
    }

    /** Sets [title] only when meeting.json has no title yet; returns whether it was written. */
    fun attachTitle(folder: File, title: String): Boolean = synchronized(titleMutationLock) {
        val effectiveTitle = usableTitle(title) ?: return false
        val meetingFile = File(folder, MEETING_FILE)
        // An unreadable or corrupt meeting.json refuses the title rather than overwriting it.
        val stored = runCatching {
            MeetingArchive.decode(meetingFile.readText(Charsets.UTF_8))
        }.getOrElse { return false }
        if (stored.title.isNotBlank()) return false
        beforeMeetingJsonWriteForTesting?.invoke()
        return runCatching {
            writeAtomically(meetingFile, stored.withTitle(effectiveTitle).toJson())
        }.isSuccess
    }

    /**
     * Applies [ops] to the stored transcript if it still equals [base],
     * keeping a pre-edit copy in meeting.original.json the first time.
     */
@Suppress("LongMethod")
fun editTranscript(
        folder: File,
        base: List<MeetingArchive.Line>,
        ops: List<TranscriptEdit.Op>,
    ): TranscriptSaveResult {
        // This is the same lock as the title paths, because every one of them rewrites
        // meeting.json. A title change cannot land between this read and this write and be lost.
        return synchronized(titleMutationLock) {
            val meetingFile = File(folder, MEETING_FILE)
            // Read the raw bytes once: the safeguard copies exactly what was
            // last confirmed on disk, independent of decode round-trip.
            val bytes = runCatching { meetingFile.readBytes() }.getOrElse {
                return TranscriptSaveResult.Failed
            }
            val stored = runCatching {
                MeetingArchive.decode(String(bytes, Charsets.UTF_8))
            }.getOrElse {
                return TranscriptSaveResult.Failed
            }
            // A base that no longer matches the stored lines means the caller edited a stale copy.
            // Nothing is written.
            if (stored.lines != base) return TranscriptSaveResult.Conflict
            val edited = when (val outcome = TranscriptEdit.apply(ops, stored.lines, stored.cards)) {
                // A no-op edit returns before the safeguard step, so it never creates
                // meeting.original.json.
                TranscriptEdit.Outcome.Unchanged -> return TranscriptSaveResult.Unchanged
                is TranscriptEdit.Outcome.Invalid -> return TranscriptSaveResult.Invalid(outcome.reason)
                is TranscriptEdit.Outcome.Edited -> outcome
            }
            val originalFile = File(folder, TranscriptEdit.ORIGINAL_FILE_NAME)
            var preservedNow = false
            if (!originalFile.exists()) {
                // Safeguard BEFORE the edit: byte-exact pre-edit snapshot,
                // created only if absent, so a retry after a failed
                // meeting.json write preserves the first source instead of
                // overwriting it. Temp-then-move so a crash mid-write never
                // leaves a partial safeguard.
                var tmpPath: java.nio.file.Path? = null
                runCatching {
                    if (failOriginalTranscriptWriteForTesting) {
                        throw IOException("original transcript write failed (simulated)")
                    }
                    // The temp file is created in the meeting folder and named
                    // ".meeting.original.json.<random>.tmp". The move below then stays on one file
                    // store.
                    tmpPath = java.nio.file.Files.createTempFile(
                        folder.toPath(),
                        "." + originalFile.name + ".", ".tmp",
                    )
                    java.nio.file.Files.write(tmpPath!!, bytes)
                    // The move carries no REPLACE_EXISTING, so it fails if meeting.original.json
                    // appeared after the exists() check above. The first safeguard is therefore
                    // never overwritten.
                    java.nio.file.Files.move(tmpPath!!, originalFile.toPath())
                    preservedNow = true
                }.onFailure {
                    runCatching { tmpPath?.let { java.nio.file.Files.deleteIfExists(it) } }
                    // If the copy failed but a safeguard now exists, the edit still goes ahead,
                    // because a pre-edit copy is on disk. preservedNow stays false, so a later
                    // failure will not delete that file.
                    if (!originalFile.exists()) return TranscriptSaveResult.Failed
                }
            }
            runCatching {
                if (failTranscriptWriteForTesting) {
                    throw IOException("meeting.json write failed (simulated)")
                }
                writeAtomically(meetingFile, stored.withTranscript(edited.lines, edited.cards).toJson())
            }.onFailure {
                // The write was never confirmed: undo the claim only when
                // this call created it. A pre-existing safeguard is someone
                // else's record of a confirmed edit and must survive.
                if (preservedNow) originalFile.delete()
                return TranscriptSaveResult.Failed
            }
            TranscriptSaveResult.Saved
        }
    }

    /**
     * Restores the archived pre-edit transcript (meeting.original.json) into
     * the live meeting.json, swapping segments and cards in one atomic write.
     * Title/start/summary are preserved. Deletes the safeguard afterward.
     * Returns true on success.
     */
    fun restoreOriginalTranscript(folder: File): Boolean = synchronized(titleMutationLock) {
        val meetingFile = File(folder, MEETING_FILE)
        val originalFile = File(folder, TranscriptEdit.ORIGINAL_FILE_NAME)
        runCatching {
            val original = MeetingArchive.decode(originalFile.readText(Charsets.UTF_8))
            val live = MeetingArchive.decode(meetingFile.readText(Charsets.UTF_8))
            // The live file is rewritten before the safeguard is removed. If the write fails,
            // meeting.original.json survives for another try.
            writeAtomically(meetingFile, live.withTranscript(original.lines, original.cards).toJson())
            originalFile.delete()
        }.isSuccess
    }

    /** Deletes the pre-edit safeguard. */
    fun discardOriginalTranscript(folder: File): Boolean = synchronized(titleMutationLock) {
        // Idempotent: an already-absent safeguard counts as discarded.
        val originalFile = File(folder, TranscriptEdit.ORIGINAL_FILE_NAME)
        originalFile.delete() || !originalFile.exists()
    }

    /**
     * Conflict means the stored transcript moved on since base was read. Failed means an I/O or
     * decode error. Invalid carries the reason the ops were rejected.
     */
    sealed interface TranscriptSaveResult {
        data object Saved : TranscriptSaveResult
        data object Unchanged : TranscriptSaveResult
        data object Conflict : TranscriptSaveResult
        data object Failed : TranscriptSaveResult
        data class Invalid(val reason: TranscriptEdit.InvalidReason) : TranscriptSaveResult
    }

    /**
     * Find a fresh, unique directory under [root] starting from [base]:
     * `{base}`, `{base} (2)`, ... Relies on [File.mkdir] failing on an existing
     * path rather than a separate exists()-then-mkdir() probe, which is racy.
     */
    private fun uniqueFolder(base: String): File {
        var n = 1
        // Up to COLLISION_LIMIT names are tried, for example "base", "base (2)" … "base (1000)".
        while (n <= COLLISION_LIMIT) {
            val candidate = File(root, if (n == 1) base else "$base ($n)")
            if (candidate.mkdir()) return candidate
            // mkdir returning false with nothing on disk is a real failure, such as permissions or
            // a missing root, not a collision. Retrying further names would not help.
            if (!candidate.exists()) throw WriteException("cannot create ${candidate.path}")
            n += 1
        }
        throw WriteException("too many collisions for folder: $base")
    }

    companion object {
        const val COLLISION_LIMIT = 1000

        /** How many times [attachSummary] retries the archive-then-write when a
         *  competing writer claims the name between archive and write. */
        const val ATTACH_RETRIES = 2
        const val MEETING_FILE = "meeting.json"
        const val SUMMARY_FILE = "summary.md"

        /**
         * Serializes every code path that reads-then-replaces `meeting.json`.
         * An unguarded read-modify-write would let two concurrent callers'
         * stale snapshots interleave: a later [renameTitle] can overwrite a
         * title the user just typed, or one [attachSummary] write can drop
         * another's title rewrite.
         */
        internal val titleMutationLock = Any()

        /** Whether [title] can populate an archive folder after sanitization. */
        fun isUsableTitle(title: String): Boolean =
            MeetingArchiveNaming.sanitize(title.trim()).isNotEmpty()

        /** True iff the meeting has an un-reverted safeguard (the
         *  meeting.original.json sibling written before the first confirmed
         *  edit; removed when the user reverts or keeps). */
        fun hasOriginalTranscript(folder: File): Boolean =
            File(folder, TranscriptEdit.ORIGINAL_FILE_NAME).exists()

        /**
         * Delete a meeting folder and everything inside it. Only ever
         * removes a directory that actually contains an archived
         * meeting.json — returning false, without touching the filesystem,
         * for any that does not.
         */
        fun delete(folder: File): Boolean {
            if (!folder.isDirectory) return false
            // Requiring a regular meeting.json file keeps the recursive delete off the archive
            // root and off unrelated directories.
            if (!File(folder, MEETING_FILE).isFile) return false
            // deleteRecursively can remove part of the tree and still return false.
            return folder.deleteRecursively()
        }

        /**
         * Writes [content] to a temp file beside [target], then moves it over
         * [target] via [Files.move], atomically where the file system
         * supports it. The temp file is removed on failure.
         */
        internal fun writeAtomically(target: File, content: String) {
            val tempPath: Path = try {
                // The temp file sits in the target's own directory, so the move is a rename within
                // one file store. ATOMIC_MOVE requires that.
                Files.createTempFile(target.parentFile.toPath(), "${target.name}.", ".tmp")
            } catch (e: IOException) {
                throw WriteException("cannot create temp in ${target.parentFile.toPath()}", e)
            }
            try {
                Files.write(tempPath, content.toByteArray(Charsets.UTF_8))
                try {
                    Files.move(tempPath, target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                } catch (e: AtomicMoveNotSupportedException) {
                    // This fallback still replaces the target, but without an atomicity guarantee.
                    Files.move(tempPath, target.toPath(), StandardCopyOption.REPLACE_EXISTING)
                }
            } catch (e: Exception) {
                // The temp file is removed on any failure, so a failed write leaves the target as
                // it was.
                Files.deleteIfExists(tempPath)
                throw WriteException("cannot write ${target.path}", e)
            }
        }
    }
}
