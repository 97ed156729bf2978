package dev.elrovel.android

import dev.elrovel.core.TranslatedLine

/** Maps an item index to the content type of the item at that index. */
class HalfItemContentType(
    private val contentType: (TranslatedLine) -> Any?,
    private val items: List<TranslatedLine>,
) : (Int) -> Any? {
    /**
     * Index must be within items, otherwise list access throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
