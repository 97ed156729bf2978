package dev.elrovel.android

import dev.elrovel.core.LocalizedText

/**
 * Bilingual copy for the language-selection screen.
 */
object ModeSelectionCopy {
    /**
     * The file-open failure, with the cause appended when one is known.
     */
    fun cannotOpenFile(cause: String?): LocalizedText =
        if (cause == null) LocalizedText("打不开这个文件", "Can't open this file")
        else LocalizedText("打不开这个文件：$cause", "Can't open this file: $cause")

    /**
     * The placeholder and the empty result (next line) are one search field's two states.
     */
    val searchLanguages = LocalizedText("搜索语言", "Search languages")

    /**
     * Shown when the search text matches no language.
     */
    val noMatchingLanguage = LocalizedText("没有匹配的语言", "No matching languages")
}
