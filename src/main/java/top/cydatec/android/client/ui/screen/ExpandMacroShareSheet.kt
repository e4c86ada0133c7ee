package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

/**
 * Suspending wrapper, so it runs in a coroutine, which resumes when expand() returns.
 */
private suspend fun expandMacroShareSheet(
    sheetState: BottomSheetState,
) = sheetState.expand()
