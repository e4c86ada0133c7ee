/*
 * Suspending callable that collapses the held bottom sheet, with the same behaviour as
 * CollapseTurboSheet.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

internal class CollapseTurboSheetAlt(private val state: BottomSheetState) {
    suspend operator fun invoke() {
        state.collapse()
    }
}
