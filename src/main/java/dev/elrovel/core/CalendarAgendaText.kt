package dev.elrovel.core

/** Calendar agenda text cleaner: strips HTML markup when present, decodes
 *  entities, normalizes each line and caps the result length. */
object CalendarAgendaText {

    /** Default cap, in code points, on the cleaned text. */
    const val AGENDA_CAP: Int = 4000

    /** Appended when the text is cut at the cap. */
    const val ELLIPSIS: String = "\u2026"

    // Tag names whose presence marks the text as HTML.
    private val htmlTagNames = ci(
        "html|head|body|p|br|div|span|a|b|i|u|em|strong|li|ul|ol|table|tr|td|th|tbody|thead" +
            "|h[1-6]|font|meta|style|script|img|hr|blockquote|pre|code|center",
    )

    // Whole-token name boundary: space/tab/LF/CR/FF/slash/close — NOT NBSP,
    // so `<p[NBSP]` does not match.
    private const val END = "(?=[ \\t\\n\\r\\f/>])"

    // Rest of a tag up to its closing '>'.
    private const val TAG_REST = "[^<>]*>"
    /**
     * Same characters as END minus slash and '>', so NBSP is never treated as tag whitespace.
     */
    private const val WS = "[ \\t\\n\\r\\f]"

    // An opening or closing known tag, or a comment opener.
    private val htmlMarker = Regex(
        "<$WS*(?:/$WS*)?(?:$htmlTagNames)$END" +
            "|<!--",
    )

    // Raw-text elements: each opener paired with the closer that ends its body.
    private val rawTextBlocks: List<Pair<Regex, Regex>> = listOf(
        Regex("<${ci("script")}$END$TAG_REST") to Regex("</${ci("script")}$WS*>"),
        Regex("<${ci("style")}$END$TAG_REST") to Regex("</${ci("style")}$WS*>"),
        Regex("<!--") to Regex("-->"),
    )
    private val brTag = Regex("<${ci("br")}$END$TAG_REST")
    private val structural = Regex(
        "</?(?:${ci("p|div|li|tr|h[1-6]|blockquote|pre|table|ul|ol")})$END$TAG_REST",
    )
    private val anyTag = Regex("<[^<>]*>")
    private val entity = Regex("&(amp|lt|gt|quot|apos|nbsp|#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6});")
    private val namedEntities = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to "\u00A0",
    )

    /** ASCII letters → case-insensitive class (everything else unchanged). */
    internal fun ci(pattern: String): String = buildString {
        for (c in pattern) when {
            c in 'a'..'z' || c in 'A'..'Z' -> {
                append('[').append(c.lowercaseChar()).append(c.uppercaseChar()).append(']')
            }

            else -> append(c)
        }
    }

    /** Cleans agenda text: HTML stripping + entity decode + line normalization,
     *  capped at [cap] code points. Returns null iff the result is blank.
     */
    fun clean(raw: String, cap: Int = AGENDA_CAP): String? {
        // With cap 1, overflowing text becomes just the ellipsis.
        require(cap >= 1) { "cap must be at least 1" }
        // CRLF/CR → LF first.
        var s = raw.replace("\r\n", "\n").replace("\r", "\n")
        // Text with a stray '<' stays plain; only a known tag name or a comment opener switches to
        // HTML handling.
        val isHtml = htmlMarker.containsMatchIn(s)
        if (isHtml) {
            // Source \n → space FIRST (HTML collapses source line breaks;
            // block tags supply the lines that survive).
            s = s.replace("\n", " ")
            // 1) raw-text elements (script/style/comment) consumed wholesale.
            for ((opener, closer) in rawTextBlocks) s = stripBlocks(s, opener, closer)
            // 2) line-sensitive tokens -> \n BEFORE 3) strips the rest.
            s = brTag.replace(s, "\n")
            // Opening and closing block tags both become line breaks; the empty lines this makes
            // are dropped below.
            s = structural.replace(s, "\n")
            // 3) strip every remaining tag-token — whole-only (<b stays literal).
            s = anyTag.replace(s, "")
            // 4) entities decoded in a single pass (&amp;gt; → &gt;).
            s = entity.replace(s) { decoded(it.groupValues[1]) }
        }
        // 5) normalize each line; in plain text a run of blank lines between
        //    lines collapses to one, in HTML blank lines are dropped.
        val out = ArrayList<String>()
        var pendingBlank = false
        for (line in s.split("\n")) {
            val unit = ProfileText.normalized(line)
            if (unit.isEmpty()) {
                // Leading blank lines are dropped, and trailing ones are never emitted because
                // pendingBlank only flushes before content.
                if (!isHtml && out.isNotEmpty() && !pendingBlank) pendingBlank = true
                continue
            }
            if (pendingBlank) {
                out.add("")
                pendingBlank = false
            }
            out.add(unit)
        }
        val collapsed = out.joinToString("\n")
        if (collapsed.isEmpty()) return null
        // Length is measured in code points, so a surrogate pair counts once.
        if (collapsed.codePointCount(0, collapsed.length) <= cap) return collapsed
        // Over the cap: keep cap - 1 code points, drop trailing whitespace,
        // then append the ellipsis.
        var end = collapsed.offsetByCodePoints(0, cap - 1)
        while (end > 0) {
            val cp = collapsed.codePointBefore(end)
            if (ProfileText.WHITE_SPACE.none { cp in it }) break
            end -= Character.charCount(cp)
        }
        return collapsed.substring(0, end) + ELLIPSIS
    }

    /** Removes each opener…closer span, left to right; stops at the first
     *  opener that has no closer after it. */
    internal fun stripBlocks(text: String, opener: Regex, closer: Regex): String {
        val out = StringBuilder(text.length)
        var i = 0
        while (true) {
            // The search resumes after each closer, so removed spans never overlap.
            val open = opener.find(text, i) ?: break
            // An unclosed opener ends the loop, leaving it and everything after it in place.
            val close = closer.find(text, open.range.last + 1) ?: break
            out.append(text, i, open.range.first)
            i = close.range.last + 1
        }
        out.append(text, i, text.length)
        return out.toString()
    }

    private fun decoded(name: String): String {
        namedEntities[name]?.let { return it }
        // The entity pattern allows at most 7 decimal or 6 hex digits, so the value always fits in
        // an Int.
        val cp = if (name[1] == 'x' || name[1] == 'X') name.substring(2).toInt(16)
        else name.substring(1).toInt()
        // Surrogates and values above U+10FFFF decode to nothing.
        return if (cp in 0..0x10FFFF && cp !in 0xD800..0xDFFF) {
            String(Character.toChars(cp))
        } else {
            ""
        }
    }
}
