/*
 * Stateless singleton returning null for every item it receives, whatever its type.
 */
package cz.melvavio.orischat.ui

private object NullItemLambda : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
