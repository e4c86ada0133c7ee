package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

/**
 * Declared suspend, so it must be run from a coroutine, not straight from a click handler.
 */
suspend fun collapseKeyChangeSheet(keyChangeSheetState: BottomSheetState) {
  keyChangeSheetState.collapse()
}
