/*
 * Renames the profile held in the editing state, or creates a new one when that state is null,
 * then signals the change.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.runtime.MutableState
import top.cydatec.android.client.data.model.MacroProfile
import top.cydatec.android.client.ui.viewmodel.MacroProfilesViewModel
import java.util.UUID

/**
 * - 保存编辑后的方案（重命名或新建）。
 */
internal suspend fun saveEditedProfile(
    editingProfile: MutableState<MacroProfile?>,
    viewModel: MacroProfilesViewModel,
    name: String,
    onProfileChanged: () -> Unit
) {
    if (editingProfile.value != null) {
        viewModel.updateProfile(editingProfile.value!!.copy(name = name))
    } else {
        // A new profile gets an uppercased random UUID as its identifier and an empty list.
        viewModel.insertProfile(MacroProfile(UUID.randomUUID().toString().uppercase(), name, emptyList()))
    }
    onProfileChanged()
}
