package dev.elrovel.android

/** Default content type of a LazyList `items` call: null for every item. */
object DefaultItemContentType : (Any) -> Any? {
    /**
     * The item is ignored, so every item yields the same null type.
     */
    override fun invoke(item: Any) = null
}
