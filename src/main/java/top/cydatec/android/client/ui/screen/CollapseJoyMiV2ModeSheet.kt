package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

/**
 * Suspends the calling coroutine until the collapse call returns.
 */
private suspend fun collapseJoyMiV2ModeSheet(joyMiV2ModeSheetState: BottomSheetState) {
    joyMiV2ModeSheetState.collapse()
}
