/*
 * Expands the macro share sheet; suspending, so it must be called from a coroutine.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

internal suspend fun expandMacroShareSheet(macroShareSheetState: BottomSheetState) {
    macroShareSheetState.expand()
}
