/*
 * Renders the lazy-list row for the profile at an index, sending row clicks to the profile
 * callback and passing the other callbacks through.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import top.cydatec.android.client.data.model.MacroProfile
import top.cydatec.android.client.ui.viewmodel.MacroProfilesUIState

@Composable
internal fun LazyItemScope.MacroProfileListItemContent(
    index: Int,
    items: List<MacroProfile>,
    onClickProfile: (MacroProfile) -> Unit,
    uiState: MacroProfilesUIState,
    onClickRename: (MacroProfile) -> Unit,
    onClickDelete: (MacroProfile) -> Unit,
    onClickShare: (MacroProfile) -> Unit
) {
    val item = items[index]
    // Keyed on callback and item, so the click lambda survives recompositions until either of them
    // changes.
    val onClick = remember(onClickProfile, item) { ProfileClickAction(onClickProfile, item) }

    // A row is selected when its identifier matches the selected profile; a null selection marks
    // no row.
    MacroProfileListItem(
        modifier = Modifier.clickable(onClick = onClick),
        profile = item,
        isSelected = uiState.selectedProfile?.identifier == item.identifier,
        onClickRename = onClickRename,
        onClickDelete = onClickDelete,
        onClickShare = onClickShare
    )
}
