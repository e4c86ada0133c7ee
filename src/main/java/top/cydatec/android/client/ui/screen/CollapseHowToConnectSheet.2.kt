package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

/**
 * Suspending, so callers must launch it from a coroutine scope.
 */
private suspend fun collapseHowToConnectSheet(howToConnectSheetState: BottomSheetState) {
    howToConnectSheetState.collapse()
}
