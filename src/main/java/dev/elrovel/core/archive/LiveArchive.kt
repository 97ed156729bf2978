package dev.elrovel.core.archive

import dev.elrovel.core.SpeakerCalibration
import dev.elrovel.core.SubtitleLine

/**
 * Stateless: every call assembles again from the lines passed in, so repeated calls with the same
 * input give the same archive.
 */
object LiveArchive {
    /**
     * Assemble the live MeetingArchive via the shared [MeetingArchiveAssembler]; each line's track
     * comes from the speaker calibration. Pure delegation — unit-testable without the Service.
     */
    fun assemble(
        lines: List<SubtitleLine>,
        startedAtEpochMs: Long,
        calibration: SpeakerCalibration,
        cards: List<MeetingArchive.Card>,
        uiLanguage: String,
        endedAtEpochMs: Long?,
    ): MeetingArchive? =
        MeetingArchiveAssembler.assemble(
            lines = lines,
            trackOf = { line ->
                when (calibration.isRemote(line.speaker)) {
                    true -> "remote"
                    false -> "local"
                    // A speaker the calibration cannot place gets no track rather than a guessed
                    // local one.
                    null -> null
                }
            },
            cards = cards,
            title = "",
            uiLanguage = uiLanguage,
            startedAtEpochMs = startedAtEpochMs,
            endedAtEpochMs = endedAtEpochMs,
        )

    /**
     * The transcript as pasteable plain text: [MeetingArchiveText.rowsText] applied to the
     * assembled archive's time-sorted rows, or an empty string when nothing was assembled.
     */
    fun transcriptCopyText(
        lines: List<SubtitleLine>,
        startedAtEpochMs: Long,
        calibration: SpeakerCalibration,
        cards: List<MeetingArchive.Card>,
        uiLanguage: String,
        zh: Boolean,
    ): String {
        // No end time is passed, so durationMs stays null; the copy text needs only the rows, and
        // an input with no non-blank lines copies as "".
        val archive = assemble(lines, startedAtEpochMs, calibration, cards, uiLanguage, endedAtEpochMs = null)
            ?: return ""
        return MeetingArchiveText.rowsText(archive.lines, archive.startedAtEpochMs, zh)
    }
}
