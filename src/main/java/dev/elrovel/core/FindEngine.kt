/*
 * FindEngine ranks meetings and commands against a free-text query and builds display text for the
 * hits. A query is split by tokens into Latin words and CJK bigrams, and contentTokens then drops
 * stopwords and question words. For each candidate, score takes the best weighted field result per
 * token from fieldMatch, which tries a word-prefix match first, then a stemmed prefix, then a
 * one-edit fuzzy match. search adds bonuses, sorts and caps both lists, and snippet, clip and
 * highlightSpans reuse the same tokens for display. The object holds only constant tables and has
 * no mutable state.
 */
package dev.elrovel.core

import java.text.Normalizer
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Find search. Multi-token scoring with title/summary field weights, a stem-similarity
 * fallback for typos and near forms, and matching against a list of commands.
 */
object FindEngine {

    const val COMMAND_LIMIT = 5
    const val MEETING_LIMIT = 4
    const val RECENT_IDLE = 3
    /**
     * Both snippet values are counted in code points: clip shows at most SNIPPET_MAX of them and
     * starts the window up to SNIPPET_LEAD before the first match.
     */
    const val SNIPPET_LEAD = 40
    const val SNIPPET_MAX = 120

    /**
     * Entries are compared with lowercased tokens. Because CJK runs become bigrams,
     * single-character CJK entries only remove a token when a CJK run is one character long.
     */
    val STOPWORDS = ("the a an of to in on at for and or is are was were be do does did " +
        "i me my we us our it its that this there about with from " +
        "\u7684 \u4e86 \u5417 \u5462 \u5728 \u662f \u6211 \u6211\u4eec").split(" ").toSet()

    val QUESTION_WORDS = ("what why how when where who which whose did does do is was can " +
        "should any \u4ec0\u4e48 \u4e3a\u4ec0 \u600e\u4e48 \u600e\u6837 \u4e3a\u4f55 \u8c01 " +
        "\u4f55\u65f6 \u591a\u5c11 \u54ea").split(" ").toSet()

    /**
     * Only the first raw token of a query is checked against this set, and that check happens
     * before stopword filtering.
     */
    val VERBS = ("start open show go take export share turn enable disable set change " +
        "switch add attach delete remove rename check copy hide summarise summarize archive " +
        "find new create begin reset \u5f00\u59cb \u6253\u5f00 \u663e\u793a \u5bfc\u51fa \u5206\u4eab " +
        "\u5173\u6389 \u5173\u95ed \u5f00\u542f \u8bbe\u7f6e \u66f4\u6539 \u5207\u6362 \u6dfb\u52a0 " +
        "\u5220\u9664 \u6539\u540d \u68c0\u67e5 \u590d\u5236 \u9690\u85cf \u603b\u7ed3 \u5f52\u6863 " +
        "\u6062\u590d").split(" ").toSet()

    /**
     * Longer suffixes come first so the first match wins: "meetings" becomes "meet", not
     * "meeting".
     */
    val STEM_SUFFIXES = listOf("ings", "ions", "ing", "ion", "ed", "es", "s")

    // ---- Tokenising & matching ----

    private fun codePoints(s: String): IntArray = s.codePoints().toArray()
    private fun str(cps: List<Int>): String =
        String(cps.toIntArray(), 0, cps.size)
    /**
     * Each code point is lowercased on its own. A result longer than one code point keeps the
     * original, so index i in the output always matches code point i of the input, which clip and
     * highlightSpans rely on.
     */
    private fun lower(s: String): IntArray = codePoints(s).map {
        String(Character.toChars(it))
            .lowercase(Locale.ROOT).let { l ->
                if (l.codePointCount(0, l.length) == 1) l.codePointAt(0) else it
            }
    }.toIntArray()

    private fun isCJK(cp: Int) =
        cp in 0x3400..0x4dbf || cp in 0x4e00..0x9fff || cp in 0x3040..0x30ff

    /**
     * Only ASCII a to z and digits count, so accented or other letters end a Latin word.
     */
    private fun isLatinWord(cp: Int) =
        cp in 97..122 || cp in 48..57

