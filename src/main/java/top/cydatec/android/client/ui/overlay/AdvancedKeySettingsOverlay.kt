/*
 * A full-screen modal for editing one key's advanced settings: a dimmed backdrop holds a dark card
 * with a header, a scrollable body and Cancel/Save buttons. The overlay keeps no setting of its
 * own. Every value is read from AdvancedKeySettingsUiState, and every user edit leaves through a
 * callback, so a change only shows once the caller passes back an updated state. Joystick keys get
 * just radius and sensitivity sliders. Other keys get a tab column whose selected entry picks the
 * Click, Bind-stick or Custom panel. The joystick, bind-stick and custom panels read the same
 * state.range and state.sensitivity, report through the same two callbacks and use the same
 * bounds, 50..250 and 1..5.
 */
package top.cydatec.android.client.ui.overlay

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

import top.cydatec.android.client.R
import top.cydatec.android.client.ui.components.CustomSlider
import top.cydatec.android.client.ui.theme.themeColor

/**
 * Root of the overlay. It only wires state and callbacks into child composables; saving or
 * discarding is left to whatever onConfirm and onDismiss do.
 */
@Composable
internal fun AdvancedKeySettingsOverlay(
    state: AdvancedKeySettingsUiState,
    onRangeChange: (Int) -> Unit,
    onSensitivityChange: (Int) -> Unit,
    onTabChange: (AdvancedSettingsTab) -> Unit,
    onClickActionChange: (AdvancedClickAction) -> Unit,
    onStickBindingChange: (AdvancedStickBinding) -> Unit,
    onCustomActionChange: (AdvancedCustomAction) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // Read once here and passed down, so the tabs, options, chips and buttons share one accent
    // colour.
    val accentColor = themeColor
    // Remembered at this level, so the body keeps its scroll offset across the recompositions that
    // each slider drag or tab change causes.
    val scrollState = rememberScrollState()

    // Dims everything behind the card with 60% black. The backdrop has no click handler, so
    // tapping it calls no callback here; the close icon and Cancel are the only ways to reach
    // onDismiss.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f)),
        contentAlignment = Alignment.Center,
    ) {
        // The 24dp horizontal padding sits inside the fixed 600dp width, so the card draws
        // narrower than 600dp. imePadding shrinks it further while the soft keyboard is open.
        Surface(
            modifier = Modifier
                .width(600.dp)
                .padding(horizontal = 24.dp)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .imePadding(),
            shape = RoundedCornerShape(24.dp),
            color = Color(0xFF111111),
            contentColor = Color.White,
            tonalElevation = 8.dp
        ) {
            // After padding for safe-drawing insets, consumeWindowInsets marks those insets as
            // used for everything below, so inset-aware descendants do not pad for them again.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 16.dp, horizontal = 20.dp)
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .consumeWindowInsets(WindowInsets.safeDrawing),
                verticalArrangement = Arrangement.spacedBy(24.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The title is a formatted string resource that receives the key's keyString as
                // its argument, so each key shows its own name in the header.
                HeaderSection(
                    title = stringResource(
                        id = R.string.text_advanced_settings_title,
                        state.button.keyData.keyString
                    ),
                    accentColor = accentColor,
                    onDismiss = onDismiss
                )

                // weight(1f) gives the scrolling body the height left between header and buttons.
                // As a result, only the body scrolls and the header and action buttons stay in
                // view.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(scrollState),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Joystick keys skip the tab layout entirely and show only the two sliders.
                    if (state.isJoystick) {
                        JoystickSettingsContent(
                            state = state,
                            onRangeChange = onRangeChange,
                            onSensitivityChange = onSensitivityChange
                        )
                    } else {
                        NormalKeySettingsContent(
                            state = state,
                            onTabChange = onTabChange,
                            onClickActionChange = onClickActionChange,
                            onStickBindingChange = onStickBindingChange,
                            onRangeChange = onRangeChange,
                            onSensitivityChange = onSensitivityChange,
                            onCustomActionChange = onCustomActionChange,
                            accentColor = accentColor
                        )
                    }
                }

                ActionButtons(
                    onDismiss = onDismiss,
                    onConfirm = onConfirm,
                    accentColor = accentColor
                )
            }
        }
    }
}

