/*
 * Turns a meeting's start time and title into one folder name: folderName formats the start in the
 * given zone and joins it with sanitize's result, or uses the seconds pattern when that result is
 * empty. All shared state is constants, so calls need no order, and the same input and zone always
 * give the same name.
 */
package dev.elrovel.core.archive

import java.text.BreakIterator
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 单场会议归档的文件夹命名(唯一出处):
 *   - 有标题:`«yyyy-MM-dd»_«净化标题»`
 *   - 无标题:`«yyyy-MM-dd_HHmmss»`
 * 标题进文件名前先做净化:路径非法字符 `/ \ : * ? " < > |`/换行/制表符 → 空格,
 * 空白压成单个空格并 trim,按字符边界(BreakIterator)截到 60 个字符
 * (emoji/变音字符不会被劈半),再按 UTF-8 字节 ≤ 230 从字符边界收紧,
 * 尾部的点号/空格 trim 掉。
 * 纯函数,无 Android 依赖。
 */
object MeetingArchiveNaming {
    const val MAX_CHARS = 60
    const val MAX_BYTES = 230

    /** [startedAtEpochMs] + [title] → 会话子目录名(不以 "/" 开头)。 */
    fun folderName(startedAtEpochMs: Long, title: String, zone: ZoneId = ZoneId.systemDefault()): String {
        val start = Instant.ofEpochMilli(startedAtEpochMs).atZone(zone)
        val safe = sanitize(title)
        // The check runs after sanitizing, so a title made only of forbidden characters,
        // whitespace or dots, such as "?? ..", also gets the timestamp name.
        return if (safe.isEmpty()) {
            start.format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss"))
        } else {
            start.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) + "_" + safe
        }
    }

    /**
     * 文件名级净化(见类注释):非法字符换成空格,按空白拆分、丢空段后以单个空格连接,
     * 依次按字符数与 UTF-8 字节数截断,最后去掉尾部的点号与空格。
     */
    fun sanitize(title: String): String {
        val replaced = title
            .map { if (it in FORBIDDEN) ' ' else it }
            .joinToString("")
        // Dropping empty parts both collapses runs and trims the ends: "  a  b " becomes "a b".
        // The byte cut only ever sees the result of the 60-character cut.
        val collapsed = replaced
            .split { it.isWhitespace() }
            .filter { it.isNotEmpty() }
            .joinToString(" ")
            .truncateGraphemes(MAX_CHARS)
            .truncateBytes(MAX_BYTES)
        // Trimming follows truncation because a cut can end on a space or dot, and it can leave an
        // empty string.
        return collapsed.trimEnd { it == '.' || it == ' ' }
    }

    /** 按 [isSep] 拆分,保留空段。 */
    private inline fun String.split(isSep: (Char) -> Boolean): List<String> {
        val parts = ArrayList<String>()
        val sb = StringBuilder()
        for (c in this) {
            if (isSep(c)) {
                parts.add(sb.toString())
                sb.setLength(0)
            } else {
                sb.append(c)
            }
        }
        // Adding the last part after the loop makes n separators yield n+1 parts, with empty parts
        // where separators touch or sit at an end.
        parts.add(sb.toString())
        return parts
    }

    /** 按 UTF-8 字节(≤[max])从字符边界截,取满足限制的最长前缀。 */
    private fun String.truncateBytes(max: Int): String {
        if (this.toByteArray(Charsets.UTF_8).size <= max) return this
        // 字符边界索引(不含 0,含 length)
        val bounds = buildList {
            val bi = BreakIterator.getCharacterInstance()
            bi.setText(this@truncateBytes)
            bi.first()
            while (true) {
                val b = bi.next()
                if (b == BreakIterator.DONE) break
                add(b)
            }
        }
        // 从最长前缀往短找第一个不超限的
        for (idx in bounds.lastIndex downTo 0) {
            val candidate = this.substring(0, bounds[idx])
            if (candidate.toByteArray(Charsets.UTF_8).size <= max) return candidate
        }
        return ""
    }

    /** 按字符边界(BreakIterator)截到至多 [max] 个字符的前缀。 */
    private fun String.truncateGraphemes(max: Int): String {
        val bi = BreakIterator.getCharacterInstance()
        bi.setText(this)
        var start = bi.first()
        var end = bi.next()
        var count = 0
        // After k rounds start is the end offset of the k-th cluster. A 61-cluster input stops at
        // count 60 with end still valid and keeps the first 60 clusters, while an input of 60 or
        // fewer reaches DONE and is returned whole.
        while (end != BreakIterator.DONE && count < max) {
            count++
            start = end
            end = bi.next()
        }
        return if (end == BreakIterator.DONE) this else substring(0, start)
    }

    private val FORBIDDEN = setOf('/', '\\', ':', '*', '?', '"', '<', '>', '|', '\n', '\r', '\t')
}
