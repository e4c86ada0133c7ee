/*
 * Suspends while collapsing the passed sheet, so call it from a coroutine.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

/**
 * 收起第一个鼠标选择bottom sheet
 */
suspend fun collapseMouseSelectSheetFirst(sheetState: BottomSheetState) {
    sheetState.collapse()
}
