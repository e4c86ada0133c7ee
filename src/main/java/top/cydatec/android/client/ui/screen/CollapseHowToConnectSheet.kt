/*
 * Collapses the given bottom sheet from a coroutine, because collapse() is a suspending call.
 */
package top.cydatec.android.client.ui.screen

import com.dokar.sheets.BottomSheetState

internal suspend fun collapseHowToConnectSheet(state: BottomSheetState) {
    state.collapse()
}
