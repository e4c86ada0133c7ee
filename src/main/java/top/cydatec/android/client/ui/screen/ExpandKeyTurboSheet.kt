/*
 * Expands the turbo-key bottom sheet, either from the state the class holds or from a state passed
 * to the function.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

internal class ExpandKeyTurboSheet(
    private val keyTurboSheetState: BottomSheetState
) {
    suspend operator fun invoke() {
        keyTurboSheetState.expand()
    }
}

suspend fun expandKeyTurboSheet(state: BottomSheetState) {
    state.expand()
}