    /** Query tokenisation: Latin words, plus CJK character bigrams, plus Latin runs inside CJK text. */
    fun tokens(text: String): List<String> {
        // Example trace: "Open 会议室x" gives "open", "会议", "议室", "x". A one-character CJK run is
        // kept whole, and the two kinds of run flush each other.
        val out = mutableListOf<String>()
        val word = mutableListOf<Int>()
        val han = mutableListOf<Int>()
        fun flushWord() {
            if (word.isNotEmpty()) {
                out.add(str(word)); word.clear()
            }
        }
        fun flushHan() {
            if (han.isEmpty()) return
            if (han.size == 1) out.add(str(han))
            else for (i in 0 until han.size - 1) out.add(str(listOf(han[i], han[i + 1])))
            han.clear()
        }
        // NFC is applied before lowercasing so that decomposed input gives the same code points as
        // composed input.
        for (c in lower(text.normalizeComposed())) {
            if (isCJK(c)) {
                flushWord(); han.add(c)
            } else {
                flushHan()
                if (isLatinWord(c)) word.add(c) else flushWord()
            }
        }
        // Both buffers are flushed because the text may end inside either kind of run.
        flushWord(); flushHan()
        return out
    }

    private fun String.normalizeComposed(): String =
        Normalizer.normalize(this, Normalizer.Form.NFC)

    /** Cheap stemmer: ings/ions/ing/ion/ed/es/s suffix stripping (Latin only). */
    fun stem(word: String): String {
        val cps = codePoints(word)
        // Words under five code points or starting with CJK stay as they are: "uses" is unchanged
        // and "opens" becomes "open".
        if (cps.isEmpty() || isCJK(cps[0]) || cps.size < 5) return word
        for (s in STEM_SUFFIXES) {
            if (word.endsWith(s)) return word.substring(0, word.length - s.length)
        }
        return word
    }

    /** Tokens minus stopwords and question words. */
    fun contentTokens(query: String): List<String> =
        tokens(query).filter { it !in STOPWORDS && it !in QUESTION_WORDS }

    /**
     * Unlike tokens, field words keep a Han run whole with no bigrams, and kana characters end a
     * word.
     */
    private fun words(field: String): List<String> {
        val out = mutableListOf<String>()
        val word = mutableListOf<Int>()
        for (c in lower(field)) {
            if (isLatinWord(c) || c in 0x3400..0x9fff) {
                word.add(c)
            } else if (word.isNotEmpty()) {
                out.add(str(word)); word.clear()
            }
        }
        if (word.isNotEmpty()) out.add(str(word))
        return out
    }

    private fun levenshteinAtMostOne(a: String, b: String): Boolean {
        val av = codePoints(a); val bv = codePoints(b)
        // A length gap greater than one already means distance above one, so the dynamic
        // programming is skipped. Otherwise two rolling rows compute the full distance; for
        // example, "meetng" against "meeting" is 1.
        if (abs(av.size - bv.size) > 1) return false
        var prev = IntArray(bv.size + 1) { it }
        for (i in 1..av.size) {
            val cur = IntArray(bv.size + 1)
            cur[0] = i
            for (j in 1..bv.size) {
                val sub = if (av[i - 1] == bv[j - 1]) 0 else 1
                cur[j] = minOf(prev[j] + 1, cur[j - 1] + 1, prev[j - 1] + sub)
            }
            prev = cur
        }
        return prev[bv.size] <= 1
    }

    /**
     * Returns a tiered score. A CJK token scores 1.0 as a substring of the lowercased field. A
     * Latin token scores 1.0 when some field word starts with it, 0.85 when its stem is a word
     * prefix, 0.7 within one edit of a whole word, and 0.6 within one edit between stems.
     */
    fun fieldMatch(field: String, token: String): Double {
        if (field.isEmpty() || token.isEmpty()) return 0.0
        val firstCp = token.codePointAt(0)
        if (isCJK(firstCp)) return if (String(lower(field), 0, lower(field).size).contains(token)) 1.0 else 0.0
        val ws = words(field)
        // Padding with spaces makes " token" match only at a word start: "meet" hits "meeting",
        // but "eting" does not.
        val padded = " " + ws.joinToString(" ") + " "
        if (padded.contains(" $token")) return 1.0
        val stemmed = stem(token)
        if (stemmed != token && padded.contains(" $stemmed")) return 0.85
        val tokLen = token.codePointCount(0, token.length)
        // Fuzzy matching applies only to tokens of five or more code points, so short words never
        // match by edit distance.
        if (tokLen >= 5) {
            val stemLen = stemmed.codePointCount(0, stemmed.length)
            for (w in if (ws.isEmpty()) listOf("") else ws) {
                if (abs(w.codePointCount(0, w.length) - tokLen) <= 1 && levenshteinAtMostOne(w, token)) return 0.7
                val ws2 = stem(w)
                if (ws2.isNotEmpty() && abs(ws2.codePointCount(0, ws2.length) - stemLen) <= 1 && levenshteinAtMostOne(ws2, stemmed)) return 0.6
            }
        }
        return 0.0
    }

