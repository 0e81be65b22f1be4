/*
 * Key function that ignores its item and always returns null.
 */
package cz.melvavio.orischat.ui

object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
