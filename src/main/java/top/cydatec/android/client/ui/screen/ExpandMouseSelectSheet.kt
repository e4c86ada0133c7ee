package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

/**
 * Awaits expand() directly, so any code after the call runs only after it finishes.
 */
private suspend fun expandMouseSelectSheet(mouseSelectSheetState: BottomSheetState) {
    mouseSelectSheetState.expand()
}
