package dev.elrovel.core

/** Text normalization rules. */
object ProfileText {
    /**
     * Collapse runs of whitespace to a single space, trim both ends, and remove control, format
     * and lone surrogate characters.
     */
    fun normalized(value: String): String = buildString(value.length) {
        var index = 0
        var pendingSpace = false
        while (index < value.length) {
            val codePoint = value.codePointAt(index)
            index += Character.charCount(codePoint)
            // Whitespace is tested first, so tab and newline, also control characters, become
            // spaces instead of vanishing.
            when {
                // Leading whitespace is dropped while the builder is empty. A space is written
                // only before a visible character, so trailing whitespace never appears: "  a\t\n
                // b " gives "a b".
                codePoint.isWhitespace() -> pendingSpace = isNotEmpty()
                codePoint.isInvisible() -> Unit
                else -> {
                    if (pendingSpace) {
                        append(' ')
                        pendingSpace = false
                    }
                    appendCodePoint(codePoint)
                }
            }
        }
    }

    /** [value] without the [WHITE_SPACE] code points at either end; inner text stays as it is. */
    fun trimmed(value: String): String {
        var start = 0
        var end = value.length
        while (start < end && value.codePointAt(start).isWhitespace()) start += Character.charCount(value.codePointAt(start))
        while (end > start && value.codePointBefore(end).isWhitespace()) end -= Character.charCount(value.codePointBefore(end))
        return value.substring(start, end)
    }

    /** Unicode's complete White_Space property. */
    internal val WHITE_SPACE = listOf(
        0x09..0x0D, 0x20..0x20, 0x85..0x85, 0xA0..0xA0,
        0x1680..0x1680, 0x2000..0x200A, 0x2028..0x2029,
        0x202F..0x202F, 0x205F..0x205F, 0x3000..0x3000,
    )
    private fun Int.isWhitespace(): Boolean = WHITE_SPACE.any { range -> this in range }
    private fun Int.isInvisible(): Boolean = when (Character.getType(this).toByte()) {
        Character.CONTROL, Character.FORMAT, Character.SURROGATE -> true
        else -> false
    }
}
