package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

/**
 * Can only be called from a coroutine, because this wrapper is declared suspend.
 */
suspend fun expandMacroProfilesSheet(macroProfilesSheetState: BottomSheetState) {
  macroProfilesSheetState.expand()
}
