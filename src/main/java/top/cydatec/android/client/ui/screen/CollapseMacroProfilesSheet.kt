package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

/**
 * Suspends the caller until collapse() returns; call it from a coroutine.
 */
private suspend fun collapseMacroProfilesSheet(
    sheetState: BottomSheetState,
) = sheetState.collapse()
