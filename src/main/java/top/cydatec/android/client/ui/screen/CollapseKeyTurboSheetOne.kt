/*
 * Collapses the turbo-key bottom sheet whose state is held by this class, each time it is invoked.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

internal class CollapseKeyTurboSheetOne(
    private val keyTurboSheetState: BottomSheetState
) {
    suspend operator fun invoke() {
        keyTurboSheetState.collapse()
    }
}
