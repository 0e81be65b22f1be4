/*
 * Adapts a per-item key function to lookups by index.
 */
package cz.melvavio.orischat.ui

private class LazyItemKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
