/*
 * Expands the passed media key select sheet; as a suspend function, it needs a coroutine.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

suspend fun expandMediaKeySelectSheet(mediaKeySelectSheetState: BottomSheetState) {
  mediaKeySelectSheetState.expand()
}
