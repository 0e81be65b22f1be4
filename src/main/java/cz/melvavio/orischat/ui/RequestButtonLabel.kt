/*
 * A button label that shows "Přijmout" when incoming is true and "Zrušit žádost" otherwise; as a
 * RowScope extension it fits a row content slot.
 */
package cz.melvavio.orischat.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class RequestButtonLabel(
    private val incoming: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (incoming) "Přijmout" else "Zrušit žádost")
    }
}
