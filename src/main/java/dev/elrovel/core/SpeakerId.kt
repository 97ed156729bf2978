package dev.elrovel.core

/**
 * The speaker tag's wire form: the raw speaker id optionally prefixed with a positive
 * generation as `"<N>|<id>"`. Generation 0 is sent bare.
 *
 * Owns this rule so every encode and decode site shares exactly one place the separator exists.
 */
object SpeakerId {
    const val SEPARATOR = '|'

    /** [raw] as the wire expects: bare at generation 0, `"<N>|<raw>"` otherwise. */
    fun tagged(raw: String, generation: Int): String =
        if (generation <= 0) raw else "$generation$SEPARATOR$raw"

    /** The generation carried by a tagged speaker value; an unparseable or non-positive prefix
     *  reads as 0, an untagged value as 0. */
    fun generationOf(speaker: String): Int {
        val sep = speaker.indexOf(SEPARATOR)
        if (sep < 0) return 0
        // "3|abc" gives 3, while "0|abc", "-2|abc" and "x|abc" all give 0.
        return speaker.substring(0, sep).toIntOrNull()?.takeIf { it > 0 } ?: 0
    }

    /** The raw id under any `"<N>|"` prefix. An untagged value passes through unchanged; a
     *  prefix that does not parse as an integer is not a prefix and passes through whole too. */
    fun rawOf(speaker: String): String {
        val sep = speaker.indexOf(SEPARATOR)
        // Any integer prefix is stripped, including 0 or a negative one: "-2|abc" gives "abc".
        // Only the first separator splits, so "2|a|b" gives "a|b".
        if (sep >= 0 && speaker.substring(0, sep).toIntOrNull() != null) {
            return speaker.substring(sep + 1)
        }
        return speaker
    }
}
