package dev.elrovel.core

/**
 * 按语言码归位的字幕行。
 * [textByLanguage] 以语言码为键。
 */
data class TranslatedLine(
    val id: String,
    val sourceLanguage: String?,
    val textByLanguage: Map<String, String>,
    val speaker: String? = null,
) {
    /**
     * Null when no text is stored under this language code.
     */
    fun textIn(language: String): String? = textByLanguage[language]
}
