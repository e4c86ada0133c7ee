/*
 * Renders the bottom-sheet editor for a macro draft. It has a header with the step count against
 * the limit of the selected segment, a bounded list of steps with press-time and pause chips, and
 * either the record controls or the manual step picker. Every edit leaves through the callbacks:
 * the sheet only keeps which mode is shown and which duration dialog is open, and it redraws from
 * macroState.recordingKeyList. A pause is not stored on a step but read from an empty step that
 * follows it. The picker is opened by the add button, which calls onManualStartRecord before any
 * onInsertManualStep, and closed by the done button.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.GamepadKeyState
import top.cydatec.android.client.data.model.JoystickState
import top.cydatec.android.client.data.model.MacroKeyState
import top.cydatec.android.client.ui.components.MacroKey
import top.cydatec.android.client.ui.theme.themeColor
import top.cydatec.android.client.ui.viewmodel.MacroSettingState

/**
 * Keys the picker treats as joysticks: each is offered once per direction instead of as one
 * pressed button.
 */
private val joystickKeys = listOf(GamepadKey.L3D, GamepadKey.R3D)
/**
 * Order in which a joystick's direction options appear in the picker.
 */
private val joystickDirections = listOf(JoystickState.UP, JoystickState.RIGHT, JoystickState.DOWN, JoystickState.LEFT)

/**
 * Sheet for recording and editing the macro draft (macroState.recordingKeyList).
 * Recording: the record button calls onStartRecord, and while recording it calls onStopRecord.
 * Manual entry: the add button calls onManualStartRecord and opens the key picker; each picked set
 * of keys is appended through onInsertManualStep, and the done button calls onManualFinishRecord.
 * Each step's press time and the pause after it are set through onSetStepDuration and
 * onSetInterval, in milliseconds; cancel calls onCancelRecord and clear onClearRecording.
 */
