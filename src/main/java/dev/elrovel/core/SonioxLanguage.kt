/*
 * Lookup table of recognised language codes. all pairs each code with its English name, and
 * isSupported and named search that list. The display functions ask Locale for names in other
 * languages.
 */
package dev.elrovel.core

import java.util.Locale

/**
 * The languages the realtime STT service recognises and translates, by code. Names come from
 * [Locale], so they need no table of their own.
 */
object SonioxLanguage {
    data class Entry(val code: String, val englishName: String)

    private val CODES = listOf(
        "af", "sq", "ar", "az", "eu", "be", "bn", "bs", "bg", "ca", "zh", "hr", "cs", "da", "nl",
        "en", "et", "fi", "fr", "gl", "de", "el", "gu", "he", "hi", "hu", "id", "it", "ja", "kn",
        "kk", "ko", "lv", "lt", "mk", "ms", "ml", "mr", "no", "fa", "pl", "pt", "pa", "ro", "ru",
        "sr", "sk", "sl", "es", "sw", "sv", "tl", "ta", "te", "th", "tr", "uk", "ur", "vi", "cy",
    )

    /**
     * Built once, when the object loads. For example, "zh" becomes Entry("zh", "Chinese").
     */
    val all: List<Entry> = CODES.map { Entry(it, Locale.forLanguageTag(it).getDisplayLanguage(Locale.ENGLISH)) }

    fun isSupported(code: String): Boolean = named(code) != null

    /**
     * A linear, case-sensitive search over the 60 entries. An unknown code gives null.
     */
    fun named(code: String): Entry? = all.firstOrNull { it.code == code }

    /** The language's name as shown to a user whose interface language is [uiWire]. */
    fun displayName(code: String, uiWire: String): String =
        Locale.forLanguageTag(code).getDisplayLanguage(Locale.forLanguageTag(uiWire)).ifEmpty { code }

    /** The language's name in the language itself. */
    fun nativeDisplayName(code: String): String = displayName(code, code)
}
