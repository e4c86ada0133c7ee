/*
 * Expands the macro-profiles bottom sheet, either from the state the class holds or from a state
 * passed to the function.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

internal class ExpandMacroProfilesSheet(
    private val macroProfilesSheetState: BottomSheetState
) {
    suspend operator fun invoke() {
        macroProfilesSheetState.expand()
    }
}

suspend fun expandMacroProfilesSheet(state: BottomSheetState) {
    state.expand()
}
