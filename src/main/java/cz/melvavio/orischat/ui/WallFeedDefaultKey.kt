/*
 * A key function that ignores its argument and always returns null.
 */
package cz.melvavio.orischat.ui

object WallFeedDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
