/*
 * Collapses whichever bottom sheet is passed in, as a suspending call.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

/** 关掉底部面板。 */
private suspend fun collapseSheet(sheet: BottomSheetState) {
    sheet.collapse()
}
