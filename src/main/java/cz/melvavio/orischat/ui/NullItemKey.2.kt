package cz.melvavio.orischat.ui

/** Pro každou položku seznamu vrací null. */
object NullItemKey : (Any?) -> Any? {
    /**
     * A null key leaves items keyed by their position in the list.
     */
    override fun invoke(item: Any?) = null
}
