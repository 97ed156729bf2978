package dev.elrovel.core.archive

/**
 * Turns a summary's markdown into text for copying and sharing.
 */
object SummaryCopyText {
    /**
     * The body of a summary, with its structure but without its markup:
     * heading markers and `**` are removed, and runs of blank lines collapse
     * to one.
     */
    fun plain(markdown: String): String {
        val out = mutableListOf<String>()
        var pendingBlank = false
        for (raw in markdown.replace("\r\n", "\n").replace("\r", "\n").split("\n")) {
            val line = raw.trimEnd()
            if (line.isBlank()) {
                pendingBlank = true
                continue
            }
            // Collapse runs of blank lines to one.
            if (pendingBlank && out.isNotEmpty()) out.add("")
            pendingBlank = false
            out.add(stripHeading(line).replace("**", ""))
        }
        while (out.lastOrNull() == "") out.removeAt(out.lastIndex)
        return out.joinToString("\n")
    }

    /**
     * Text for sharing a summary.
     *
     * A map that parses as a [SummaryTree] is shared through the tree; otherwise
     * the plain body is used, with the title prepended except for email and
     * checklist.
     */
    fun shareText(title: String, markdown: String, format: SummaryFormat?): String {
        if (format == SummaryFormat.MAP) {
            SummaryTree.parse(markdown)?.let { return it.shareText(title) }
        }
        val trimmedBody = plain(markdown).trim()
        // Email and checklist bodies are returned without the title.
        if (format == SummaryFormat.EMAIL || format == SummaryFormat.CHECKLIST) return trimmedBody
        val heading = title.trim()
        if (heading.isEmpty()) return trimmedBody
        if (trimmedBody.isEmpty()) return heading
        return "$heading\n\n$trimmedBody"
    }

    /**
     * Drops a `#` heading marker of level 1 to 6 followed by a space. Other
     * lines, bullets included, are returned unchanged.
     */
    internal fun stripHeading(line: String): String {
        val trimmed = line.trimStart()
        val level = trimmed.takeWhile { it == '#' }.length
        if (level !in 1..6) return line
        val rest = trimmed.substring(level)
        // `#NoSpace` is not treated as a heading.
        if (!rest.startsWith(" ")) return line
        return rest.trimStart()
    }
}
