package dev.elrovel.core.archive

import dev.elrovel.core.SubtitleLine

/**
 * Pure assembly of a [MeetingArchive] timeline from raw subtitle lines. Callers pass [trackOf] to
 * label each line's track; the assembly itself is identical for every caller.
 */
object MeetingArchiveAssembler {
    // ±60 s slack absorbs capture setup, ASR/VAD delay, and batched connect times. A miss beyond
    // the slack is a broken origin (per-connection start_ms, a reset that never landed).
    const val SLACK_MS = 60_000L
    /**
     * Ten minutes, far wider than SLACK_MS, because only a missed origin reset should push a stamp
     * this far before its arrival.
     */
    const val FAR_BEFORE_ARRIVAL_MS = 600_000L

    fun assemble(
        lines: List<SubtitleLine>,
        trackOf: (SubtitleLine) -> String?,
        cards: List<MeetingArchive.Card>,
        title: String,
        uiLanguage: String,
        startedAtEpochMs: Long,
        endedAtEpochMs: Long?,
    ): MeetingArchive? {
        // Blank lines are dropped before stamping, so they neither get a time nor hand one to the
        // next line; arrivalOrderLines must filter identically.
        val kept = lines.filter { it.text.isNotBlank() }
        // Stamp the lines in arrival order, then sort by the resulting times.
        val stamped = epochsInArrivalOrder(kept, startedAtEpochMs)
        // stamped[i] belongs to kept[i]; both lists come from the same filtered list, so the
        // indices line up.
        val archiveLines =
            kept
                .mapIndexed { i, line ->
                    MeetingArchive.Line(
                        stamped[i],
                        trackOf(line),
                        line.speaker,
                        line.sourceLanguage,
                        line.text,
                        line.translation,
                        null,
                        null,
                    )
                }
                .sortedBy { it.startEpochMs } // stable
        // Nothing left after filtering means no archive at all, not an empty one.
        if (archiveLines.isEmpty()) return null
        return MeetingArchive(
            startedAtEpochMs = startedAtEpochMs,
            durationMs = endedAtEpochMs?.let { it - startedAtEpochMs },
            title = title,
            uiLanguage = uiLanguage,
            lines = archiveLines,
            cards = cards,
        )
    }

    /**
     * Walks the lines in arrival order: a line with its own [SubtitleLine.startEpochMs] takes that
     * time, otherwise one with [SubtitleLine.startMs] takes startedAtEpochMs + startMs, and a line
     * with neither inherits the previous line's time (startedAtEpochMs for the first).
     */
    private fun epochsInArrivalOrder(
        lines: List<SubtitleLine>,
        startedAtEpochMs: Long,
    ): List<Long> {
        val stamps = ArrayList<Long>(lines.size)
        var originEpochMs = startedAtEpochMs
        for (line in lines) {
            when {
                line.startEpochMs != null -> originEpochMs = line.startEpochMs
                // startMs is relative to the meeting start: startedAt 1,000,000 with startMs 2,500
                // stamps 1,002,500. An absolute startEpochMs wins over it.
                line.startMs != null -> originEpochMs = line.startMs + startedAtEpochMs
            }
            // A line with neither time reuses the last stamp, and the stable sort keeps it right
            // after the line it inherited from.
            stamps.add(originEpochMs)
        }
        return stamps
    }

    /** A line's assembled start time together with the local wall clock that received it. */
    data class Stamped(
        val startEpochMs: Long,
        val arrivalEpochMs: Long?,
    )

    /**
     * Invariant diagnostics over the assembled timeline in ARRIVAL order: a line stamped well after
     * or well before its own arrival, or a backwards step between arrival-ordered stamps, points
     * to a broken start_ms origin.
     */
    fun timelineIssues(linesInArrivalOrder: List<Stamped>): List<String> =
        buildList {
            /**
             * Only the immediately preceding stamp is compared, so a slow drift backwards is not
             * reported.
             */
            var previous: Long? = null
            linesInArrivalOrder.forEachIndexed { i, line ->
                val arrived = line.arrivalEpochMs
                // Slack, not strict: a reconnect burst can legitimately stamp ahead of its arrival.
                if (arrived != null && line.startEpochMs > arrived + SLACK_MS) {
                    // Arrived 100,000 and stamped 170,000 gives 70,000 ms after, beyond the 60,000
                    // slack.
                    add("arrival #$i starts at ${line.startEpochMs}, ${line.startEpochMs - arrived} ms after it arrived (start_ms not per-connection?)")
                }
                // Too far before its own arrival = the origin did not account for a reconnect.
                if (arrived != null && line.startEpochMs < arrived - FAR_BEFORE_ARRIVAL_MS) {
                    add("arrival #$i starts at ${line.startEpochMs}, ${arrived - line.startEpochMs} ms before it arrived (origin not reset after a reconnect?)")
                }
                val before = previous
                // A step back within SLACK_MS is tolerated. Previous 100,000 and current 30,000 is
                // 70,000 ms earlier, which is reported.
                if (before != null && line.startEpochMs < before - SLACK_MS) {
                    add("arrival #$i at ${line.startEpochMs} is ${before - line.startEpochMs} ms earlier than the line before it (origin not reset after a reconnect?)")
                }
                previous = line.startEpochMs
            }
        }

    /** (startEpochMs, arrivalEpochMs) per entry in ARRIVAL order, for [timelineIssues]. */
    fun arrivalOrderLines(
        lines: List<SubtitleLine>,
        startedAtEpochMs: Long,
    ): List<Stamped> {
        val kept = lines.filter { it.text.isNotBlank() }
        val stamps = epochsInArrivalOrder(kept, startedAtEpochMs)
        return kept.mapIndexed { i, line -> Stamped(stamps[i], line.arrivalEpochMs) }
    }
}
