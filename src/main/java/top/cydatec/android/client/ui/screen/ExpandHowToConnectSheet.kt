package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

/**
 * Suspending; code after the call runs only once expand returns.
 */
private suspend fun expandHowToConnectSheet(howToConnectSheetState: BottomSheetState) {
    howToConnectSheetState.expand()
}
