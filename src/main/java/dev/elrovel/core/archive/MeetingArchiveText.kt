/*
 * Renders archived transcript lines and prompt cards as export text. rowsText sends each line
 * through renderedLines, which takes a speaker label from the track and an offset from
 * relativeTimestamp, then joins all rows with newlines. promptCardsText builds a question line
 * plus hintLines' output per card and separates cards with a blank line. Each zh flag picks
 * Chinese labels with full-width colons or English ones.
 */
package dev.elrovel.core.archive

import java.util.Locale

/**
 * 归档导出共用的文本渲染,格式只此一份:
 *   runs  → `[时间] 我：原文` + 缩进 `（译）译文`
 *   cards → `问：题干` + `提示：原句` + 缩进的译文/后续句/`关键词：…`;
 *           无提示句时为 `提示：（无）`
 * 语言分叉以 zh 为单一分支口。
 */
object MeetingArchiveText {

    /**
     * runs → 渲染文本:`[相对时间] 我|对方|未知：原文` + 缩进 `（译）译文`,
     * 时间形如 `[00:00]`;track=local → 我,remote → 对方,其它(含 null)→ 未知。
     * 时间基准为全场开始(startedAtEpochMs)。
     */
    fun rowsText(lines: List<MeetingArchive.Line>, startedAtEpochMs: Long, zh: Boolean): String =
        lines.flatMap { l -> renderedLines(l, startedAtEpochMs, zh) }.joinToString("\n")

    private fun renderedLines(l: MeetingArchive.Line, startedAtEpochMs: Long, zh: Boolean): List<String> {
        val who = when (l.track) {
            "local" -> if (zh) "我" else "Me"
            "remote" -> if (zh) "对方" else "Them"
            else -> if (zh) "未知" else "Unknown"
        }
        val ts = relativeTimestamp(l.startEpochMs, startedAtEpochMs)
        return buildList {
            add(if (zh) "[$ts] $who：${l.text}" else "[$ts] $who: ${l.text}")
            // A null or empty translation adds no row, so each line renders as one or two rows.
            l.translation?.takeIf { it.isNotEmpty() }?.let {
                add(if (zh) "        （译）$it" else "        (Translation) $it")
            }
        }
    }

    /** cards → 渲染文本。空列表返回空串;缺题干或无提示句时以「（无）」占位。 */
    fun promptCardsText(cards: List<MeetingArchive.Card>, zh: Boolean): String {
        if (cards.isEmpty()) return ""
        val none = if (zh) "（无）" else "(None)"
        return cards.joinToString("\n\n") { card ->
            val lines = ArrayList<String>()
            lines.add(if (zh) "问：${card.question ?: none}" else "Q: ${card.question ?: none}")
            lines.addAll(hintLines(card, zh, none))
            lines.joinToString("\n")
        }
    }

    private const val HINT_CONTINUATION_INDENT = "      " // 提示后续行的缩进

    private fun hintLines(card: MeetingArchive.Card, zh: Boolean, none: String): List<String> {
        val sentences = card.keySentences
        // Returning here also skips the keyword row, so a card with points but no key sentences
        // prints only the placeholder.
        if (sentences.isEmpty()) {
            // 无提示句:输出占位
            return listOf(if (zh) "提示：$none" else "Prompt: $none")
        }
        val lines = ArrayList<String>()
        // Only the first sentence carries the prompt label; later sentences and each non-empty
        // gloss use the 6-space indent, each gloss right after its sentence.
        sentences.forEachIndexed { i, s ->
            lines.add(
                if (i == 0) {
                    if (zh) "提示：${s.text}" else "Prompt: ${s.text}"
                } else {
                    "$HINT_CONTINUATION_INDENT${s.text}"
                },
            )
            // 有译文时缩进输出在原文之后
            s.gloss?.takeIf { it.isNotEmpty() }?.let { lines.add("$HINT_CONTINUATION_INDENT$it") }
        }
        // Empty points are dropped first, so all-empty points give no keyword row; otherwise they
        // join as "a / b".
        val keywords = card.points.filter { it.isNotEmpty() }
        if (keywords.isNotEmpty()) {
            val prefix = if (zh) "关键词：" else "Keywords: "
            lines.add("$HINT_CONTINUATION_INDENT$prefix${keywords.joinToString(" / ")}")
        }
        return lines
    }

    /** 相对时间 → `MM:SS` 格式(分钟不封顶,负差按 0 计)。 */
    fun relativeTimestamp(startEpochMs: Long, since: Long): String {
        // Example: a start 125,500 ms after since gives sec 125 and "02:05"; division truncates,
        // and 6,000 seconds gives "100:00".
        val ms = (startEpochMs - since).coerceAtLeast(0L)
        val sec = ms / 1000
        return String.format(Locale.ROOT, "%02d:%02d", sec / 60, sec % 60)
    }
}
