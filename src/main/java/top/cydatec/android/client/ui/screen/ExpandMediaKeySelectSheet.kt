package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

/**
 * Suspends the caller for as long as expand() runs on this sheet state.
 */
private suspend fun expandMediaKeySelectSheet(
    mediaKeySelectSheetState: BottomSheetState,
) {
    mediaKeySelectSheetState.expand()
}
