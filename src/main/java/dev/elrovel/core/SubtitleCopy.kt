package dev.elrovel.core

/**
 * What copy gestures put on the clipboard, as pure logic (the clipboard write itself is android
 * glue).
 */
object SubtitleCopy {
    /** Tap: the subtitle in [language], or null when there is nothing to copy. */
    fun onTap(line: TranslatedLine, language: String): String? =
        line.textIn(language)?.takeIf { it.isNotEmpty() }

    /**
     * Long-press: BOTH languages, the source language's first and newline-separated; a side that
     * does not resolve or is empty is skipped, and duplicates collapse. Null instead of a blank
     * clipboard when neither side resolves.
     */
    fun onLongPress(line: TranslatedLine, tapped: String, other: String): String? {
        // With no known source language, the tapped language comes first.
        val first = line.sourceLanguage ?: tapped
        // Example: source "ja", tapped "en", other "ja" gives ja then en. If the source is neither
        // language, the second is the tapped one.
        val second = if (first == tapped) other else tapped
        return listOf(first, second)
            .mapNotNull(line::textIn)
            .filter(String::isNotEmpty)
            .distinct()
            .ifEmpty { return null }
            .joinToString("\n")
    }
}
