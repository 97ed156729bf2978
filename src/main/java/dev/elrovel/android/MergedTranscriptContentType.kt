/*
 * Looks up the item at an index and returns the content type the given lambda assigns it.
 */
package dev.elrovel.android

private class MergedTranscriptContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
