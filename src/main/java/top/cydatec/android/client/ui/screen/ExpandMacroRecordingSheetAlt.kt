/*
 * Does the same expansion as expandMacroRecordingSheet, suspending the caller while the given
 * sheet expands.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

suspend fun expandMacroRecordingSheetAlt(macroRecordingSheetState: BottomSheetState) {
  macroRecordingSheetState.expand()
}
