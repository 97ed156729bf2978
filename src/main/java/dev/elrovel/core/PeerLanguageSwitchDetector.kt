package dev.elrovel.core

/**
 * Watches final ASR turns for a repeated out-of-route language in a
 * two-language Soniox translation mode. When the same language code — one
 * *outside* the route, matched either exactly or by its base code — is
 * reported on [threshold] distinct final turns in a row, it returns that
 * language; [nextRoute] turns it into a new route.
 *
 * Hysteresis: a single spurious reading never switches — it needs
 * [threshold] consecutive readings, and the streak resets whenever either
 * configured route language is heard.
 */
class PeerLanguageSwitchDetector(threshold: Int = 2) {
    /**
     * Values below 1 become 1, so one final turn can then trigger a switch.
     */
    val threshold = maxOf(1, threshold)
    private val countedIds = mutableSetOf<String>()
    private var streakLanguage: String? = null
    private var streakCount = 0
    private var reported: String? = null

    /**
     * Record a token for the utterance [id]. Only final tokens in a two-way
     * mode count, and each out-of-route utterance contributes to the streak
     * once. Returns a new language code when [threshold] consecutive final
     * turns have reported the same non-route language; `null` otherwise
     * (including after the language has already been reported once).
     */
    fun observe(
        id: String,
        language: String?,
        isFinal: Boolean,
        mode: SonioxTranslationMode,
    ): String? {
        if (!isFinal) return null
        val current = (mode as? SonioxTranslationMode.TwoWay) ?: return null
        if (language == null) return null
        // Matching by base code means "pt-BR" counts as in-route when the route holds "pt".
        val base = canonicalize(
            language,
            listOf(current.languageA, current.languageB),
        )
        val inRoute = base == current.languageA || base == current.languageB
        // Hearing a route language also clears reported, so the same foreign language can be
        // reported again later.
        if (inRoute) {
            streakLanguage = null
            streakCount = 0
            reported = null
            return null
        }
        // A second final token with an already counted id never extends the streak; ids are only
        // forgotten by reset().
        if (!countedIds.add(id)) return null
        if (streakLanguage == base) {
            streakCount++
        } else {
            // A different out-of-route language restarts the count at 1 rather than adding to it.
            streakLanguage = base
            streakCount = 1
        }
        // The reported check stops repeats: with threshold 2, "fr" twice returns "fr", and a third
        // "fr" turn returns null.
        if (streakCount >= threshold && reported != base) {
            reported = base
            return base
        }
        return null
    }

    /** Forget the current streak and the utterances seen so far. */
    fun reset() {
        streakLanguage = null
        streakCount = 0
        reported = null
        countedIds.clear()
    }

    companion object {
        /**
         * Returns a two-way route pairing [detected] with the current
         * `languageB` when [detected] is neither side of [current]; `null`
         * when [current] isn't two-way or already contains [detected].
         *
         * ```kotlin
         * val route = nextRoute(SonioxTranslationMode.TwoWay("en", "zh"), "fr")
         * assertEquals(SonioxTranslationMode.TwoWay("fr", "zh"), route)
         * ```
         */
        fun nextRoute(
            current: SonioxTranslationMode,
            detected: String,
        ): SonioxTranslationMode? {
            val route = (current as? SonioxTranslationMode.TwoWay) ?: return null
            return if (
                detected != route.languageB &&
                detected != route.languageA
            ) {
                // Only languageA is replaced; languageB is kept as the fixed side.
                SonioxTranslationMode.TwoWay(detected, route.languageB)
            } else {
                null
            }
        }

        /**
         * When the full code (e.g. `pt-BR`) is not in [known] but its base
         * code (`pt`) is, the base code wins. Otherwise the full code is
         * kept.
         */
        fun canonicalize(language: String, known: List<String>): String {
            // An empty known list disables base-code matching entirely.
            if (known.isEmpty() || language in known) return language
            val base = language.substringBefore('-')
            return if (base in known) base else language
        }
    }
}