    /**
     * The sum of each token's best weighted match is scaled by coverage. With two tokens, a title
     * hit at 10 plus one miss gives 10 × (0.35 + 0.325) = 6.75, while two title hits give 20.
     */
    private fun score(fields: List<Pair<String, Double>>, tokens: List<String>): Double {
        var hits = 0
        var weighted = 0.0
        for (tok in tokens) {
            var best = 0.0
            for ((text, weight) in fields) {
                val s = fieldMatch(text, tok) * weight
                if (s > best) best = s
            }
            if (best > 0) {
                hits++; weighted += best
            }
        }
        if (hits == 0) return 0.0
        return weighted * (0.35 + 0.65 * (hits.toDouble() / tokens.size))
    }

    // ---- Search ----

    private fun initials(text: String): String {
        // Takes the first ASCII letter of each letter run, lowercased, so "Export Meeting Notes"
        // gives "emn". It walks UTF-16 chars, and any non-ASCII letter counts as a boundary.
        val out = StringBuilder()
        var boundary = true
        for (c in text) {
            if (c in 'A'..'Z' || c in 'a'..'z') {
                if (boundary) out.append(c.lowercaseChar()); boundary = false
            } else boundary = true
        }
        return out.toString()
    }

    private fun meetingFields(m: FindMeeting) = listOf(
        m.title to 10.0,
        initials(m.title) to 8.0,
        (m.summary ?: "") to 4.5,
        m.cardQuestions.joinToString(" ") to 3.5,
        m.lines.joinToString(" ") to 2.0,
    )

    /**
     * Both language titles get full weight, so a query in either language can hit the title.
     */
    private fun commandFields(c: FindCommand) = listOf(
        c.title.en to 10.0,
        c.title.zh to 10.0,
        c.aliases to 7.0,
        c.path.en to 3.0,
        c.path.zh to 3.0,
        initials(c.title.en) to 7.0,
    )

    fun search(query: String, meetings: List<FindMeeting>, commands: List<FindCommand>): FindResults {
        val q = query.trim()
        // An empty query is idle mode: it returns the three newest meetings, with ties broken by
        // id, score 0, no snippet and no commands.
        if (q.isEmpty()) {
            return FindResults(
                true,
                meetings.sortedWith(compareByDescending<FindMeeting> { it.startedAtEpochMs }.thenBy { it.id })
                    .take(RECENT_IDLE).map { FindResults.MeetingHit(it, 0.0, null) },
                emptyList(),
                false,
                emptyList(),
            )
        }
        val qTokens = contentTokens(q)
        // A query made only of stopwords or question words returns empty results that are not
        // idle.
        if (qTokens.isEmpty()) {
            return FindResults(false, emptyList(), emptyList(), false, emptyList())
        }
        val firstToken = tokens(q).firstOrNull()
        val isVerb = firstToken != null && firstToken in VERBS
        val qText = q.lowercase()

        val meetingHits = meetings.mapNotNull { m ->
            var s = score(meetingFields(m), qTokens)
            // The phrase bonus needs two or more content tokens, and the title must contain the
            // whole trimmed query, lowercased without NFC.
            if (qTokens.size >= 2 && m.title.lowercase().contains(qText)) s += 14
            if (s > 0) s to m else null
        }.sortedWith(compareByDescending<Pair<Double, FindMeeting>> { it.first }.thenBy { it.second.id })
            .take(MEETING_LIMIT)

        val commandHits = commands.mapNotNull { c ->
            var s = score(commandFields(c), qTokens)
            // The verb bonus only lifts commands that already match, so a verb alone never pulls
            // in a command.
            if (isVerb && s > 0) s += 5
            if (s > 0) s to c else null
        }.sortedWith(compareByDescending<Pair<Double, FindCommand>> { it.first }.thenBy { it.second.id })
            .take(COMMAND_LIMIT)

        // The query is treated as question-like when it starts with a verb or when the top command
        // scores at least as high as the top meeting. A command hit with no meeting hits also
        // qualifies.
        val isQuestionLike = isVerb || (commandHits.isNotEmpty() && (meetingHits.isEmpty() || commandHits[0].first >= meetingHits[0].first))
        return FindResults(
            false,
            meetingHits.map { FindResults.MeetingHit(it.second, it.first, snippet(it.second, qTokens)) },
            commandHits.map { FindResults.CommandHit(it.second, it.first) },
            isQuestionLike,
            qTokens,
        )
    }

