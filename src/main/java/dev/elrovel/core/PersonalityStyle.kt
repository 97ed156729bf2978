package dev.elrovel.core

/**
 * A reply-style selection: a primary kind and an optional distinct
 * secondary kind, stored as their one or two letters.
 */
object PersonalityStyle {
    data class Selection(
        val primary: PersonalityStyleKind,
        val secondary: PersonalityStyleKind?,
    ) {
        /** Re-parseable canonical form (the stored value). */
        val raw: String
            get() = primary.letter + (secondary?.letter ?: "")
    }

    /**
     * Exact comparison with no case folding, so parse uppercases before calling.
     */
    fun fromLetter(letter: String): PersonalityStyleKind? =
        PersonalityStyleKind.entries.firstOrNull { it.letter == letter }

    /** Combine a chosen pair; the secondary only stands when distinct. */
    fun compose(primary: PersonalityStyleKind?, secondary: PersonalityStyleKind?): String =
        when {
            // A missing primary yields an empty string even when a secondary is given.
            primary == null -> ""
            secondary != null && secondary != primary -> primary.letter + secondary.letter
            else -> primary.letter
        }

    /** Parse one- or two-letter input; null if a letter is not a kind. */
    fun parse(raw: String?): Selection? {
        val cleaned = (raw ?: "").trim().uppercase()
        // Null, blank and over-long input are rejected rather than truncated. Lowercase and
        // surrounding spaces are accepted.
        if (cleaned.isEmpty() || cleaned.length > 2) return null
        val primary = fromLetter(cleaned.substring(0, 1)) ?: return null
        if (cleaned.length == 1) return Selection(primary, null)
        val secondary = fromLetter(cleaned.substring(1, 2)) ?: return null
        // A repeated letter such as "dd" collapses to a one-kind selection instead of failing.
        return Selection(primary, secondary.takeIf { it != primary })
    }

    /** The directive lines: own answer style, then the counterpart's style. */
    fun directiveLines(myRaw: String?, peerRaw: String?): List<String> {
        val lines = ArrayList<String>(2)
        // Own style always comes first. Either line is omitted when its input does not parse.
        directiveFor(myRaw).let { if (it.isNotEmpty()) lines += "Preferred answer style: $it" }
        // Only the counterpart's primary is read, so its secondary has no effect here.
        peerDirectiveFor(peerRaw).let { if (it.isNotEmpty()) lines += "Counterpart's style: $it" }
        return lines
    }

    /** The primary's directive plus the secondary's clause (empty on
     *  unparseable input). */
    fun directiveFor(raw: String?): String =
        parse(raw)?.let { it.primary.directive + (it.secondary?.secondaryClause ?: "") } ?: ""

    /** The one-line reading of the counterpart (empty on unparseable input). */
    fun peerDirectiveFor(raw: String?): String =
        parse(raw)?.primary?.peerDirective ?: ""
}
