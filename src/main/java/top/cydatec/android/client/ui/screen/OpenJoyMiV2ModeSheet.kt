package top.cydatec.android.client.ui.screen

import android.content.Context
import android.widget.Toast

import com.dokar.sheets.BottomSheetState

import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.DevicePlatform
import top.cydatec.android.client.ui.viewmodel.HomeViewModel

private suspend fun openJoyMiV2ModeSheet(
    viewModel: HomeViewModel,
    context: Context,
    joyMiV2ModeSheetState: BottomSheetState
) {
    // Wait for the mode refresh (if one was started) before reading the state
    viewModel.refreshJoyMiV2Mode()?.join()
    // Read after the join so the checks see the refreshed mode.
    val currentUiState = viewModel.uiState.value
    // Silently does nothing when disconnected or on another platform.
    if (!currentUiState.isConnected || currentUiState.platform != DevicePlatform.JOYMI_V2) {
        return
    }
    // A locked switch shows a toast instead of opening the sheet.
    if (currentUiState.isJoyMiV2ModeSwitchLocked) {
        Toast.makeText(
            context,
            R.string.text_joymi_physical_switch_locked,
            Toast.LENGTH_LONG
        ).show()
    } else {
        joyMiV2ModeSheetState.expand()
    }
}
