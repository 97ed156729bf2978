package dev.elrovel.core

import java.text.BreakIterator

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Pure noise filter for interim speech recognition results.
 *
 * Decides whether to fetch a card suggestion for a short-pause recognition
 * result.
 */
object AutoTriggerNoiseFilter {

    /** Minimum milliseconds between successive card requests. */
    const val MINIMUM_INTERVAL_MS: Long = 4_000
    /** Minimum milliseconds between successive card requests when remote text contains a question mark. */
    const val QUESTION_INTERVAL_MS: Long = 3_000
    /** Quiet period (ms). */
    const val QUIET_PERIOD_MS: Long = 3_000
    /** Shortened quiet period (ms). */
    const val FAST_PATH_QUIET_PERIOD_MS: Long = 1_000
    /** Text without a question mark of at least this many Unicode grapheme clusters is always suggested. */
    const val SHORT_TEXT_THRESHOLD: Int = 15

    /**
     * A trailing `?` (half-width) or `？` (full-width) in `accumulatedRemoteText`
     * means the user finished a question — skip the quiet period entirely.
     */
    fun shouldSkipQuietPeriod(accumulatedRemoteText: String): Boolean {
        val last = accumulatedRemoteText.trim().lastOrNull() ?: return false
        return last == '?' || last == '？'
    }

    /**
     * Rate-limit check: returns `true` when enough time has elapsed since
     * the last card request. When `msSinceLastCard` is `null` (no prior
     * request), always returns `true`.
     *
     * When `newRemoteText` contains `?` or `？`, uses
     * [QUESTION_INTERVAL_MS] (3 s) instead of [MINIMUM_INTERVAL_MS] (4 s).
     */
    fun rateLimitAllows(newRemoteText: String, msSinceLastCard: Long?): Boolean {
        val ms = msSinceLastCard ?: return true
        val interval = if (newRemoteText.contains('?') || newRemoteText.contains('？')) {
            QUESTION_INTERVAL_MS
        } else {
            MINIMUM_INTERVAL_MS
        }
        return ms >= interval
    }

    /**
     * Returns `true` if the filter should allow a card suggestion for
     * [newRemoteText].
     *
     * Blocks in order:
     * 1. Blank text.
     * 2. Backchannel (acknowledgement words, no question words).
     * 3. Text without `?` or `？`, shorter than [SHORT_TEXT_THRESHOLD] graphemes,
     *    that is exactly an acknowledgement phrase.
     */
    fun shouldSuggest(newRemoteText: String): Boolean {
        val text = newRemoteText.trim()
        if (text.isEmpty()) return false
        if (isBackchannel(text)) return false

        val hasQuestion = text.contains('?') || text.contains('？')
        if (!hasQuestion && graphemeCount(text) < SHORT_TEXT_THRESHOLD &&
            ACKNOWLEDGEMENT_PHRASES.contains(normalize(text))) return false

        return true
    }

    /**
     * Returns `true` if there are no sentences or every sentence is a short
     * acknowledgement starting with a known lead word.
     * Questions and contrast words override the backchannel classification.
     */
    fun isBackchannel(text: String): Boolean {
        val sentences = text
            .split(*SENTENCE_SEPARATORS)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        if (sentences.isEmpty()) return true

        return sentences.all { sentence ->
            val normalized = normalize(sentence)
            val words = normalized.split(' ', '\t')
                .map { word -> word.trim { !it.isLetterOrDigit() } }
                .filter { it.isNotEmpty() }
            val leadWord = words.firstOrNull() ?: return@all false
            val isShortAck = words.size <= BACKCHANNEL_MAX_WORDS_PER_SENTENCE &&
                leadWord in ACKNOWLEDGEMENT_LEAD_WORDS
            if (!isShortAck) return@all false
            // Question or contrast word escapes backchannel classification.
            words.none { it in CONTRAST_OR_INTERROGATIVE_WORDS }
        }
    }

    /** Lowercase and trim leading/trailing punctuation from [text]. */
    fun normalize(text: String): String =
        text.lowercase().trim { !it.isLetterOrDigit() }

    private val SENTENCE_SEPARATORS = charArrayOf('.', '!', '?', ';', '\n', '。', '！', '？', '；', '，', '、')

    const val BACKCHANNEL_MAX_WORDS_PER_SENTENCE = 4

    // Shared word sets loaded from auto-trigger-wordsets.json.
    // Each set is lazily initialised on first access:
    // a single JSON parse, then hash lookups at runtime.

    private val wordSets: Map<String, List<String>> by lazy {
        Json.decodeFromString(
            MapSerializer(String.serializer(), ListSerializer(String.serializer())),
            loadResource("/auto-trigger-wordsets.json"),
        )
    }

    /**
     * Complete acknowledgement phrases that should NOT trigger requests.
     * Checked against the full normalized text (exact match).
     */
    val ACKNOWLEDGEMENT_PHRASES: Set<String> by lazy {
        wordSets.getValue("acknowledgement_phrases").toSet()
    }

    /**
     * Question or contrast words that must NOT be filtered.
     * If any of these appear in a sentence's words, the sentence is not a backchannel.
     */
    val CONTRAST_OR_INTERROGATIVE_WORDS: Set<String> by lazy {
        wordSets.getValue("contrast_or_interrogative_words").toSet()
    }

    /**
     * Filler lead words derived from [ACKNOWLEDGEMENT_PHRASES] (first token of each)
     * plus additional fillers not present as standalone phrases.
     * Used during backchannel detection.
     */
    val ACKNOWLEDGEMENT_LEAD_WORDS: Set<String> by lazy {
        ACKNOWLEDGEMENT_PHRASES.mapNotNull { it.split(' ', '\t').firstOrNull() }.toSet() +
            wordSets.getValue("lead_word_extras").toSet()
    }

    /** Returns the number of Unicode grapheme clusters in [text]. */
    fun graphemeCount(text: String): Int {
        val iter = BreakIterator.getCharacterInstance()
        iter.setText(text)
        var count = 0
        while (iter.next() != BreakIterator.DONE) count++
        return count
    }
}
