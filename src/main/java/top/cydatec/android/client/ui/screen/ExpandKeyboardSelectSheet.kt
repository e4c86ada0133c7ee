package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

/**
 * Needs a coroutine caller, because it awaits the suspending expand() on the given state.
 */
private suspend fun expandKeyboardSelectSheet(keyboardSelectSheetState: BottomSheetState) {
    keyboardSelectSheetState.expand()
}
