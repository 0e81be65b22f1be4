/*
 * Maps a list index to the content type computed for items[index].
 */
package cz.melvavio.orischat.ui

private class ItemContentTypeSelector(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
