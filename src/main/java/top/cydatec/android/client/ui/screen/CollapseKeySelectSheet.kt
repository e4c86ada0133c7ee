/*
 * Collapses the key-select bottom sheet, either through a class invoked like a function or through
 * a standalone suspend function.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

internal class CollapseKeySelectSheet(
    private val sheetState: BottomSheetState
) {
    suspend operator fun invoke() {
        sheetState.collapse()
    }
}

internal suspend fun collapseKeySelectSheet(sheetState: BottomSheetState) {
    sheetState.collapse()
}