/**
 * Title on the left and close icon on the right, pushed apart by SpaceBetween. The icon calls the
 * same onDismiss as the Cancel button.
 */
@Composable
private fun HeaderSection(
    title: String,
    accentColor: Color,
    onDismiss: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleSmall,
            fontSize = MaterialTheme.typography.titleSmall.fontSize,
            fontWeight = FontWeight.SemiBold,
            color = Color.White
        )
        IconButton(onClick = onDismiss) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = stringResource(id = R.string.text_close),
                tint = Color.White
            )
        }
    }
}

/**
 * The radius slider is bounded to 50..250 and the sensitivity slider to 1..5. These match the
 * bounds used in the bind-stick and custom panels.
 */
@Composable
private fun JoystickSettingsContent(
    state: AdvancedKeySettingsUiState,
    onRangeChange: (Int) -> Unit,
    onSensitivityChange: (Int) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start
    ) {
        SliderSection(
            title = stringResource(id = R.string.text_radius),
            value = state.range,
            range = 50..250,
            onValueChange = onRangeChange
        )
        SliderSection(
            title = stringResource(id = R.string.text_sensitivity),
            value = state.sensitivity,
            range = 1..5,
            onValueChange = onSensitivityChange
        )
    }
}

/**
 * Two columns: a fixed 160dp tab list on the left, and a weighted panel on the right that takes
 * the remaining width. A tab tap only calls onTabChange. The highlight and the panel both follow
 * state.selectedTab, so nothing switches until the caller updates that field.
 */
@Composable
private fun NormalKeySettingsContent(
    state: AdvancedKeySettingsUiState,
    onTabChange: (AdvancedSettingsTab) -> Unit,
    onClickActionChange: (AdvancedClickAction) -> Unit,
    onStickBindingChange: (AdvancedStickBinding) -> Unit,
    onRangeChange: (Int) -> Unit,
    onSensitivityChange: (Int) -> Unit,
    onCustomActionChange: (AdvancedCustomAction) -> Unit,
    accentColor: Color
) {
    // Pairs each tab value with its label. The list order is the top-to-bottom order of the tab
    // column.
    val tabs = listOf(
        AdvancedSettingsTab.CLICK to stringResource(id = R.string.text_click),
        AdvancedSettingsTab.BIND_STICK to stringResource(id = R.string.text_bind_stick),
        AdvancedSettingsTab.CUSTOM to stringResource(id = R.string.text_customize)
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.Top
    ) {
        Column(
            modifier = Modifier.width(160.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            tabs.forEach { (tab, label) ->
                val isSelected = state.selectedTab == tab
                // A selected tab gets an accent border, an 18% accent fill and semibold accent
                // text. The others get a faint white border on a transparent background.
                val borderColor = if (isSelected) accentColor else Color.White.copy(alpha = 0.12f)
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                        .clickable { onTabChange(tab) },
                    shape = RoundedCornerShape(12.dp),
                    color = if (isSelected) accentColor.copy(alpha = 0.18f) else Color.Transparent,
                    border = BorderStroke(1.dp, borderColor)
                ) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = label,
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                            color = if (isSelected) accentColor else Color.White
                        )
                    }
                }
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Each tab offered in the list above has a matching branch here, which picks the panel
            // content.
            when (state.selectedTab) {
                AdvancedSettingsTab.CLICK -> ClickActionContent(
                    state = state,
                    onClickActionChange = onClickActionChange,
                    accentColor = accentColor
                )

                AdvancedSettingsTab.BIND_STICK -> BindStickContent(
                    state = state,
                    onStickBindingChange = onStickBindingChange,
                    onRangeChange = onRangeChange,
                    onSensitivityChange = onSensitivityChange,
                    accentColor = accentColor
                )

                AdvancedSettingsTab.CUSTOM -> CustomActionContent(
                    state = state,
                    onCustomActionChange = onCustomActionChange,
                    onRangeChange = onRangeChange,
                    onSensitivityChange = onSensitivityChange,
                    accentColor = accentColor
                )
            }
        }
    }
}

