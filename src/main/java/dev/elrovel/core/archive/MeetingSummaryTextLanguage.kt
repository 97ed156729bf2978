/*
 * Classifies text as zh or en by counting Han code points against other alphabetic code points.
 * That result then decides whether a passage needs translating toward the UI language. The ratio
 * threshold comes from MeetingSummaryTranslationCorpus.
 */
package dev.elrovel.core.archive

/**
 * 从**文本本身**判文字落在中文还是英文。按码点遍历文本。
 */
object MeetingSummaryTextLanguage {
    /**
     * 这段文字落在 zh/en 哪边。`null` = 说不清(没有汉字也没有字母),留给调用方处理。
     * 汉字占比达到 [MeetingSummaryTranslationCorpus.hanRatioThreshold] 就算中文。
     */
    fun detect(text: String): String? {
        var han = 0
        var letters = 0
        var i = 0
        while (i < text.length) {
            val c = text.codePointAt(i)
            i += Character.charCount(c)
            // Han is tested first; digits, spaces and punctuation count toward neither tally.
            if (isHan(c)) han++ else if (Character.isAlphabetic(c)) letters++
        }
        val total = han + letters
        if (total == 0) return null
        // Example: "Hello 世界" has 2 Han and 5 letters, a ratio of about 0.29, which is then
        // compared against the threshold.
        return if (han.toDouble() / total >= MeetingSummaryTranslationCorpus.hanRatioThreshold) "zh" else "en"
    }

    /**
     * 这段该不该翻,翻成什么——`null` 表示不翻。
     *
     * 目标是 [uiLanguage] 对应的 zh/en;文本判不出语言,或已经落在目标那边时不翻。
     */
    fun translationTarget(text: String, uiLanguage: String): String? {
        val target = if (MeetingSummaryPromptCorpus.isEn(uiLanguage)) "en" else "zh"
        val seen = detect(text) ?: return null
        return if (seen != target) target else null
    }

    private fun isHan(cp: Int): Boolean =
        cp in 0x4E00..0x9FFF || cp in 0x3400..0x4DBF
}
