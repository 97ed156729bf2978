package dev.elrovel.android

/** A LazyList item's content type, from the `items` content type lambda applied to the item at the index. */
class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException, and a null type is allowed.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
