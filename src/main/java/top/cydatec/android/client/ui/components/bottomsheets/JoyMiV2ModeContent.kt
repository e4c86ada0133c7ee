/*
 * Renders a bottom-sheet panel for choosing a mode from the integer codes in HomeUIState. It shows
 * the current mode or a busy spinner, an optional error banner with a retry button, and a
 * two-column grid of selectable mode tiles. Every tile and label takes its text from
 * joyMiV2ModeName, so the status line and the grid always agree on names. Selection, retry and
 * close only call the hoisted callbacks; state changes come back in the next uiState.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Mouse
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material.icons.outlined.TouchApp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import top.cydatec.android.client.R
import top.cydatec.android.client.ui.theme.themeColor
import top.cydatec.android.client.ui.viewmodel.HomeUIState

/**
 * Stateless content for the sheet. It reads isModeBusy, modeError, joyMiV2Mode and
 * supportedJoyMiV2Modes from uiState and forwards every user action to the caller.
 */
@Composable
fun JoyMiV2ModeContent(
    uiState: HomeUIState,
    onSelect: (Int) -> Unit,
    onRetry: () -> Unit,
    onClose: () -> Unit
) {
    // The clip comes before the background, so the white fill gets the rounded top corners. The
    // background comes before navigationBarsPadding, so the white also covers the navigation-bar
    // inset.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
            .background(Color.White)
            .navigationBarsPadding()
            .padding(bottom = 20.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        // 标题栏
        BottomSheetTitleBar(
            title = stringResource(R.string.text_gamepad_mode_switch),
            onClose = onClose
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(bottom = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The spinner appears only while busy. It sits left of the text and is spaced by the
            // row's 10dp gap.
            if (uiState.isModeBusy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = themeColor,
                    strokeWidth = 2.dp
                )
            }
            // While busy, the busy message replaces the current-mode label. Otherwise the mode
            // name, including the unknown label when joyMiV2Mode is null, is formatted into the
            // current-mode string.
            Text(
                text = if (uiState.isModeBusy) {
                    stringResource(R.string.text_joymi_mode_busy)
                } else {
                    stringResource(
                        R.string.text_joymi_current_mode,
                        joyMiV2ModeName(uiState.joyMiV2Mode)
                    )
                },
                fontSize = 13.sp,
                color = Color(0xFF777777)
            )
        }

        // The banner is shown only when modeError is set. It stays visible during a retry because
        // only the button reacts to isModeBusy.
        if (uiState.modeError) {
            Row(
                modifier = Modifier
                    .padding(horizontal = 24.dp)
                    .padding(bottom = 12.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFFFFF3EE))
                    .padding(start = 12.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // weight(1f) lets the message take the remaining width, which pushes the retry
                // button to the end of the banner.
                Text(
                    text = stringResource(R.string.text_joymi_mode_error),
                    fontSize = 13.sp,
                    color = Color(0xFFAA492D),
                    modifier = Modifier.weight(1f)
                )
                // The button is disabled while isModeBusy, so a retry cannot start while a mode
                // operation is in progress.
                TextButton(onClick = onRetry, enabled = !uiState.isModeBusy) {
                    Text(text = stringResource(R.string.text_action_retry))
                }
            }
        }

        // The height is capped at 360dp, so a long mode list scrolls inside the grid instead of
        // stretching the sheet.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 360.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 2.dp)
        ) {
            // Each mode code is its own item key, so supportedJoyMiV2Modes must not contain
            // duplicates: lazy-list keys have to be unique.
            items(
                items = uiState.supportedJoyMiV2Modes,
                key = { it }
            ) { mode ->
                val selected = uiState.joyMiV2Mode == mode
                // While busy, every tile is disabled, including the selected one.
                val enabled = !uiState.isModeBusy
                // remember(onSelect, mode) reuses one click lambda per tile until onSelect or mode
                // changes, instead of creating a new one on every recomposition.
                JoyMiV2ModeOption(
                    mode = mode,
                    selected = selected,
                    enabled = enabled,
                    onClick = remember(onSelect, mode) { { onSelect(mode) } }
                )
            }
        }
    }
}

/**
 * A single tile. Its look depends only on selected, and enabled only gates clicks through
 * selectable.
 */
@Composable
private fun JoyMiV2ModeOption(
    mode: Int,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // One shape is shared by clip and border, so the fill and the outline follow the same 14dp
    // corners.
    val shape = RoundedCornerShape(14.dp)
    val backgroundColor = if (selected) {
        themeColor.copy(alpha = 0.07f)
    } else {
        Color(0xFFF6F6F6)
    }
    // Unselected tiles still draw a 1dp border, but in a transparent color, so selecting a tile
    // does not change its size.
    val borderColor = if (selected) themeColor else Color.Transparent

    // The click area is set before the inner padding, so the whole tile is clickable. The clip
    // also confines the ripple to the rounded shape.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 76.dp)
            .clip(shape)
            .background(backgroundColor)
            .border(width = 1.dp, color = borderColor, shape = shape)
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onClick
            )
            .padding(horizontal = 12.dp, vertical = 18.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.align(Alignment.CenterStart)
        ) {
            // Only codes 8, 9, 11 and 12 get their own icons. Every other code, including 10 and
            // 13, falls back to the gamepad icon.
            Icon(
                imageVector = when (mode) {
                    8 -> Icons.Outlined.Keyboard
                    9 -> Icons.Outlined.Mouse
                    11 -> Icons.Outlined.TouchApp
                    12 -> Icons.Outlined.MusicNote
                    else -> Icons.Outlined.SportsEsports
                },
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = if (selected) themeColor else Color(0xFF777777)
            )
            // weight(1f) lets long names take the space left after the icon, so the row width
            // stays fixed.
            Text(
                text = joyMiV2ModeName(mode),
                modifier = Modifier.weight(1f),
                fontSize = 14.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                color = if (selected) themeColor else Color(0xFF333333)
            )
        }

        // The check badge is aligned to the top-end corner of the padded content and then shifted
        // 7dp right and 13dp up. With 12dp horizontal and 18dp vertical padding, that leaves it
        // 5dp inside the tile's right edge and 5dp below its top edge.
        if (selected) {
            Icon(
                imageVector = Icons.Filled.CheckCircle,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 7.dp, y = (-13).dp)
                    .size(14.dp),
                tint = themeColor
            )
        }
    }
}

@Composable
fun joyMiV2ModeName(mode: Int?): String {
    return when (mode) {
        0 -> stringResource(R.string.text_joymi_mode_gamepad)
        1 -> "DInput"
        2 -> "X360"
        3 -> "Xbox"
        4 -> "Switch"
        5 -> "PS3"
        6 -> "DS4"
        7 -> "PS5"
        8 -> stringResource(R.string.text_tab_keyboard)
        9 -> stringResource(R.string.text_tab_mouse)
        10 -> stringResource(R.string.text_tab_touch)
        11 -> stringResource(R.string.text_joymi_mode_multi_touch)
        12 -> stringResource(R.string.text_joymi_mode_consumer)
        13 -> "Switch 2"
        // A null mode gets the unknown label. Any code not listed, for example 20, is passed into
        // the "other" string as its format argument.
        null -> stringResource(R.string.text_joymi_mode_unknown)
        else -> stringResource(R.string.text_joymi_mode_other, mode)
    }
}
