/*
 * Refreshes profiles first, so the profiles sheet expands only after the suspending refresh
 * returns.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState
import top.cydatec.android.client.ui.viewmodel.MTDMacroViewModel

private suspend fun refreshProfilesAndExpand(model: MTDMacroViewModel, profilesSheet: BottomSheetState) {
    model.refreshProfile()
    profilesSheet.expand()
}