@Composable
fun MacroRecordingBottomSheet(
    macroState: MacroSettingState,
    onStartRecord: () -> Unit,
    onManualStartRecord: () -> Unit,
    onStopRecord: () -> Unit,
    onManualFinishRecord: () -> Unit,
    onCancelRecord: () -> Unit,
    onSetStepDuration: (Long, Int) -> Unit,
    onSetInterval: (Long, Int?) -> Unit,
    onInsertManualStep: (List<Pair<GamepadKey, MacroKeyState>>, Int?) -> Unit,
    onDeleteStep: (Int) -> Unit,
    onClearRecording: () -> Unit,
) {
    val steps = macroState.recordingKeyList
    // Whether the manual picker replaces the record controls; it is remembered state, so it starts
    // false again whenever the sheet re-enters composition.
    var manualEntry by remember { mutableStateOf(false) }
    // (title, current value, apply) of the open duration dialog.
    var durationDialog by remember { mutableStateOf<Triple<Int, Long, (Long) -> Unit>?>(null) }
    // The selected segment's pair gives, in second, an index into maximumSteps. A missing segment
    // falls back to index 0, and an index past the end of maximumSteps gives null. With null the
    // header shows only the count: three steps read " 3", or " 3/16" when the limit is 16.
    val maxSteps = macroState.maximumSteps.getOrNull(
        macroState.macroKeyIndexes.getOrNull(macroState.selectedSegmentIndex)?.second ?: 0
    )

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onCancelRecord) { Text(text = stringResource(R.string.text_cancel), color = Color(0xFF666666)) }
            Text(
                text = stringResource(R.string.text_macro_edit_title),
                modifier = Modifier.weight(1f),
                color = Color(0xFF333333),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = stringResource(R.string.text_macro_used_steps) + " ${steps.size}" + (maxSteps?.let { "/$it" } ?: ""),
                color = Color(0xFF999999),
                fontSize = 12.sp,
            )
        }
        // The warning follows the flag in macroState; it is not worked out here from steps.size
        // and maxSteps.
        if (macroState.isMaximumStepReached) {
            Text(text = stringResource(R.string.text_macro_step_limit_exceeded), color = themeColor, fontSize = 12.sp)
        }

        // Capped at 320dp so a long macro scrolls inside the sheet instead of pushing the buttons
        // below it off screen.
        LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
            itemsIndexed(steps) { index, step ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(text = "${index + 1}", color = Color(0xFF999999), fontSize = 12.sp, modifier = Modifier.width(24.dp))
                    Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // An empty step carries no keys and only holds a pause, so it gets a
                        // placeholder label instead of key icons.
                        if (step.displayKeyStateList.isEmpty()) {
                            Text(text = stringResource(R.string.text_macro_empty_step), color = Color(0xFF999999), fontSize = 12.sp)
                        }
                        step.displayKeyStateList.forEach { (key, state) ->
                            MacroKey(gamepadKey = key, state = state, textColor = Color(0xFF282425), imageColor = Color(0xFF282425))
                        }
                    }
                    // The dialog is seeded with the step's current press time, and the apply
                    // lambda captures this row's index, so the value lands on the row that opened
                    // it.
                    DurationChip(step.duration) {
                        durationDialog = Triple(R.string.text_macro_press_duration_input_title, step.duration) { onSetStepDuration(it, index) }
                    }
                    // The pause after a row is the duration of the next step, but only when that
                    // step is empty. For steps [A 100ms, empty 50ms, B 80ms], row 0 shows +50ms.
                    // Row 1 shows +0ms because B has keys, and row 2 shows +0ms because no step
                    // follows.
                    val interval = steps.getOrNull(index + 1)?.takeIf { it.displayKeyStateList.isEmpty() }?.duration ?: 0L
                    DurationChip(interval, prefix = "+") {
                        // Only the row index is passed; creating or updating the empty step that
                        // holds the pause is left to onSetInterval.
                        durationDialog = Triple(R.string.text_macro_interval_duration_input_title, interval) { onSetInterval(it, index) }
                    }
                    // Deletes by position, using this row's index in the current list.
                    IconButton(onClick = { onDeleteStep(index) }) {
                        Icon(Icons.Filled.Delete, contentDescription = null, tint = Color(0xFF999999))
                    }
                }
            }
        }

        if (manualEntry) {
            ManualStepPicker(
                keys = macroState.supportKeyList,
                onAdd = { keys -> onInsertManualStep(keys, steps.lastIndex.takeIf { it >= 0 }) },
            )
            // manualEntry is cleared before the callback, so the record controls come back at
            // once.
            Button(
                onClick = {
                    manualEntry = false
                    onManualFinishRecord()
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = themeColor),
            ) {
                Text(
                    text = stringResource(R.string.text_macro_manual_done),
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        } else {
            Spacer(modifier = Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // One button both starts and stops recording, chosen by isRecording at composition
                // time.
                Button(
                    onClick = if (macroState.isRecording) onStopRecord else onStartRecord,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = themeColor),
                ) {
                    Text(
                        text = stringResource(
                            when {
                                // The label says finish while recording, record when the draft is
                                // empty, and re-record when steps already exist.
                                macroState.isRecording -> R.string.text_finish_record
                                steps.isEmpty() -> R.string.text_macro_record
                                else -> R.string.text_re_record
                            }
                        )
                    )
                }
                // Disabled while recording, so a live recording and manual entry are never started
                // together.
                IconButton(enabled = !macroState.isRecording, onClick = {
                    manualEntry = true
                    onManualStartRecord()
                }) {
                    Icon(Icons.Filled.Add, contentDescription = null, tint = themeColor)
                }
                // Clear is disabled on an empty draft.
                IconButton(enabled = steps.isNotEmpty(), onClick = onClearRecording) {
                    Icon(Icons.Filled.Delete, contentDescription = null, tint = themeColor)
                }
            }
            Text(text = stringResource(R.string.text_marco_record_setting_tip), color = Color(0xFF999999), fontSize = 12.sp)
        }
    }

    // The dialog is drawn outside the Column, so it is not laid out inside the sheet. Setting
    // durationDialog to null removes it from composition, so the next open starts its text from
    // the new initial value.
    durationDialog?.let { (title, value, apply) ->
        DurationInputDialog(title = title, initial = value, onDismiss = { durationDialog = null }) {
            apply(it)
            durationDialog = null
        }
    }
}

