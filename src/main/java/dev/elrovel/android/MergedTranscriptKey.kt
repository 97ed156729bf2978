/*
 * Looks up the item at an index and returns the key the given lambda assigns it.
 */
package dev.elrovel.android

private class MergedTranscriptKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
