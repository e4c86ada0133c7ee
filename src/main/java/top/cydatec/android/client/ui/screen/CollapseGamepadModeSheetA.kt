/*
 * Collapses the given bottom sheet; it suspends, so it must be called from a coroutine.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

internal suspend fun collapseGamepadModeSheetA(state: BottomSheetState) {
        state.collapse()
    }