/**
 * Shows a millisecond value as a bordered label that opens the editor; 120 with prefix "+" reads
 * "+120ms". The border and clickable come before the inner padding, so the tap area covers the
 * whole bordered box.
 */
@Composable
private fun DurationChip(duration: Long, prefix: String = "", onClick: () -> Unit) {
    Text(
        text = "$prefix${duration}ms",
        modifier = Modifier
            .padding(start = 4.dp)
            .border(1.dp, Color(0xFFDDDDDD), RoundedCornerShape(4.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color(0xFF333333),
        fontSize = 12.sp,
    )
}

/**
 * Keys to pick for one manual step: buttons are pressed, each joystick is pushed in one direction.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ManualStepPicker(
    keys: List<GamepadKey>,
    onAdd: (List<Pair<GamepadKey, MacroKeyState>>) -> Unit,
) {
    // Survives recomposition but is cleared after each add. Its order is the order in which keys
    // were picked.
    val picked = remember { mutableStateListOf<Pair<GamepadKey, MacroKeyState>>() }
    // With keys [A, L3D] this yields five options: A pressed, then L3D up, right, down and left.
    val options = keys.flatMap { key ->
        if (key in joystickKeys) joystickDirections.map { key to MacroKeyState.Joystick(it) }
        else listOf(key to MacroKeyState.Normal(GamepadKeyState.PRESSED))
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Buttons and joysticks are shown as two titled groups; a group with no options is skipped
        // along with its title.
        listOf(
            R.string.text_macro_key_values to options.filter { it.first !in joystickKeys },
            R.string.text_macro_joystick_values to options.filter { it.first in joystickKeys },
        ).forEach { (title, group) ->
            if (group.isEmpty()) return@forEach
            Text(text = stringResource(title), color = Color(0xFF666666), fontSize = 12.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                group.forEach { option ->
                    val selected = option in picked
                    MacroKey(
                        gamepadKey = option.first,
                        state = option.second,
                        modifier = Modifier.clickable {
                            // One entry per key: picking another direction of the same joystick replaces it.
                            picked.removeAll { it.first == option.first }
                            // Tapping a picked option removes it and adds nothing, which deselects
                            // it. Tapping another direction of a picked joystick removes the old
                            // direction and adds the new one.
                            if (!selected) picked.add(option)
                        },
                        imageColor = if (selected) themeColor else Color(0xFF282425),
                    )
                }
            }
        }
        // toList hands over a copy, because picked is cleared right after and the callback would
        // otherwise see an emptied list. The button stays disabled until something is picked.
        Button(
            onClick = {
                onAdd(picked.toList())
                picked.clear()
            },
            enabled = picked.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = themeColor),
        ) {
            Text(text = stringResource(R.string.text_confirm))
        }
    }
}

/**
 * Edits a millisecond value as digits only. Each change drops non-digits and keeps the first six,
 * so "12a3" becomes "123" and the largest value is 999999. Confirm does nothing while the field is
 * empty, which leaves the dialog open. The text starts from initial only when the dialog enters
 * composition.
 */
@Composable
private fun DurationInputDialog(title: Int, initial: Long, onDismiss: () -> Unit, onConfirm: (Long) -> Unit) {
    var text by remember { mutableStateOf(initial.toString()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(title)) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { value -> text = value.filter { it.isDigit() }.take(6) },
                label = { Text(stringResource(R.string.text_marco_duration_input_hint)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
        },
        confirmButton = {
            TextButton(onClick = { text.toLongOrNull()?.let(onConfirm) }) { Text(text = stringResource(R.string.text_confirm)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(text = stringResource(R.string.text_cancel)) }
        },
    )
}