/**
 * Radio-style choice between normal click and rapid fire. Only an option equal to
 * state.clickAction shows as selected, and choosing one just reports the new value.
 */
@Composable
private fun ClickActionContent(
    state: AdvancedKeySettingsUiState,
    onClickActionChange: (AdvancedClickAction) -> Unit,
    accentColor: Color
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        SingleChoiceOption(
            title = stringResource(id = R.string.text_normal_click),
            description = null,
            selected = state.clickAction == AdvancedClickAction.NORMAL,
            onSelect = { onClickActionChange(AdvancedClickAction.NORMAL) },
            accentColor = accentColor
        )
        SingleChoiceOption(
            title = stringResource(id = R.string.text_rapid_fire),
            description = null,
            selected = state.clickAction == AdvancedClickAction.RAPID_FIRE,
            onSelect = { onClickActionChange(AdvancedClickAction.RAPID_FIRE) },
            accentColor = accentColor
        )
    }
}

/**
 * Left/right joystick chips followed by radius and sensitivity sliders. A chip's selected state
 * comes from state.stickBinding. The sliders edit the same range and sensitivity fields as the
 * joystick and custom panels.
 */
@Composable
private fun BindStickContent(
    state: AdvancedKeySettingsUiState,
    onStickBindingChange: (AdvancedStickBinding) -> Unit,
    onRangeChange: (Int) -> Unit,
    onSensitivityChange: (Int) -> Unit,
    accentColor: Color
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            BindingChip(
                label = stringResource(id = R.string.text_left_joystick),
                selected = state.stickBinding == AdvancedStickBinding.LEFT,
                onClick = { onStickBindingChange(AdvancedStickBinding.LEFT) },
                accentColor = accentColor
            )
            BindingChip(
                label = stringResource(id = R.string.text_right_joystick),
                selected = state.stickBinding == AdvancedStickBinding.RIGHT,
                onClick = { onStickBindingChange(AdvancedStickBinding.RIGHT) },
                accentColor = accentColor
            )
        }
        SliderSection(
            title = stringResource(id = R.string.text_radius),
            value = state.range,
            range = 50..250,
            onValueChange = onRangeChange
        )
        SliderSection(
            title = stringResource(id = R.string.text_sensitivity),
            value = state.sensitivity,
            range = 1..5,
            onValueChange = onSensitivityChange
        )
    }
}

/**
 * Map view and cancel skill are offered as single-choice options.
 */
@Composable
private fun CustomActionContent(
    state: AdvancedKeySettingsUiState,
    onCustomActionChange: (AdvancedCustomAction) -> Unit,
    onRangeChange: (Int) -> Unit,
    onSensitivityChange: (Int) -> Unit,
    accentColor: Color
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            SingleChoiceOption(
                title = stringResource(id = R.string.text_map_view),
                description = null,
                selected = state.customAction == AdvancedCustomAction.MAP_VIEW,
                onSelect = { onCustomActionChange(AdvancedCustomAction.MAP_VIEW) },
                accentColor = accentColor
            )
            // Shown only while map view is the current custom action. Because they sit between the
            // two options, the sliders appear directly under the map-view entry and vanish when
            // cancel skill is chosen.
            if (state.customAction == AdvancedCustomAction.MAP_VIEW) {
                SliderSection(
                    title = stringResource(id = R.string.text_radius),
                    value = state.range,
                    range = 50..250,
                    onValueChange = onRangeChange
                )
                SliderSection(
                    title = stringResource(id = R.string.text_sensitivity),
                    value = state.sensitivity,
                    range = 1..5,
                    onValueChange = onSensitivityChange
                )
            }
            SingleChoiceOption(
                title = stringResource(id = R.string.text_cancel_skill),
                description = null,
                selected = state.customAction == AdvancedCustomAction.CANCEL_SKILL,
                onSelect = { onCustomActionChange(AdvancedCustomAction.CANCEL_SKILL) },
                accentColor = accentColor
            )
        }
    }
}

