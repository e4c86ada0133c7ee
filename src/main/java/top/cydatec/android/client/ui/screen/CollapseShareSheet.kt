/*
 * Suspends while collapsing the given bottom sheet, so it must run in a coroutine.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

private suspend fun collapseShareSheet(shareSheet: BottomSheetState) {
    shareSheet.collapse()
}
