/*
 * Holds the device's macro as a list of actions, each a button mask plus an interval in 10 ms
 * ticks, together with its loop setting. It loads both from MTDManager, lets the user edit them by
 * hand, by recording live input or by picking a stored profile, then writes back only what
 * differs. All state lives in one MutableStateFlow. The original and originalLoop fields are the
 * baseline for change detection, and editorSnapshot lets an editing session be undone. Input
 * reports reach record() only while recording is true.
 */
package top.cydatec.android.client.ui.viewmodel

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.MTDMacroAction
import top.cydatec.android.client.data.MTDMacroLoopConfiguration
import top.cydatec.android.client.data.MTDManager
import top.cydatec.android.client.data.MTDProtocolCodec
import top.cydatec.android.client.data.dao.MacroProfileDao
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.JoyconSide
import top.cydatec.android.client.data.model.MacroKeyState
import top.cydatec.android.client.data.model.MacroProfile

@HiltViewModel
class MTDMacroViewModel @Inject constructor(
    private val macroProfileDao: MacroProfileDao
) : ViewModel() {
    data class State(
        val actions: List<MTDMacroAction> = emptyList(),
        val original: List<MTDMacroAction>? = null,
        val loop: MTDMacroLoopConfiguration = MTDMacroLoopConfiguration(false, 1),
        val originalLoop: MTDMacroLoopConfiguration? = null,
        val recording: Boolean = false,
        val saving: Boolean = false,
        val error: String? = null,
        val selectedProfile: MacroProfile? = null
    ) {
        /**
         * Stays false until reload has filled both baselines, so a failed load never counts as an
         * edit.
         */
        val changed: Boolean get() = original != null && originalLoop != null && (actions != original || loop != originalLoop)
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()
    /**
     * The mask being held during recording. It is null until the first non-zero mask arrives.
     */
    private var lastMask: Int? = null
    /**
     * The elapsedRealtime at which lastMask began. Its duration is measured when the mask changes
     * or recording stops.
     */
    private var lastChange = 0L
    private var editorSnapshot: List<MTDMacroAction>? = null

    init {
        reload()
        // This collector lives as long as the ViewModel, and reports that arrive while not
        // recording are dropped.
        viewModelScope.launch { MTDManager.inputReports.collect { report -> if (_state.value.recording) record(MTDProtocolCodec.macroMask(report.original)) } }
    }

    private fun isRight() = CommonBluetoothManager.currentConnectedDevice?.joyconSide == JoyconSide.RIGHT
    fun reload(): Job = viewModelScope.launch {
        // Both baselines get the loaded values, so changed starts out false. refreshProfile runs
        // last because it matches profiles against the new actions.
        try { val values = MTDManager.getMacro(); val loop = MTDManager.getMacroLoop(); _state.value = State(values, values, loop, loop); refreshProfile() }
        catch (exception: Exception) { _state.value = _state.value.copy(error = exception.message) }
    }
    suspend fun refreshProfile() {
        val profiles = macroProfileDao.getAll()
        val current = _state.value.selectedProfile
        // An existing selection is looked up again by identifier and becomes null if it is gone.
        // With no selection, the first profile whose steps equal the current actions for this
        // Joy-Con side is picked.
        val selected = if (current != null) profiles.firstOrNull { it.identifier == current.identifier }
            else profiles.firstOrNull { it.macroSteps == MTDMacroEditor.profileSteps(_state.value.actions, isRight()) }
        _state.value = _state.value.copy(selectedProfile = selected)
    }
    fun selectProfile(profile: MacroProfile): Boolean {
        if (_state.value.saving || _state.value.recording || _state.value.original == null) return false
        // commitEdits reports the over-30 case only through error, so error is checked before the
        // profile is marked selected.
        return try { commitEdits(MTDMacroEditor.profileActions(profile.macroSteps, isRight())); if (_state.value.error != null) return false; _state.value = _state.value.copy(selectedProfile = profile); true }
        catch (exception: IllegalArgumentException) { _state.value = _state.value.copy(error = exception.message); false }
    }
    // The loop interval is kept in 10 ms ticks.
    fun setLoop(enabled: Boolean, milliseconds: Int) { val current = _state.value.loop; val ticks = if (milliseconds == current.intervalTicks * 10) current.intervalTicks else (milliseconds.coerceIn(10, 20000) / 10.0).roundToInt(); _state.value = _state.value.copy(loop = MTDMacroLoopConfiguration(enabled, ticks)) }
    /**
     * The snapshot is taken before startRecording empties the actions, so cancelEditing can
     * restore them.
     */
    fun beginEditing(record: Boolean) { if (_state.value.original == null || _state.value.saving) return; editorSnapshot = _state.value.actions; if (record) startRecording() }
    fun cancelEditing() { stopRecording(); editorSnapshot?.let { _state.value = _state.value.copy(actions = it, error = null) }; editorSnapshot = null }
    fun finishEditing() { editorSnapshot = null }
    private fun commitEdits(values: List<MTDMacroAction>) {
        if (_state.value.recording || _state.value.saving) return
        // If the last step still holds buttons, a release step of 1 tick is added. The 30-step
        // limit counts that step.
        val committed = if (values.lastOrNull()?.buttons?.let { it != 0 } == true) values + MTDMacroAction(0, 1) else values
        if (committed.size > 30) { _state.value = _state.value.copy(error = "最多支持30步（含释放与间隔）"); return }; _state.value = _state.value.copy(actions = committed, error = null) }
    fun setInterval(duration: Long, after: Int?) = commitEdits(MTDMacroEditor.interval(_state.value.actions, duration, after))
    fun deleteStep(index: Int) = commitEdits(MTDMacroEditor.delete(_state.value.actions, index))
    /**
     * With after null the step goes first. With after=i it goes at i+1, clamped to the list end.
     * New steps last 20 ticks (200 ms), and an empty mask is ignored.
     */
    fun insertStep(states: List<Pair<GamepadKey, MacroKeyState>>, after: Int?) { val mask = MTDMacroEditor.mask(states, isRight()); if (mask == 0) return; val values = _state.value.actions.toMutableList(); values.add(((after ?: -1) + 1).coerceIn(0, values.size), MTDMacroAction(mask, 20)); commitEdits(values) }
    fun startRecording() { if (_state.value.saving || _state.value.original == null) return; lastMask = null; _state.value = _state.value.copy(actions = emptyList(), recording = true, error = null) }
    /**
     * Repeats and releases before the first press are skipped. Each change stores the previous
     * mask with its hold time: pressed at 1000 ms and changed at 1347 ms gives 35 ticks. Stopping
     * at 28 leaves room for the two steps stopRecording may add.
     */
    internal fun record(mask: Int) { val last = lastMask; if (last == mask || last == null && mask == 0) return; val now = SystemClock.elapsedRealtime(); if (last != null) append(last, now - lastChange); lastMask = mask; lastChange = now; if (_state.value.actions.size >= 28) stopRecording() }
    /**
     * Ticks are clamped to 1..65535, so a hold under 5 ms still counts as 1 tick.
     */
    private fun append(mask: Int, milliseconds: Long) { val action = MTDMacroAction(mask, (milliseconds / 10.0).roundToInt().coerceIn(1, 65535)); _state.value = _state.value.copy(actions = _state.value.actions + action) }
    /**
     * Flushes the held mask's duration. If buttons are still down, a 1-tick release is added.
     */
    fun stopRecording() { if (!_state.value.recording) return; lastMask?.let { append(it, SystemClock.elapsedRealtime() - lastChange); if (it != 0) append(0, 10) }; lastMask = null; _state.value = _state.value.copy(recording = false) }
    fun clear() { if (!_state.value.saving) _state.value = _state.value.copy(actions = emptyList()) }
    /**
     * An index out of range leaves every action unchanged.
     */
    fun setDuration(index: Int, milliseconds: Int) { if (_state.value.saving || _state.value.recording) return; _state.value = _state.value.copy(actions = _state.value.actions.mapIndexed { current, action -> if (current == index) action.copy(intervalTicks = (milliseconds / 10.0).roundToInt().coerceIn(1, 65535)) else action }) }
    fun apply(): Job = viewModelScope.launch {
        val snapshot = _state.value
        val profileSteps = MTDMacroEditor.profileSteps(snapshot.actions, isRight())
        val selectedProfile = snapshot.selectedProfile
        val profileChanged = selectedProfile != null && selectedProfile.macroSteps != profileSteps
        // A save goes ahead if the device data differs or the selected profile's steps no longer
        // match.
        if ((!snapshot.changed && !profileChanged) || snapshot.original == null || snapshot.originalLoop == null || snapshot.saving || snapshot.recording) return@launch
        _state.value = snapshot.copy(saving = true, error = null)
        try {
            // Only the parts that changed are sent, macro first and then loop.
            if (snapshot.actions != snapshot.original) MTDManager.setMacro(snapshot.actions)
            if (snapshot.loop != snapshot.originalLoop) MTDManager.setMacroLoop(snapshot.loop)
            val updatedProfile = snapshot.selectedProfile?.copy(macroSteps = profileSteps)
            updatedProfile?.let { macroProfileDao.update(it) }
            // The state is built from the pre-save snapshot, so saving returns to false. On
            // failure the baselines stay, changed stays true and apply can be retried.
            _state.value = snapshot.copy(original = snapshot.actions, originalLoop = snapshot.loop, selectedProfile = updatedProfile)
        }
        catch (exception: Exception) { _state.value = _state.value.copy(saving = false, error = exception.message) }
    }
}
