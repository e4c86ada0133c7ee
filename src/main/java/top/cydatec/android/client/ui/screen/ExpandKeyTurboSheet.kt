package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

internal class ExpandKeyTurboSheet(
    private val keyTurboSheetState: BottomSheetState
) {
    suspend operator fun invoke() {
        keyTurboSheetState.expand()
    }
}