    fun snippet(m: FindMeeting, tokens: List<String>): String? {
        // No snippet when a token already matches the title.
        tokens.forEach { token ->
            if (fieldMatch(m.title, token) > 0) return null
        }
        // Candidates come in order: non-blank summary lines, then card questions, then transcript
        // lines. Only a strictly higher hit count replaces the current best, so earlier lines win
        // ties, and null is returned when no line hits.
        val lines = (m.summary ?: "").split("\n").filter { it.isNotBlank() } +
            m.cardQuestions + m.lines
        var best: String? = null
        var bestHits = 0
        for (line in lines) {
            val hits = tokens.count { fieldMatch(line, it) > 0 }
            if (hits > bestHits) {
                bestHits = hits; best = line
            }
        }
        return best?.let { clip(it, tokens) }
    }

    private fun indexOf(needle: IntArray, haystack: IntArray, from: Int = 0): Int {
        // An empty needle returns -1. A start index past the last possible position leaves the
        // loop empty, which also gives -1.
        if (needle.isEmpty() || haystack.size < needle.size) return -1
        for (i in from..(haystack.size - needle.size)) {
            if (needle.indices.all { haystack[i + it] == needle[it] }) return i
        }
        return -1
    }

    private fun clip(text: String, tokens: List<String>): String {
        val cps = codePoints(text)
        val n = cps.size
        // Text within the limit is returned whole. Longer text is windowed around the earliest
        // match of any token, using stems for Latin tokens so a suffixed query still finds the
        // base form.
        if (n <= SNIPPET_MAX) return text
        val lc = lower(text)
        var first = n
        for (tok in tokens) {
            val t = if (isCJK(tok.codePointAt(0))) tok else stem(tok)
            val idx = indexOf(codePoints(t), lc)
            if (idx in 0 until first) first = idx
        }
        if (first == n) first = 0
        // Example: with n = 300 and a first match at 200, start = min(160, 180) = 160 and end =
        // 280, with ellipses on both sides. When no token is found, the window starts at 0.
        val start = max(0, min(first - SNIPPET_LEAD, n - SNIPPET_MAX))
        val end = min(start + SNIPPET_MAX, n)
        return (if (start > 0) "\u2026" else "") +
            String(cps, start, end - start) +
            (if (end < n) "\u2026" else "")
    }

    private fun isWord(cp: Int) = isLatinWord(cp) || cp == '_'.code

    /**
     * Spans are code-point offsets into the text, which is valid because lower keeps one output
     * code point per input code point.
     */
    fun highlightSpans(text: String, tokens: List<String>): List<FindSpan> {
        val lc = lower(text)
        val spans = mutableListOf<FindSpan>()
        for (tok in tokens) {
            if (tok.isEmpty()) continue
            val needle = codePoints(tok)
            var i = 0
            while (true) {
                val hit = indexOf(needle, lc, i)
                if (hit < 0) break
                // CJK matches are marked exactly where they occur. A Latin match counts only when
                // it follows the text start or a non-word character, where underscore counts as a
                // word character.
                if (isCJK(needle[0])) {
                    spans.add(FindSpan(hit, hit + needle.size))
                } else if (hit == 0 || !isWord(lc[hit - 1])) {
                    // For Latin tokens, mark only matches at a word start, extended to the word's end.
                    var end = hit + needle.size
                    while (end < lc.size && isWord(lc[end])) end++
                    spans.add(FindSpan(hit, end))
                }
                // Advancing by one instead of by the needle length also finds overlapping matches.
                i = hit + 1
            }
        }
        spans.sortWith(compareBy({ it.start }, { it.end }))
        val merged = mutableListOf<FindSpan>()
        for (s in spans) {
            val last = merged.lastOrNull()
            // Spans are sorted first so that overlapping or touching spans can be merged in one
            // pass: [0,4) and [4,8) become [0,8).
            if (last != null && s.start <= last.end) {
                merged[merged.size - 1] = FindSpan(last.start, max(last.end, s.end))
            } else {
                merged.add(s)
            }
        }
        return merged
    }
}
