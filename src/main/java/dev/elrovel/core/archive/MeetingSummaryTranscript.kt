/*
 * Flattens a meeting archive into plain text for the model. Each spoken line gets a relative
 * timestamp and a speaker label, and a translation that differs from the original goes on an
 * indented line below it. Prompt cards are added as a separate labelled block after all the
 * speech, not interleaved, and only when they are requested and present. Labels are English or
 * Chinese by the same "en" prefix rule as the prompt corpus.
 */
package dev.elrovel.core.archive

import java.util.Locale

/**
 * 把一场[会议档案][MeetingArchive]打平成**送给模型总结/命名**的文本。
 *
 * **提示词卡默认不进文本**([INCLUDES_PROMPT_CARDS_BY_DEFAULT] = false):给我的提示不是发言,
 * 混在一起总结会把它当作有人说过的话。
 */
object MeetingSummaryTranscript {
    const val INCLUDES_PROMPT_CARDS_BY_DEFAULT = false

    /**
     * 返回按时间拼好的文本。
     *
     * 每行是原文([MeetingArchive.Line.text]);有译文且和原文不同时另起一行附上。
     * 时间戳都以毫秒计,相对 [MeetingArchive.startedAtEpochMs]。
     */
    fun render(archive: MeetingArchive, language: String, includingPromptCards: Boolean = INCLUDES_PROMPT_CARDS_BY_DEFAULT): String =
        buildList {
            for (line in archive.lines) {
                // The colon after the speaker label is a full-width character in both languages.
                add("[${relativeStamp(line.startEpochMs, archive.startedAtEpochMs)}] ${speakerLabel(line.track, language)}：${line.text}")
                line.translation
                    ?.takeIf { it.isNotEmpty() && it != line.text }
                    ?.let { add("    → $it") }
            }
            if (includingPromptCards && archive.cards.isNotEmpty()) {
                // After joining, this empty entry becomes a blank line that separates the speech
                // from the cards.
                add("")
                add(
                    if (MeetingSummaryPromptCorpus.isEn(language)) "— Below are the live suggestions shown to me (not spoken content) —"
                    else "—— 以下是会中给我的临场建议（不是发言内容）——",
                )
                for (card in archive.cards) {
                    add("[${relativeStamp(card.atEpochMs, archive.startedAtEpochMs)}] ${card.points.joinToString(" / ")}")
                }
            }
        }.joinToString("\n")

    /**
     * Any track other than "local" or "remote", null included, gets the Unknown label.
     */
    fun speakerLabel(track: String?, language: String): String {
        val en = MeetingSummaryPromptCorpus.isEn(language)
        return when (track) {
            "local" -> if (en) "Me" else "我"
            "remote" -> if (en) "Them" else "对方"
            else -> if (en) "Unknown" else "未知"
        }
    }

    /** 相对会议开始的时间戳;早于开始按 0 算,满一小时才带上小时位。 */
    fun relativeStamp(epochMs: Long, startMs: Long): String {
        // Example: 3,725,000 ms after the start gives 3725 s, so h=1, m=2, s=5 and "1:02:05",
        // while 65,000 ms gives "01:05". Negative differences are clamped to 0, and sub-second
        // remainders are dropped.
        val total = maxOf(0L, epochMs - startMs) / 1000
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        // Locale.ROOT keeps the formatted digits ASCII whatever the default locale is.
        return if (h > 0) String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s) else String.format(Locale.ROOT, "%02d:%02d", m, s)
    }
}
