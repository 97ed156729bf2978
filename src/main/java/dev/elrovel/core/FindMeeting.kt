/*
 * Builds a search result for one archived session from its folder. meeting.json is required and
 * summary.md is optional, and the meeting's lines and card questions are flattened into plain
 * string lists.
 */
package dev.elrovel.core

import dev.elrovel.core.archive.MeetingArchive
import java.io.File

/**
 * 搜索返回的一场会话。
 */
public data class FindMeeting(
    val id: String,  // 会话目录名
    val title: String,
    val startedAtEpochMs: Long,
    val summary: String?,
    val cardQuestions: List<String>,
    val lines: List<String>,
    val folder: File? = null,
) {
    public companion object {
        /**
         * 从一个会话归档目录轻量解析；缺文件/坏 JSON 返回 null。
         */
        public fun load(folder: File): FindMeeting? {
            // Any failure reading or decoding meeting.json makes the whole folder yield null.
            val meeting = try {
                MeetingArchive.decode(File(folder, "meeting.json").readText())
            } catch (e: Exception) {
                return null
            }
            val summary = File(folder, "summary.md").takeIf { it.isFile }?.let { f ->
                runCatching { f.readText() }.getOrNull()
            }
            // Each line's text is followed by its translation when that is non-empty, so two
            // translated lines yield four entries.
            val lines = buildList {
                meeting.lines.forEach { l ->
                    add(l.text)
                    l.translation?.takeIf { it.isNotEmpty() }?.let { add(it) }
                }
            }
            // Cards with no question are skipped.
            val questions = meeting.cards.mapNotNull { it.question }
            return FindMeeting(
                folder.name,
                meeting.title,
                meeting.startedAtEpochMs,
                summary,
                questions,
                lines,
                folder,
            )
        }
    }
}
