package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

/**
 * Suspends the calling coroutine until the collapse call returns.
 */
private suspend fun collapseChangeGamepadModeSheet(changeGamepadModeSheetState: BottomSheetState) {
    changeGamepadModeSheetState.collapse()
}
