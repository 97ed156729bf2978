package dev.elrovel.android

/**
 * Default content type for lazy list items: null for every item.
 */
object HalfItemDefaultContentType : (Any?) -> Nothing? {
    /**
     * Every item shares the null type, so compositions are reusable across items.
     */
    override fun invoke(item: Any?): Nothing? = null
}
