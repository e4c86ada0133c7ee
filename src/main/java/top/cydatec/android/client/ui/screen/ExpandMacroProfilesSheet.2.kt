package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

/**
 * Suspends, so it must be called from a coroutine.
 */
suspend fun expandMacroProfilesSheet(state: BottomSheetState) {
    state.expand()
}
