package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

/**
 * Declared suspend, so call it inside a coroutine scope; it changes only the state passed in.
 */
suspend fun expandKeyTurboSheet(keyTurboSheetState: BottomSheetState) {
  keyTurboSheetState.expand()
}
