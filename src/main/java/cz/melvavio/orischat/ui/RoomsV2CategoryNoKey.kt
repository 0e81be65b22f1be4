/*
 * Key function that ignores its item and always returns null.
 */
package cz.melvavio.orischat.ui

object RoomsV2CategoryNoKey : ((Any?) -> Any?) { override fun invoke(item: Any?) = null }
