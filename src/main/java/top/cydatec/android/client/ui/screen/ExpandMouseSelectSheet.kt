/*
 * Expands the mouse select sheet from a coroutine by forwarding straight to its state.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

suspend fun expandMouseSelectSheet(mouseSelectSheetState: BottomSheetState) {
  mouseSelectSheetState.expand()
}
