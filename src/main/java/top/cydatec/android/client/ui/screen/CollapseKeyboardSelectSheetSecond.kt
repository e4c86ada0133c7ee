/*
 * Collapses the keyboard select sheet; being private, the name stays file-local and doesn't clash
 * within the package.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

private suspend fun collapseKeyboardSelectSheet(
    sheetState: BottomSheetState,
) {
    sheetState.collapse()
}
