/*
 * Suspends while collapsing the macro share sheet; must run inside a coroutine.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

internal suspend fun collapseMacroShareSheet(macroShareSheetState: BottomSheetState) {
    macroShareSheetState.collapse()
}
