package dev.elrovel.android

import dev.elrovel.core.TranslatedLine

/**
 * Maps an item index to the key of the item at that index.
 */
class HalfItemKey(
    private val key: (TranslatedLine) -> Any,
    private val items: List<TranslatedLine>,
) : (Int) -> Any {
    /**
     * Index must be within items; the key function must yield unique keys.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
