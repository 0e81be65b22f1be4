/*
 * Shows one chip in a lazy list of gender options, where the pair holds the stored value first and
 * its label second.
 */
package cz.melvavio.orischat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun LazyItemScope.GenderChipItem(
    pair: Pair<String, String>,
    genderState: MutableState<String>,
) {
    FilterChip(
        selected = genderState.value == pair.first,
        onClick = { genderState.value = pair.first },
        label = { Text(pair.second) },
    )
}
