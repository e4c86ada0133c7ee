/*
 * Collapses the given media key select sheet; it suspends, so call it from a coroutine.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

suspend fun collapseMediaKeySelectSheet(sheetState: BottomSheetState) {
    sheetState.collapse()
}
