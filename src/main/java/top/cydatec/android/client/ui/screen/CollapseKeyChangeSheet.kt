/*
 * Collapses the key-change bottom sheet, either through a class invoked like a function or through
 * a standalone suspend function.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

internal class CollapseKeyChangeSheet(
    private val keyChangeSheetState: BottomSheetState
) {
    suspend operator fun invoke() {
        keyChangeSheetState.collapse()
    }
}

suspend fun collapseKeyChangeSheet(state: BottomSheetState) {
    state.collapse()
}
