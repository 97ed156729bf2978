package dev.elrovel.core

/**
 * Parses an invite-code deep link back into its raw code, and builds such a
 * link from a code. Pure JVM, no android.* imports, matching
 * [InviteCodeShape]/[InviteCodeGate].
 */
public object InviteDeepLink {
    public const val SCHEME: String = "moqi"
    public const val HOST: String = "invite"

    /** The normalized invite code if `url` parses to a `moqi://invite` deep
     *  link carrying a code that passes [InviteCodeShape.normalize], otherwise
     *  null. */
    public fun codeFrom(url: String?): String? {
        url ?: return null
        val trimmed = url.trim()
        val prefix = "$SCHEME://$HOST?"
        // The scheme and host match case-insensitively, but the query must follow directly after
        // '?'.
        if (!trimmed.startsWith(prefix, ignoreCase = true)) return null
        val query = trimmed.substring(prefix.length)
        query.split('&').forEach { pair ->
            val eq = pair.indexOf('=')
            // Skips pairs with no '=' or an empty key.
            if (eq <= 0) return@forEach
            val key = pair.substring(0, eq)
            if (key.equals("code", ignoreCase = true)) {
                // The first "code" pair decides the result; if it fails the shape check, later
                // pairs are not tried.
                return InviteCodeShape.normalize(percentDecode(pair.substring(eq + 1)))
            }
        }
        return null
    }

    private fun percentDecode(value: String): String {
        val out = StringBuilder(value.length)
        var i = 0
        while (i < value.length) {
            val c = value[i]
            when {
                // A '+' becomes a space, which normalize then rejects.
                c == '+' -> out.append(' ')
                // Needs two chars after '%'; a short tail such as "%4" is kept literally.
                c == '%' && i + 2 < value.length -> {
                    val hex = value.substring(i + 1, i + 3)
                    val byte = hex.toIntOrNull(16)
                    if (byte != null) {
                        // Each %XY becomes one char, so "%5F" gives '_'.
                        out.append(byte.toChar())
                        i += 3
                        continue
                    }
                    out.append(c)
                }
                else -> out.append(c)
            }
            i++
        }
        return out.toString()
    }

    /** The invite deep link for a code — the exact inverse of [codeFrom] for a
     *  round-trip. */
    public fun linkFor(code: String): String = "$SCHEME://$HOST?code=$code"
}
