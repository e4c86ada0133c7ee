/*
 * Asks the view model to share a profile and forwards the returned profile to the share callback.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import top.cydatec.android.client.data.model.MacroProfile
import top.cydatec.android.client.ui.viewmodel.MacroProfilesViewModel

/**
 * - 分享方案，成功时将结果交给分享回调。
 */
internal suspend fun shareProfileAndNotify(
    viewModel: MacroProfilesViewModel,
    profile: MacroProfile,
    onClickShare: (MacroProfile) -> Unit
) {
    // A null result skips the callback.
    viewModel.shareProfile(profile)?.let {
        onClickShare(it)
    }
}
