package dev.elrovel.android

import kotlin.jvm.internal.Lambda

class ItemsIndexedTypeLambda(private val items: List<Any?>) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        // The item is still indexed, so an out-of-range index throws. The content type is always
        // null.
        items[p1]

        return null
    }
}
