package dev.elrovel.core

/**
 * Soniox translation mode. [None] applies no translation (original tokens only); the
 * language cases request translation.
 */
sealed interface SonioxTranslationMode {
    /** No translation. */
    data object None : SonioxTranslationMode
    /** One-way translation into [targetLanguage]. */
    data class OneWay(val targetLanguage: String) : SonioxTranslationMode
    /** Two-way translation between [languageA] and [languageB]. */
    data class TwoWay(val languageA: String, val languageB: String) : SonioxTranslationMode
}
