/*
 * Collapses the profiles bottom sheet; the caller suspends until collapse returns.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

private suspend fun collapseProfilesSheet(profilesSheet: BottomSheetState) {
    profilesSheet.collapse()
}
