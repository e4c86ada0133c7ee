/*
 * Builds a bottom sheet where the user assigns one mouse action to a gamepad key: a mouse button,
 * a wheel step, or movement along the x or y axis. MouseSelectBottomSheet keeps the chosen
 * JoyMiMouseConfig in Compose state. It shows the original key and the current choice through
 * MouseChangeTextPair, lists the options as MouseConfigItem chips in a FlowRow, and adds a
 * distance slider only while a movement option is chosen. Confirming passes the choice back with
 * the key of currentConfig. The private extensions at the end match configs, treating movement
 * options as equal by axis and direction only, and read or rewrite movement distances clamped to
 * 1..50.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.roundToInt

import top.cydatec.android.client.R
import top.cydatec.android.client.data.JoyMiConfigUtils
import top.cydatec.android.client.data.JoyMiMouseConfig
import top.cydatec.android.client.data.adapters.JoyMiSDKAdapter
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.ui.components.GamepadKeyContent
import top.cydatec.android.client.ui.theme.themeColor

/**
 * Holds two pieces of state, the selected config and the slider distance, and keeps them in step.
 * Picking a movement chip applies the slider value to it, and moving the slider rewrites the
 * selected config. Nothing is reported to the caller until the confirm button is pressed.
 */
@Composable
fun MouseSelectBottomSheet(
    modifier: Modifier = Modifier,
    currentConfig: JoyMiMouseConfig,
    mouseConfigList: List<JoyMiMouseConfig> = emptyList(),
    onConfirmConfig: (JoyMiMouseConfig) -> Unit = {},
    onClickClose: () -> Unit = {}
) {
    val context = LocalContext.current
    // Keyed on both currentConfig and mouseConfigList, so a change to either resets the selection.
    // If the current config matches an option, it is kept with its distance clamped. For example,
    // x=80 matches an x=10 option and becomes x=50. Otherwise the selection starts as a key-only
    // config, and no chip shows as selected.
    var selectedConfigState by remember(currentConfig, mouseConfigList) {
        val selectedConfig =
            if (mouseConfigList.any { it.isEquivalentTo(currentConfig) }) currentConfig.normalizedMovementDistance()
            else JoyMiMouseConfig(key = currentConfig.key)
        mutableStateOf(selectedConfig)
    }
    // Keyed only on currentConfig. A movement config seeds the slider with its absolute distance
    // clamped to 1..50, so y=-3 gives 3. Any other config gives the default of 10.
    var selectedDistance by remember(currentConfig) {
        mutableIntStateOf(currentConfig.movementDistance()?.coerceIn(1, 50) ?: 10)
    }
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
            .background(Color.White)
    ) {
        BottomSheetTitleBar(
            title = stringResource(R.string.text_mouse_settings),
            onClose = onClickClose,
            rightComposable = {
                Button(
                    onClick = {
                        val selectedConfig = selectedConfigState.copy(key = currentConfig.key)
                        onConfirmConfig(selectedConfig)
                    },
                    modifier = Modifier
                        .height(33.dp)
                        .padding(end = 15.dp),
                    shape = RoundedCornerShape(5.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = themeColor
                    ),
                    contentPadding = PaddingValues(horizontal = 3.dp)
                ) {
                    Text(
                    text = stringResource(R.string.text_confirm),
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
                }
            }
        )
        Spacer(modifier = Modifier.height(35.dp))
        // Falls back to GamepadKey.A when the adapter cannot convert the stored key.
        val mouseCurrentKey = JoyMiSDKAdapter.convertToGamepadKey(currentConfig.key) ?: GamepadKey.A
        MouseChangeTextPair(
            currentKeyPair =
                Pair(
                    mouseCurrentKey,
                    JoyMiConfigUtils.getMouseConfigDisplayText(context, selectedConfigState).takeIf {
                        // The display text is passed only when at least one action field is set.
                        // Otherwise the pair gets null, and the connector and the current-choice
                        // box are hidden, which is what happens right after a clear.
                        selectedConfigState.but != null ||
                            selectedConfigState.w != null ||
                            selectedConfigState.x != null ||
                            selectedConfigState.y != null
                    }
                ),
            onClear = {
                selectedConfigState = JoyMiMouseConfig(key = currentConfig.key)
            },
            modifier = Modifier.align(Alignment.CenterHorizontally)
        )
        Spacer(modifier = Modifier.height(20.dp))
        Text(
            text = stringResource(R.string.text_select_mouse_operation),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = Color(0xFF666666),
            fontSize = 14.sp
        )
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Selection is tested by equivalence, not equality. An x=10 chip therefore stays
            // highlighted while the slider has changed the selection to x=25.
            mouseConfigList.forEach { mouseConfig ->
                MouseConfigItem(
                    mouseConfig = mouseConfig,
                    isSelected = mouseConfig.isEquivalentTo(selectedConfigState),
                    onClick = {
                        val selectedConfig = if (mouseConfig.isMovementConfig()) {
                            mouseConfig.withMovementDistance(selectedDistance)
                        } else {
                            mouseConfig
                        }
                        selectedConfigState = selectedConfig
                    }
                )
            }
        }
        // The slider appears only when the selection moves along an axis. Button and wheel choices
        // have no distance to edit.
        if (selectedConfigState.isMovementConfig()) {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(R.string.text_mouse_move_distance),
                        color = Color(0xFF666666),
                        fontSize = 14.sp
                    )
                    Text(
                        text = selectedDistance.toString(),
                        color = themeColor,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                // A range of 1..50 with 48 steps gives 50 stops, one for each whole number. The
                // callback still rounds and clamps before writing back, and the new distance
                // replaces the old one while the selection keeps its axis and sign.
                Slider(
                    value = selectedDistance.toFloat(),
                    onValueChange = {
                        selectedDistance = it.roundToInt().coerceIn(1, 50)
                        selectedConfigState = selectedConfigState.withMovementDistance(selectedDistance)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    valueRange = 1f..50f,
                    steps = 48,
                    colors = SliderDefaults.colors(
                        thumbColor = themeColor,
                        activeTrackColor = themeColor,
                        activeTickColor = Color.Transparent,
                        inactiveTrackColor = Color(0xFFDDDDDD),
                        inactiveTickColor = Color.Transparent,
                    )
                )
            }
        }
        Spacer(modifier = Modifier.height(20.dp))
    }
}

