package dev.elrovel.core

/**
 * The clipboard text for a whole prompt card: each key sentence with its gloss on the next line
 * in full-width parentheses, then the points as bullets, one per line.
 */
object PromptCardCopy {

    /** The clipboard text, or null when there is no card to place on it. */
    fun wholeCard(points: List<String>, keySentences: List<KeySentence>): String? {
        val sections = buildList {
            val hanzi = keySentences
                .mapNotNull { ks ->
                    val text = ks.text.trim()
                    // A blank sentence is dropped together with its gloss.
                    if (text.isEmpty()) return@mapNotNull null
                    val gloss = ks.gloss.trim()
                    // A gloss that is empty or repeats the sentence is left out.
                    if (gloss.isEmpty() || gloss == text) text else "$text\n（$gloss）"
                }
                .joinToString("\n\n")
            if (hanzi.isNotEmpty()) add(hanzi)
            // Example: [" a ", "", "b"] gives "· a\n· b".
            val bullets = points.map(String::trim).filter(String::isNotEmpty).map { "· $it" }
            if (bullets.isNotEmpty()) add(bullets.joinToString("\n"))
        }
        // Sections are separated by a blank line. The result is null only when both sections are
        // empty.
        return sections.joinToString("\n\n").ifEmpty { null }
    }
}
