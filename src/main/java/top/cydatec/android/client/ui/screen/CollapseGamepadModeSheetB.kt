/*
 * Collapses the given bottom sheet from a coroutine, just as collapseGamepadModeSheetA does.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

internal suspend fun collapseGamepadModeSheetB(state: BottomSheetState) {
        state.collapse()
    }