/**
 * Draws one option as a single-line chip. When selected, its border grows from 1dp to 2dp and both
 * the border and the text switch to the theme colour. The label comes from the same display-text
 * helper used for the current-choice box.
 */
@Composable
fun MouseConfigItem(
    mouseConfig: JoyMiMouseConfig,
    isSelected: Boolean = false,
    onClick: () -> Unit = {}
) {
    val context = LocalContext.current
    val mouseConfigText = JoyMiConfigUtils.getMouseConfigDisplayText(context, mouseConfig)
    val textColor = if (isSelected) themeColor else Color(0xFF282425)
    Text(
        text = mouseConfigText,
        modifier = Modifier
            .border(
                width = if (isSelected) 2.dp else 1.dp,
                color = if (isSelected) themeColor else Color(0xFFDDDDDD),
                shape = RoundedCornerShape(5.dp)
            )
            .clickable(
                onClick = onClick
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = textColor,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        maxLines = 1
    )
}

/**
 * Renders nothing when currentKeyPair is null. Otherwise it always shows the original key. The
 * gradient connector and the current-choice box appear only when the pair's second value is
 * non-null.
 */
@Composable
fun MouseChangeTextPair(
    modifier: Modifier = Modifier,
    currentKeyPair: Pair<GamepadKey, String?>? = null,
    onClear: (() -> Unit)? = null
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        if (currentKeyPair != null) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Box(
                    modifier = Modifier
                        .widthIn(min = 40.dp)
                        .height(40.dp)
                        .background(Color(0xFFEEEEEE))
                        .border(2.dp, Color(0xFF717375), RoundedCornerShape(5.dp))
                ) {
                    GamepadKeyContent(
                        modifier = Modifier.align(Alignment.Center),
                        key = currentKeyPair.first,
                        fontSize = 12.sp
                    )
                }
                Spacer(modifier = Modifier.height(7.dp))
                Text(
                    text = stringResource(R.string.text_original_button),
                    color = Color(0xFF666666),
                    fontSize = 12.sp
                )
            }
            currentKeyPair.second?.let { keyText ->
                Spacer(modifier = Modifier.width(12.dp))
                // A thin gradient line, offset 18dp down so it sits near the vertical middle of
                // the 40dp key boxes beside it.
                Box(
                    modifier = Modifier
                        .size(width = 41.dp, height = 1.5.dp)
                        .offset(y = 18.dp)
                        .background(
                            brush = Brush.linearGradient(
                                0.0f to Color.White,
                                0.5f to themeColor.copy(alpha = 0.2f),
                                1.0f to Color.White,
                            )
                        )
                )
                Spacer(modifier = Modifier.width(12.dp))
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Box {
                        Box(
                            modifier = Modifier
                                .widthIn(min = 40.dp)
                                .height(40.dp)
                                .background(Color(0xFFEEEEEE))
                                .border(2.dp, themeColor, RoundedCornerShape(5.dp))
                                .padding(horizontal = 8.dp)
                        ) {
                            Text(
                                text = keyText,
                                modifier = Modifier.align(Alignment.Center),
                                color = Color(0xFF282425),
                                fontSize = 12.sp
                            )
                        }
                        // The clear badge needs both non-empty text and a callback. It is pushed
                        // past the top-end corner of the box by the offsets below.
                        if (keyText.isNotEmpty() && onClear != null) {
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .offset(x = 6.dp, y = (-9).dp)
                                    .size(18.dp)
                                    .background(Color(0xFF999999), CircleShape)
                                    .clickable(onClick = onClear),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Close,
                                    contentDescription = stringResource(R.string.text_clear),
                                    modifier = Modifier.size(12.dp),
                                    tint = Color.White
                                )
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(7.dp))
                    Text(
                        text = stringResource(R.string.text_current_button),
                        color = themeColor,
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}

/**
 * The preview offers eight options: two buttons, two wheel directions and the four axis
 * directions, all with key 0. It starts with the first button option as the current config.
 */
@Preview
@Composable
fun MouseSelectBottomSheetPreview() {
    val mouseConfigList = listOf(
        JoyMiMouseConfig(key = 0, but = 1),
        JoyMiMouseConfig(key = 0, but = 2),
        JoyMiMouseConfig(key = 0, w = 2),
        JoyMiMouseConfig(key = 0, w = -2),
        JoyMiMouseConfig(key = 0, x = 10),
        JoyMiMouseConfig(key = 0, x = -10),
        JoyMiMouseConfig(key = 0, y = 10),
        JoyMiMouseConfig(key = 0, y = -10)
    )
    MouseSelectBottomSheet(
        currentConfig = mouseConfigList[0],
        mouseConfigList = mouseConfigList,
    )
}

// Movement configs match by axis and direction only; other configs compare all fields.
private fun JoyMiMouseConfig.isEquivalentTo(other: JoyMiMouseConfig): Boolean {
    val currentX = x.orZero()
    val otherX = other.x.orZero()
    // The x axis is checked first. If either config moves on x, both must move on x in the same
    // direction, and the distance is ignored: x=5 against x=30 is true, while x=5 against y=5 is
    // false. If a config has both x and y set, its y is never looked at.
    if (currentX != 0 || otherX != 0) return currentX != 0 && otherX != 0 && (currentX > 0) == (otherX > 0)
    val currentY = y.orZero()
    val otherY = other.y.orZero()
    // The same rule applies to y, and it is reached only when neither config moves on x.
    if (currentY != 0 || otherY != 0) return currentY != 0 && otherY != 0 && (currentY > 0) == (otherY > 0)
    // For non-movement configs, button and wheel must match, with null counting the same as 0. A
    // config with but=null therefore equals one with but=0.
    return but.orZero() == other.but.orZero() &&
        w.orZero() == other.w.orZero() &&
        currentX == otherX &&
        currentY == otherY
}

/**
 * True when either axis has a non-zero value, whatever its sign or size.
 */
private fun JoyMiMouseConfig.isMovementConfig(): Boolean {
    return x.orZero() != 0 || y.orZero() != 0
}

/**
 * Returns the absolute value of the first non-zero axis, checking x before y. Returns null when
 * neither axis moves.
 */
private fun JoyMiMouseConfig.movementDistance(): Int? {
    val currentX = x.orZero()
    if (currentX != 0) return abs(currentX)
    val currentY = y.orZero()
    if (currentY != 0) return abs(currentY)
    return null
}

private fun JoyMiMouseConfig.withMovementDistance(distance: Int): JoyMiMouseConfig {
    // Out-of-range distances are clamped, so 0 becomes 1 and 60 becomes 50.
    val coercedDistance = distance.coerceIn(1, 50)
    // The sign of the existing axis is kept and only its size changes. For example, x=-4 with a
    // distance of 60 gives x=-50. The x axis wins when both are set, and a non-movement config is
    // returned unchanged.
    return when {
        x.orZero() > 0 -> copy(x = coercedDistance)
        x.orZero() < 0 -> copy(x = -coercedDistance)
        y.orZero() > 0 -> copy(y = coercedDistance)
        y.orZero() < 0 -> copy(y = -coercedDistance)
        else -> this
    }
}

/**
 * Returns the config unchanged when it does not move. Otherwise it clamps the existing distance,
 * so y=120 becomes y=50 and y=20 stays y=20.
 */
private fun JoyMiMouseConfig.normalizedMovementDistance(): JoyMiMouseConfig {
    val distance = movementDistance() ?: return this
    return withMovementDistance(distance)
}

/**
 * Lets every comparison above treat an unset field the same as 0.
 */
private fun Int?.orZero(): Int = this ?: 0