/**
 * Shows the title with the current integer value beside it, and a slider that works in floats but
 * only ever reports whole numbers within range. The value text shows state as given; only values
 * coming from the slider are rounded and clamped.
 */
@Composable
private fun SliderSection(
    title: String,
    value: Int,
    range: IntRange,
    onValueChange: (Int) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                text = value.toString(),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold
            )
        }
        // steps works out to the range width minus one. For 50..250 that is 199; for 1..5 that is
        // 3, leaving stops at 1, 2, 3, 4 and 5. A one-value range gives 0. Each drag value is
        // rounded and then clamped: 2.6 becomes 3, and any result past an end is pulled back to
        // that end before onValueChange runs.
        CustomSlider(
            modifier = Modifier.fillMaxWidth(),
            value = value.toFloat(),
            valueRange = range.first.toFloat()..range.last.toFloat(),
            onValueChange = { newValue ->
                val rounded = newValue.roundToInt()
                onValueChange(rounded.coerceIn(range.first, range.last))
            },
            // One slider stop per integer value in the range
            steps = (range.last - range.first).coerceAtLeast(1) - 1
        )
    }
}

/**
 * A rounded card holding a radio button, a title and an optional description. Both the card and
 * the radio call onSelect, so a tap anywhere on the card selects it. Whether it looks selected
 * depends only on the selected parameter.
 */
@Composable
private fun SingleChoiceOption(
    title: String,
    description: String?,
    selected: Boolean,
    onSelect: () -> Unit,
    accentColor: Color
) {
    // clickable comes before padding, so the touch area covers the whole card including its
    // 16dp/12dp padding. The background uses 12% accent when selected and 8% white otherwise.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = if (selected) accentColor.copy(alpha = 0.12f) else Color.White.copy(alpha = 0.08f),
                shape = RoundedCornerShape(16.dp)
            )
            .clickable(onClick = onSelect)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // An unselected radio is drawn in half-alpha accent rather than a neutral colour, so
            // unselected options still carry the accent colour.
            RadioButton(
                selected = selected,
                onClick = onSelect,
                colors = RadioButtonDefaults.colors(
                    selectedColor = accentColor,
                    unselectedColor = accentColor.copy(alpha = 0.5f)
                )
            )
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = if (selected) accentColor else Color.White
            )
        }
        // The description is skipped when null, empty or whitespace only. The check also
        // smart-casts it to a non-null String for Text.
        if (!description.isNullOrBlank()) {
            Text(
                text = description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Material filter chip with accent colours. The label turns accent on an 18% accent fill when
 * selected; otherwise it uses a translucent surface-variant fill with onSurface text.
 */
@Composable
private fun BindingChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    accentColor: Color
) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = accentColor.copy(alpha = 0.18f),
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
            labelColor = MaterialTheme.colorScheme.onSurface,
            selectedLabelColor = accentColor
        )
    )
}

/**
 * Right-aligned Cancel and Save buttons with a 12dp gap. Cancel shares onDismiss with the header's
 * close icon, and Save calls onConfirm. Neither button closes the overlay by itself; that depends
 * on what the caller does in those callbacks.
 */
@Composable
private fun ActionButtons(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    accentColor: Color
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 4.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        OutlinedButton(
            onClick = onDismiss,
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = accentColor
            ),
            border = BorderStroke(1.dp, accentColor)
        ) {
            Text(stringResource(id = R.string.text_cancel))
        }
        Spacer(modifier = Modifier.width(12.dp))
        Button(
            onClick = onConfirm,
            colors = ButtonDefaults.buttonColors(
                containerColor = accentColor
            )
        ) {
            Text(stringResource(id = R.string.text_save))
        }
    }
}
