/*
 * Collapses the bottom sheet whose state is given at construction, each time an instance is
 * invoked.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

internal class CollapseKeyTurboSheetTwo(
    private val keyTurboSheetState: BottomSheetState
) {
    suspend operator fun invoke() {
        keyTurboSheetState.collapse()
    }
}
