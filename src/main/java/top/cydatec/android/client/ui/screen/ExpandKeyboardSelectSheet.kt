/*
 * Expands the keyboard select sheet state passed in; it must run inside a coroutine.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

suspend fun expandKeyboardSelectSheet(keyboardSelectSheetState: BottomSheetState) {
  keyboardSelectSheetState.expand()
}
