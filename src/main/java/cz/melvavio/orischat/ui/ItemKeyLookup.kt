/*
 * Turns a per-item key function into a per-index one via items[index].
 */
package cz.melvavio.orischat.ui

class ItemKeyLookup(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
