/*
 * Content-type function for indexed lazy items that bounds-checks the index yet gives every item
 * one shared type.
 */
package dev.elrovel.android

class ItemsIndexedContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is still indexed, so an out-of-range index throws. The content type is always
        // null.
        items[index]

        return null
    }
}
