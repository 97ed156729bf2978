package dev.elrovel.android

import kotlin.jvm.internal.Lambda

class ItemsIndexedKeyLambda(private val key: (Int, Any?) -> Any, private val items: List<Any?>) :
    Lambda<Any>(1),
    (Int) -> Any {
    /**
     * The key function gets both the index and the item at that index.
     */
    override fun invoke(p1: Int): Any = key(p1, items[p1])
}
