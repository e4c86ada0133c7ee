/*
 * Builds the macro editing screen for the connected pad. It collects the view model's state and
 * turns it into a MacroSettingState that matches the pad's side. It then wires three bottom sheets
 * (recording, profiles, sharing) and the main MacroScreen to model calls, and opens and closes the
 * sheets from a remembered coroutine scope. Recording or editing starts only once an original
 * macro is loaded and no save is running. Errors show as toasts, and the model reloads when the
 * screen leaves composition.
 */
package top.cydatec.android.client.ui.screen

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dokar.sheets.m3.BottomSheet
import com.dokar.sheets.m3.BottomSheetDefaults
import com.dokar.sheets.rememberBottomSheetState
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.model.JoyconSide
import top.cydatec.android.client.data.model.MacroData
import top.cydatec.android.client.data.model.MacroProfile
import top.cydatec.android.client.ui.components.bottomsheets.MacroProfileShareSheet
import top.cydatec.android.client.ui.components.bottomsheets.MacroProfilesBottomSheet
import top.cydatec.android.client.ui.components.bottomsheets.MacroRecordingBottomSheet
import top.cydatec.android.client.ui.viewmodel.KeySettingState
import top.cydatec.android.client.ui.viewmodel.MTDMacroEditor
import top.cydatec.android.client.ui.viewmodel.MTDMacroViewModel
import top.cydatec.android.client.ui.viewmodel.MacroKeyType
import top.cydatec.android.client.ui.viewmodel.MacroSettingState
import top.cydatec.android.client.ui.viewmodel.QRCodeScanViewModel

