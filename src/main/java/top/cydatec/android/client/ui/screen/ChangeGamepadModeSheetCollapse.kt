package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

/**
 * Private to this file, so the same name elsewhere never clashes.
 */
private suspend fun collapseChangeGamepadModeSheet(changeGamepadModeSheetState: BottomSheetState) {
    changeGamepadModeSheetState.collapse()
}
