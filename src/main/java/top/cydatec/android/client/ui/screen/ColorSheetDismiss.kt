/*
 * Suspends while collapsing, not hiding, the given bottom sheet state; call it from a coroutine.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

private class ColorSheetDismiss(
    private val state: BottomSheetState,
) {
    suspend operator fun invoke() {
        state.collapse()
    }
}
