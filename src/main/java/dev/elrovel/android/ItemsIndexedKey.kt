/*
 * Adapts a two-argument key function to the index-only form a lazy list calls, reading the item
 * from the captured list.
 */
package dev.elrovel.android

class ItemsIndexedKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    /**
     * The key function gets both the index and the item at that index.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
