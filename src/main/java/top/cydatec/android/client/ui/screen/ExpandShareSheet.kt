/*
 * Expands the share bottom sheet, suspending until the expand call returns.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

private suspend fun expandShareSheet(shareSheet: BottomSheetState) {
    shareSheet.expand()
}
