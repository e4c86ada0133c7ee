/*
 * Expands the key-change bottom sheet, either through a class invoked like a function or through a
 * standalone suspend function.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

internal class ExpandKeyChangeSheet(
    private val keyChangeSheetState: BottomSheetState
) {
    suspend operator fun invoke() {
        keyChangeSheetState.expand()
    }
}

suspend fun expandKeyChangeSheet(state: BottomSheetState) {
    state.expand()
}
