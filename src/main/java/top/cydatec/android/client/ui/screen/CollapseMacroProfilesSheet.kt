/*
 * Suspends until the macro profiles sheet's collapse call returns; needs a coroutine.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

internal suspend fun collapseMacroProfilesSheet(macroProfilesSheetState: BottomSheetState) {
    macroProfilesSheetState.collapse()
}
