package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.MacroProfile
import top.cydatec.android.client.ui.viewmodel.MacroProfilesUIState

// Confirm button of the edit dialog; only enabled while the entered name is not blank.
@Composable
private fun MacroProfileEditConfirmButton(
    showDialog: MutableState<Boolean>,
    nameState: MutableState<String>,
    onConfirm: (String) -> Unit
) {
    Button(
        onClick = { MacroProfileEditConfirm(showDialog, nameState, onConfirm) },
        enabled = MacroProfileEditDialogText(nameState).isNotBlank()
    ) {
        Text(text = stringResource(R.string.macro_profile_rename_confirm))
    }
}

/**
 * Passes the dialog text on without its own blank check; that check lives only in the button's
 * enabled flag.
 */
private fun MacroProfileEditConfirm(
    showDialog: MutableState<Boolean>,
    nameState: MutableState<String>,
    onConfirm: (String) -> Unit
) {
    // The callback runs before the dialog closes, so if it throws, the dialog stays open with the
    // entered name kept.
    onConfirm(MacroProfileEditDialogText(nameState))
    showDialog.value = false
}

@Composable
fun MacroProfilesList(
    modifier: Modifier = Modifier,
    uiState: MacroProfilesUIState = MacroProfilesUIState(),
    onClickProfile: (MacroProfile) -> Unit = {},
    onClickAdd: () -> Unit = {},
    onClickRename: (MacroProfile) -> Unit = {},
    onClickDelete: (MacroProfile) -> Unit = {},
    onClickShare: (MacroProfile) -> Unit = {}
) {
    LazyColumn(
        modifier = modifier
    ) {
        items(uiState.profiles) { profile ->
            MacroProfileListItem(
                profile = profile,
                onClickProfile = onClickProfile,
                state = uiState,
                onClickRename = onClickRename,
                onClickDelete = onClickDelete,
                onClickShare = onClickShare
            )
        }

        // Trailing entry for adding a new profile
        item {
            // Always rendered after the profiles, so an empty profile list still shows this entry.
            MacroProfileAdd(modifier = Modifier, onClick = onClickAdd)
        }
    }
}
