package dev.elrovel.android

import dev.elrovel.core.archive.MeetingArchive
import dev.elrovel.core.archive.MeetingArchiveWriter
import dev.elrovel.core.archive.MeetingArchiveWriter.TranscriptSaveResult
import dev.elrovel.core.archive.TranscriptEdit
import java.io.File

/**
 * Decisions behind the in-app transcript editor: which archive fields drive the edit/restore
 * affordances, how a row's draft maps to the save ops, and what the list looks like after a
 * save/restore.
 */
object TranscriptEditorModel {

    /** One line's edit as a single op — null when the line is untouched. A deletion takes
     * precedence over a text change for the same line. */
    fun op(index: Int, base: MeetingArchive.Line, text: String, deleted: Boolean): TranscriptEdit.Op? =
        when {
            // Checked before the text comparison, so a row that is both edited and deleted yields
            // only Delete(index) and its draft text is dropped.
            deleted -> TranscriptEdit.Op.Delete(index)
            text != base.text -> TranscriptEdit.Op.Replace(index, text)
            else -> null
        }

    /**
     * One [TranscriptEdit.Op] per actual change between the displayed [base] lines and the user's
     * per-row drafts. The drafts run parallel to [base] (index-for-index): an unchanged text with
     * no deletion contributes nothing, so saving without touching anything yields an empty list.
     */
    fun ops(base: List<MeetingArchive.Line>, texts: List<String>, deleted: List<Boolean>): List<TranscriptEdit.Op> {
        // A draft list out of step with base throws IllegalArgumentException here, rather than
        // pairing drafts with the wrong lines.
        require(texts.size == base.size && deleted.size == base.size) {
            "draft ${texts.size}/${deleted.size} vs base ${base.size}"
        }
        // Each op keeps its base index, not its position in the result. With three lines and only
        // row 1 edited, the result is [Replace(1, text)].
        return base.indices.mapNotNull { index -> op(index, base[index], texts[index], deleted[index]) }
    }

    /** Re-reads the archive together with whether an original transcript is stashed. */
    fun load(folder: File): Loaded = Loaded(read(folder), MeetingArchiveWriter.hasOriginalTranscript(folder))

    /**
     * A missing or unreadable meeting.json, or a decode failure, comes back as a failed Result
     * instead of throwing.
     */
    fun read(folder: File): Result<MeetingArchive> = runCatching {
        MeetingArchive.decode(File(folder, "meeting.json").readText())
    }

    /** A committed save re-reads the archive; every other result maps to its outcome without a re-read. */
    fun save(folder: File, base: List<MeetingArchive.Line>, ops: List<TranscriptEdit.Op>): SaveOutcome {
        val result = try {
            writer(folder).editTranscript(folder, base, ops)
        } catch (_: Exception) {
            // An unexpected exception from the write degrades to the generic failure instead of propagating.
            return SaveOutcome.Failed
        }
        return when (result) {
            // Only a committed save pays for a re-read. That re-read can still fail, and Saved
            // carries the failure in its Result.
            TranscriptSaveResult.Saved -> SaveOutcome.Saved(read(folder))
            TranscriptSaveResult.Unchanged -> SaveOutcome.Unchanged
            TranscriptSaveResult.Conflict -> SaveOutcome.Conflict
            is TranscriptSaveResult.Invalid, TranscriptSaveResult.Failed -> SaveOutcome.Failed
        }
    }

    /** Restores the original transcript and re-reads; null when the restore did not apply or threw. */
    fun restore(folder: File): Loaded? {
        val restored = try {
            writer(folder).restoreOriginalTranscript(folder)
        } catch (_: Exception) {
            false
        }
        // load re-checks the stash too, so hasOriginal reflects whatever state the restore left
        // behind.
        return if (restored) load(folder) else null
    }

    /** Discards the stashed original; false when the discard did not apply or threw. */
    fun discard(folder: File): Boolean = try {
        writer(folder).discardOriginalTranscript(folder)
    } catch (_: Exception) {
        false
    }

    /**
     * The writer is rooted at the folder's parent. A path with no parent falls back to the folder
     * itself.
     */
    private fun writer(folder: File): MeetingArchiveWriter =
        MeetingArchiveWriter(folder.parentFile ?: folder)

    /** Whether the "edited" hint shows after the given change. */
    fun editedHintAfter(change: Change): Boolean = when (change) {
        Change.SAVED -> true
        Change.RESTORED -> false
    }

    /** The editor is offered when there are lines to edit or an original to restore. */
    fun offersEditor(lines: List<MeetingArchive.Line>, hasOriginal: Boolean): Boolean = lines.isNotEmpty() || hasOriginal

    /** Re-read outcome data: the archive read and whether an original transcript is stashed. */
    data class Loaded(val archive: Result<MeetingArchive>, val hasOriginal: Boolean)

    sealed interface SaveOutcome {
        /** Committed. [reloaded] is the re-read of the archive. */
        data class Saved(val reloaded: Result<MeetingArchive>) : SaveOutcome
        /** The writer reported a conflict with the base that was read. */
        data object Conflict : SaveOutcome
        data object Unchanged : SaveOutcome
        /** The writer reported an invalid edit or a failure, or the write threw. */
        data object Failed : SaveOutcome
    }

    enum class Change { SAVED, RESTORED }
}
