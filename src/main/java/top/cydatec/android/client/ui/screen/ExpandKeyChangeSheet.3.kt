package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

/**
 * Returns only once expand() returns, so callers must launch it inside a coroutine.
 */
private suspend fun expandKeyChangeSheet(keyChangeSheetState: BottomSheetState) {
    keyChangeSheetState.expand()
}
