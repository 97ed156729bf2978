package dev.elrovel.core.archive

import dev.elrovel.core.AppLanguage

/**
 * Stored keys and decoding for the chosen summary format and summary language.
 */
object SummaryPreferences {
    const val FORMAT_KEY = "moqi.summary.format.v1"
    const val LANGUAGE_KEY = "moqi.summary.language.v1"

    /**
     * An unknown or missing stored value is the default rather than an error.
     */
    fun format(stored: String?): SummaryFormat = SummaryFormat.fromWire(stored) ?: SummaryFormat.DEFAULT

    /**
     * An unknown or missing stored value falls back to [appLanguage].
     */
    fun language(stored: String?, appLanguage: AppLanguage): AppLanguage =
        AppLanguage.fromWire(stored) ?: appLanguage
}
