/*
 * Animates the grid to the last filtered key, but only when the list size is one past a multiple
 * of six.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.State
import top.cydatec.android.client.ui.viewmodel.KeyTestUIState

internal suspend fun scrollToLatestKey(
    listState: LazyGridState,
    uiState: State<KeyTestUIState>,
) {
    // For example, 7 keys gives 7 % 6 == 1 and scrolls to index 6, while 8 keys does nothing.
    if (uiState.value.filterKeyList.size % 6 == 1) {
        val index = uiState.value.filterKeyList.size - 1
        listState.animateScrollToItem(index)
    }
}
