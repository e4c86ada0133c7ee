/*
 * Downloads an official profile, then signals the profile change and shows a short success toast,
 * in that order within one coroutine.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import android.content.Context
import android.widget.Toast
import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.MacroProfile
import top.cydatec.android.client.ui.viewmodel.MacroProfilesViewModel

/**
 * - 下载官方方案，通知配置方案变更并提示下载成功。
 */
internal suspend fun downloadOfficialProfileAndNotify(
    viewModel: MacroProfilesViewModel,
    profile: MacroProfile,
    onProfileChanged: () -> Unit,
    context: Context
) {
    viewModel.downloadOfficialProfile(profile)
    onProfileChanged()
    // Reached only when the download call returns without throwing.
    Toast.makeText(
        context,
        context.getString(R.string.text_official_profile_download_success),
        Toast.LENGTH_SHORT
    ).show()
}
