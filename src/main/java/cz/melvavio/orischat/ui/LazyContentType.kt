/*
 * Adapts a per-item content-type function to lookups by index.
 */
package cz.melvavio.orischat.ui

private class LazyContentType(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
