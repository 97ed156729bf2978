/*
 * Places a subtitle line's original and translated text under language codes according to the
 * routing. toTranslatedLine fills one map per line, and textIn reads it back, returning null for a
 * code that is absent.
 */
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
    fun textIn(language: String): String? = textByLanguage[language]
}

/**
 * 把一条 [SubtitleLine] 加工成 [TranslatedLine]，将原文与译文按语言码归位：
 * - **双指向**（语言 A ↔ B）：原文落 `sourceLanguage`(缺省记 A)；译文(若有)落另一侧。
 * - **单指向**：译文(若有)落目标语；原文语言已知且非目标语时原文落该语言；
 *   无译文时原文落 `sourceLanguage`，缺省记目标语。
 */
fun SubtitleLine.toTranslatedLine(id: String, routing: SubtitleRouting): TranslatedLine {
    val m = mutableMapOf<String, String>()
    val src = sourceLanguage

    when (routing) {
        is SubtitleRouting.Pair -> {
            val a = src ?: routing.languageA
            // Example: with A=zh and B=en, source fr gives a=fr, so the translation lands under
            // zh.
            val b = if (a == routing.languageA) routing.languageB else routing.languageA
            m[a] = text // 原文
            translation?.takeIf(String::isNotBlank)?.let { m[b] = it } // 译文
        }

        is SubtitleRouting.OneWay -> {
            // Example: with target en and source en, a line that has a translation keeps only the
            // translation, and the original text is not stored.
            translation?.takeIf(String::isNotBlank)?.let { m[routing.target] = it }
            // 原文语言已知且非目标语 → 原文落该语言
            if (src != null && src != routing.target) {
                m[src] = text
            } else if (translation.isNullOrBlank()) {
                // 无译文：原文落原文语言，缺省记目标语
                m[src ?: routing.target] = text
            }
        }
    }

    return TranslatedLine(
        id = id,
        sourceLanguage = src,
        textByLanguage = m,
        speaker = speaker,
    )
}
