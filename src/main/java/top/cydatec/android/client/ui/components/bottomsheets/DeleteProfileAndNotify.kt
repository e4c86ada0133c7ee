/*
 * Deletes a profile through the view model, then fires the change callback once the suspending
 * deletion call has returned.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import top.cydatec.android.client.data.model.MacroProfile
import top.cydatec.android.client.ui.viewmodel.MacroProfilesViewModel

/**
 * - 执行删除并通知配置方案变更。
 */
internal suspend fun deleteProfileAndNotify(
    viewModel: MacroProfilesViewModel,
    profile: MacroProfile,
    onProfileChanged: () -> Unit
) {
    viewModel.deleteProfile(profile)
    onProfileChanged()
}
