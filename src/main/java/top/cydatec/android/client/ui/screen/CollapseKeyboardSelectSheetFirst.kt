/*
 * Collapses the keyboard select sheet; private, so only callable within this file.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

private suspend fun collapseKeyboardSelectSheet(
    sheetState: BottomSheetState,
) {
    sheetState.collapse()
}
