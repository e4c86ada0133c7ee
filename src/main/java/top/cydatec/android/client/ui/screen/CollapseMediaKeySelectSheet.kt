package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

/**
 * Awaits collapse(), so any code after the call runs only after it finishes.
 */
private suspend fun collapseMediaKeySelectSheet(sheetState: BottomSheetState) {
    sheetState.collapse()
}
