package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

/**
 * Declared suspend, so callers need a coroutine; it only touches the state passed in.
 */
suspend fun expandKeyChangeSheet(
  keyChangeSheetState: BottomSheetState
) {
  keyChangeSheetState.expand()
}