@Composable
fun MTDMacroScreen(
    imageId: Int?,
    keyState: KeySettingState,
    sharedScanViewModel: QRCodeScanViewModel,
    onClickScan: () -> Unit,
    model: MTDMacroViewModel = hiltViewModel(),
) {
    val uiState by model.state.collectAsStateWithLifecycle()
    val current = CommonBluetoothManager.currentConnectedDevice
    // With no connected device, current is null and isRight is false, so the screen falls back to
    // the left-side keys and M1.
    val isRight = current?.joyconSide == JoyconSide.RIGHT
    val scope = rememberCoroutineScope()
    val recordingSheet = rememberBottomSheetState()
    val context = LocalContext.current
    val profileSheet = rememberBottomSheetState()
    val shareSheet = rememberBottomSheetState()
    var selectedProfile by remember { mutableStateOf<MacroProfile?>(null) }
    // The empty string stands in until the shared scan LiveData emits, so the profile sheet always
    // gets a non-null value before any scan.
    val scanResult by sharedScanViewModel.scanResult.observeAsState("")

    val keyPositions = keyState.keyPositions
    val settingState = remember(uiState, isRight, keyPositions) {
        // Rebuilt only when uiState, isRight or keyPositions change. A right pad binds M2 at index
        // 0 and a left pad binds M1, with a cap of 30 steps. cycleTime scales the loop ticks by
        // 10, so an intervalTicks of 50 gives 500.
        MacroSettingState(
            // Saving is possible when there are changes or the steps differ from the selected profile, and no save is running
            isMacroChanged = (uiState.changed || uiState.selectedProfile?.let { it.macroSteps != MTDMacroEditor.profileSteps(uiState.actions, isRight) } == true) && !uiState.saving,
            supportKeyList = MTDMacroEditor.keys(isRight),
            recordKeyLinearList = MTDMacroEditor.records(uiState.actions, isRight),
            recordingKeyList = MTDMacroEditor.steps(uiState.actions, isRight),
            isRecording = uiState.recording,
            macroKeyIndexes = listOf(if (isRight) MacroKeyType.M2 to 0 else MacroKeyType.M1 to 0),
            maximumSteps = listOf(30),
            macroData = MacroData(
                macroIndex = 0,
                cycleTime = uiState.loop.intervalTicks * 10,
                stepNumber = uiState.actions.size,
            ),
            keyPositions = keyPositions,
            selectedProfile = uiState.selectedProfile,
        )
    }

    // Keyed on the message itself, so the same error set twice in a row shows one toast unless
    // error goes back to null in between.
    LaunchedEffect(uiState.error) {
        uiState.error?.let { message ->
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }
    // Leaving the screen drops unapplied edits: the model reloads the pad's macro for the next visit.
    DisposableEffect(model) {
        onDispose { model.reload() }
    }
    BottomSheet(
        state = recordingSheet,
        skipPeeked = true,
        backgroundColor = Color.White,
        behaviors = BottomSheetDefaults.dialogSheetBehaviors(
            lightNavigationBar = true,
            navigationBarColor = Color.White,
        ),
        dragHandle = {},
    ) {
        // Runs whenever this sheet content leaves composition, so closing the sheet by any route
        // also stops an active recording.
        DisposableEffect(Unit) {
            onDispose { model.stopRecording() }
        }
        // The sheet reports duration then index, and the model takes index then duration. toInt()
        // truncates any fraction. Clearing first stops recording so that no new steps land in the
        // list after it is emptied.
        MacroRecordingBottomSheet(
            macroState = settingState,
            onStartRecord = model::startRecording,
            onManualStartRecord = { model.beginEditing(false) },
            onManualFinishRecord = {
                scope.launch {
                    // Waits for the apply job to finish so the sheet stays open until the save
                    // ends.
                    model.apply().join()
                    recordingSheet.collapse()
                }
            },
            onStopRecord = model::stopRecording,
            onCancelRecord = {
                model.cancelEditing()
                scope.launch { recordingSheet.collapse() }
            },
            onSetStepDuration = { duration, index -> model.setDuration(index, duration.toInt()) },
            onSetInterval = model::setInterval,
            onInsertManualStep = model::insertStep,
            onDeleteStep = model::deleteStep,
            onClearRecording = {
                model.stopRecording()
                model.clear()
            },
        )
    }
    BottomSheet(
        state = profileSheet,
        skipPeeked = true,
        backgroundColor = Color.White,
        behaviors = BottomSheetDefaults.dialogSheetBehaviors(
            lightNavigationBar = true,
            navigationBarColor = Color.White,
        ),
        dragHandle = {},
    ) {
        // addFinished resets the shared scan result to null once a scanned profile has been
        // handled, so the same code is not offered again.
        MacroProfilesBottomSheet(
            currentProfile = uiState.selectedProfile,
            onClickCancel = { scope.launch { profileSheet.collapse() } },
            onClickConfirm = {
                if (model.selectProfile(it)) {
                    // Collapses only when selectProfile returns true; otherwise the sheet stays
                    // open on the current choice.
                    scope.launch { profileSheet.collapse() }
                }
            },
            onProfileChanged = { scope.launch { model.refreshProfile() } },
            onClickShare = {
                selectedProfile = it
                scope.launch { shareSheet.expand() }
            },
            onClickScan = onClickScan,
            qrcodeResult = scanResult,
            addFinished = { sharedScanViewModel.setScanResult(null) },
        )
    }
    BottomSheet(
        state = shareSheet,
        skipPeeked = true,
        backgroundColor = Color.White,
        behaviors = BottomSheetDefaults.dialogSheetBehaviors(
            lightNavigationBar = true,
            navigationBarColor = Color.White,
        ),
        dragHandle = {},
    ) {
        // selectedProfile is set by onClickShare just before expand, and it stays null until a
        // profile has been shared once.
        MacroProfileShareSheet(
            currentProfile = selectedProfile,
            onClickClose = { scope.launch { shareSheet.collapse() } },
        )
    }

    // The loop slider is limited to the range 10 to 20000. loopEnabled comes straight from the
    // model state and not from settingState.
    MacroScreen(
        imageId = imageId,
        uiState = settingState,
        loopEnabled = uiState.loop.enabled,
        loopRange = 10f..20000f,
        onLoopStateChanged = model::setLoop,
        onClickRecord = {
            if (!uiState.saving && uiState.original != null) {
                // true begins editing in recording mode. The Edit button passes false to open the
                // same sheet for manual step editing.
                model.beginEditing(true)
                scope.launch { recordingSheet.expand() }
            }
        },
        onClickEdit = {
            if (!uiState.saving && uiState.original != null) {
                model.beginEditing(false)
                scope.launch { recordingSheet.expand() }
            }
        },
        onClickProfile = {
            scope.launch {
                // Both calls run in turn in one coroutine, so the profile list refreshes before
                // the sheet opens.
                model.refreshProfile()
                profileSheet.expand()
            }
        },
        onClickApply = { model.apply() },
        onClickReset = model::clear,
    )
}
