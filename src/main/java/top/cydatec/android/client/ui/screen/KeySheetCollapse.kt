/*
 * Suspends while collapsing the given bottom sheet state; call it from a coroutine.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

private class KeySheetCollapse(
    private val state: BottomSheetState,
) {
    suspend operator fun invoke() {
        state.collapse()
    }
}
