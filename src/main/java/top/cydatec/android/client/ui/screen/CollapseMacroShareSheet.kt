package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

/**
 * Must be launched from a coroutine, because collapse() is a suspending call.
 */
private suspend fun collapseMacroShareSheet(
    sheetState: BottomSheetState,
) = sheetState.collapse()
