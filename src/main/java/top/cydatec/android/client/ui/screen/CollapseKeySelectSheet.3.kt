package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

/**
 * Collapses whichever sheet state is passed in, so one helper serves any sheet.
 */
private suspend fun collapseKeySelectSheet(sheetState: BottomSheetState) {
    sheetState.collapse()
}
