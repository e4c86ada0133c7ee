/*
 * Expands the passed bottom sheet state; being suspend, it must be called from a coroutine.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

suspend fun expandMacroRecordingSheet(macroRecordingSheetState: BottomSheetState) {
  macroRecordingSheetState.expand()
}
