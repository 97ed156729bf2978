/*
 * Renders one row of a lazy list of translated lines: the list and language code are fixed at
 * construction, and each call shows SubtitleRow for the line at the given index.
 */
package dev.elrovel.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import dev.elrovel.core.TranslatedLine

/**
 * Lazy list item content: shows the subtitle row of the line at the given index.
 */
class HalfItemContent(
    private val items: List<TranslatedLine>,
    private val languageCode: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index refers to the list captured at construction; scope is not used here.
        val line = items[index]
        SubtitleRow(line, languageCode)
    }
}
