package dev.elrovel.android

/** A LazyList item's key, from the `items` key lambda applied to the item at the index. */
class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An index outside items throws, and keys must be unique within the list.
     */
    override fun invoke(index: Int) = key(items[index])
}
