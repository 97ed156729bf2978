package dev.elrovel.core

/**
 * Local (offline) checks on a raw invite-code string, before it ever touches
 * the network — `reltok_` prefix, >= 20 chars, no whitespace. This only rejects
 * obviously-not-a-code input early, it never decides whether a code is valid
 * (that's [InviteCodeValidator]'s job against the server).
 */
public object InviteCodeShape {
    public const val PREFIX: String = "reltok_"
    public const val MIN_LENGTH: Int = 20

    /** The trimmed code if it passes basic shape checks, otherwise null. */
    public fun normalize(raw: String): String? {
        // Checks run on the trimmed text, so surrounding spaces neither fail the code nor count
        // toward MIN_LENGTH.
        val trimmed = raw.trim()
        if (!trimmed.startsWith(PREFIX)) return null
        // MIN_LENGTH includes the 7-char prefix, so at least 13 more chars are needed.
        if (trimmed.length < MIN_LENGTH) return null
        if (trimmed.any { it.isWhitespace() }) return null
        return trimmed
    }
}
