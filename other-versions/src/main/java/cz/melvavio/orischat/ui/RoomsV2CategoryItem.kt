/*
 * Renders the category at a lazy-list index as a filter chip. The chip is selected when
 * selectedCategoryId of the shared categoryId state equals that category's id.
 */
package cz.melvavio.orischat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

import cz.melvavio.orischat.data.RoomCategory

class RoomsV2CategoryItem(
    private val items: List<RoomCategory>,
    private val categoryId: MutableIntState,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        val selected = selectedCategoryId(categoryId) == category.id
        // The click handler is remembered per categoryId and category, so recompositions reuse it
        // until either of them changes.
        val onClick = remember(categoryId, category) { categoryClickAction(category, categoryId) }
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = { RoomsV2CategoryLabel(category) }
        )
    }
}
