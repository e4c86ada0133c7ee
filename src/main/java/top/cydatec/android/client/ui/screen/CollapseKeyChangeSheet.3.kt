package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

/**
 * Suspend function, so it can only be called from a coroutine or another suspend function.
 */
private suspend fun collapseKeyChangeSheet(keyChangeSheetState: BottomSheetState) {
    keyChangeSheetState.collapse()
}
