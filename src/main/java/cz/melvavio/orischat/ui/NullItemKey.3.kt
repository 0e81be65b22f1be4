package cz.melvavio.orischat.ui

/**
 * Key function giving null for every item, so no item gets a stable key.
 */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
