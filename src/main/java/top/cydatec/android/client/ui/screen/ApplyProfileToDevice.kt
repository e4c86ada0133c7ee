/*
 * Applies a stored touch-mapping profile to the device. It passes only the profile's mappings,
 * along with the repository, to MappingApplyHelper, so it must run inside a coroutine.
 */
package top.cydatec.android.client.ui.screen

import android.content.Context
import top.cydatec.android.client.data.model.GMTouchMappingProfile
import top.cydatec.android.client.data.repositories.GMacroProfileRepository
import top.cydatec.android.client.utils.MappingApplyHelper

internal suspend fun applyProfileToDevice(
    context: Context,
    repository: GMacroProfileRepository,
    profile: GMTouchMappingProfile
) {
    MappingApplyHelper.applyMappingToDevice(
        context,
        repository,
        profile.mappings
    )
}
