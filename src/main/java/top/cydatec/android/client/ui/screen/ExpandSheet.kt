/*
 * Suspending, file-private helper that expands the given bottom sheet, so it must run in a
 * coroutine.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

private suspend fun expandSheet(sheet: BottomSheetState) {
    sheet.expand()
}
