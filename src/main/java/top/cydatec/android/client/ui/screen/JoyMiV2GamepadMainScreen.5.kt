package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.dokar.sheets.BottomSheetState
import com.dokar.sheets.m3.BottomSheet
import com.dokar.sheets.m3.BottomSheetDefaults
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.model.GamepadTurboKey
import top.cydatec.android.client.data.model.GamepadTurboKeyState
import top.cydatec.android.client.data.model.MacroProfile
import top.cydatec.android.client.ui.components.bottomsheets.MacroProfilesBottomSheet
import top.cydatec.android.client.ui.components.bottomsheets.MacroRecordingBottomSheet
import top.cydatec.android.client.ui.viewmodel.JoyMiV2GamepadSettingsViewModel
import top.cydatec.android.client.ui.viewmodel.MacroSettingState

/**
 * Applies the chosen turbo state to one key and then closes the sheet. The model update runs right
 * away, and the sheet closes afterwards in its own coroutine.
 */
private fun keyTurboStateSelected(
  model: JoyMiV2GamepadSettingsViewModel,
  key: GamepadTurboKey,
  scope: CoroutineScope,
  state: BottomSheetState,
  config: GamepadTurboKeyState,
) {
  // copy keeps every other field of the key and replaces only its state.
  model.updateTurboKey(key.copy(state = config))
  // collapse() suspends while the sheet animates, so it is launched in the caller's scope.
  scope.launch { state.collapse() }
}

/**
 * Dismissing the sheet only collapses it and never touches the key's turbo state.
 */
private fun keyTurboSheetClosed(
  scope: CoroutineScope,
  state: BottomSheetState
) {
  scope.launch { state.collapse() }
}

@Composable
private fun JoyMiV2MacroRecordBottomSheet(
  macroRecordingSheetState: BottomSheetState,
  macroUIState: MacroSettingState,
  scope: CoroutineScope,
  viewModel: JoyMiV2GamepadSettingsViewModel,
) {
  // Stop and cancel both only clear the record flag. The recorded draft is removed only by
  // onClearRecording.
  BottomSheet(
    macroRecordingSheetState,
    skipPeeked = true,
    backgroundColor = Color.White,
    // White navigation bar with dark icons while the dialog sheet is shown
    behaviors = BottomSheetDefaults.dialogSheetBehaviors(
      lightNavigationBar = true,
      navigationBarColor = Color.White,
    ),
    dragHandle = {},
    content = {
      MacroRecordingBottomSheet(
        macroState = macroUIState,
        onStartRecord = { viewModel.updateMacroRecordState(true) },
        onManualStartRecord = { scope.launch { macroRecordingSheetState.startRecordingSession(viewModel) } },
        onStopRecord = { viewModel.updateMacroRecordState(false) },
        onManualFinishRecord = { scope.launch { macroRecordingSheetState.finishRecordingSession(viewModel) } },
        onCancelRecord = { viewModel.updateMacroRecordState(false) },
        onSetStepDuration = viewModel::setMacroStepDuration,
        onSetInterval = viewModel::setMacroIntervalDuration,
        onInsertManualStep = viewModel::insertManualMacroStep,
        onDeleteStep = viewModel::deleteMacroStep,
        onClearRecording = viewModel::clearMacroRecordingDraft,
      )
    },
  )
}

/**
 * onSelectProfile ignores its argument and re-reads the current profile from the view model.
 * Sharing calls onClickShare before the share sheet expands.
 */
@Composable
private fun JoyMiV2MacroProfileListSheet(
  macroProfilesSheetState: BottomSheetState,
  macroUIState: MacroSettingState,
  scope: CoroutineScope,
  viewModel: JoyMiV2GamepadSettingsViewModel,
  macroShareSheetState: BottomSheetState,
  onClickScan: () -> Unit,
  onClickShare: (MacroProfile) -> Unit,
  qrcodeResult: String,
  addFinished: () -> Unit,
) {
  // skipPeeked opens the sheet fully expanded, and the empty dragHandle draws no handle.
  BottomSheet(
    macroProfilesSheetState,
    skipPeeked = true,
    backgroundColor = Color.White,
    // White navigation bar with dark icons while the dialog sheet is shown
    behaviors = BottomSheetDefaults.dialogSheetBehaviors(
      lightNavigationBar = true,
      navigationBarColor = Color.White,
    ),
    dragHandle = {},
    content = {
      MacroProfilesBottomSheet(
        activeProfile = macroUIState.selectedProfile,
        onCreateProfile = { scope.launch { macroProfilesSheetState.showCreateMacroProfileSheet() } },
        onEditProfile = { scope.launch { macroProfilesSheetState.showUpdateMacroProfileSheet(it, viewModel) } },
        onSelectProfile = { viewModel.readCurrentMacroProfile() },
        onShareProfile = {
          onClickShare(it)
          scope.launch { macroShareSheetState.expand() }
        },
        onParseProfile = onClickScan,
        addJsonFailed = qrcodeResult,
        onAddFinished = addFinished,
      )
    },
  )
}
