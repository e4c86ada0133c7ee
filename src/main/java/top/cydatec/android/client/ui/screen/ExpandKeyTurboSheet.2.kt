package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

/**
 * Suspends, so it must be called from a coroutine.
 */
suspend fun expandKeyTurboSheet(state: BottomSheetState) {
    state.expand()
}
