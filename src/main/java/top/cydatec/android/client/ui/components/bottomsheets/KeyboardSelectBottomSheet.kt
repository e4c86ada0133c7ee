/*
 * Lets a user bind a combination of modifier keys and regular keys to one gamepad button, shows
 * the original button next to the combination as it is built, and returns a new config on confirm.
 * KeyboardSelectBottomSheet holds two lists of selected keys, seeded once from currentConfig by
 * decoding the fn bitmask and mapping the kb usage ids. It passes the current values down to
 * KeyboardKeyList, which splits keyList into keys with a modifierBit and keys with a usageId and
 * reports each tap through onKeyToggle. The sheet applies the size limits and recomputes the
 * combination string, which KeyChangeTextPair displays with a clear button that empties both
 * lists. On confirm the selections are folded back into a bitmask and a usage list, and the
 * original key is kept.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import top.cydatec.android.client.R
import top.cydatec.android.client.data.HidKeyboardKey
import top.cydatec.android.client.data.JoyMiKeyboardConfig
import top.cydatec.android.client.data.adapters.JoyMiSDKAdapter
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.ui.components.GamepadKeyContent
import top.cydatec.android.client.ui.theme.themeColor

/**
 * 键盘按键选择BottomSheet
 *
 * 支持：
 * - 选择最多2个主按键（例如 F1, A, 1, Enter 等）
 * - 选择最多2个修饰键（例如 Ctrl, Shift, Alt 等）
 *
 * @param modifier Modifier for the composable
 * @param currentConfig 当前键盘配置（原始按键、修饰键掩码、主按键列表）
 * @param keyList 可选择的键盘按键列表 用于初始化展示
 * @param maxModifierKeys 最大修饰键数量，默认 2
 * @param maxRegularKeys 最大主按键数量，默认 2
 * @param onConfirmConfig 确认配置回调，返回完整的键盘配置
 * @param onClickClose 关闭按钮回调
 */
@Composable
fun KeyboardSelectBottomSheet(
    modifier: Modifier = Modifier,
    currentConfig: JoyMiKeyboardConfig,
    keyList: List<HidKeyboardKey> = listOf(),
    maxModifierKeys: Int = 2,
    maxRegularKeys: Int = 2,
    onConfirmConfig: (JoyMiKeyboardConfig) -> Unit = {},
    onClickClose: () -> Unit = {},
) {
    // 修饰键选择状态
    val selectedModifierKeys = remember {
        // remember has no keys, so this state is built only on first composition, and a later
        // currentConfig or maxModifierKeys does not reseed it. If the mask decodes to more keys
        // than the limit, take keeps the first ones in the order modifiersFromBitmask returns
        // them. For example, three decoded keys with a limit of 2 keep the first two.
        mutableStateOf(
            HidKeyboardKey.modifiersFromBitmask(currentConfig.fn)
                .take(maxModifierKeys),
        )
    }
    // 主按键选择状态
    val selectedRegularKeys = remember {
        // Usage ids that fromUsageId cannot map are dropped by mapNotNull before take. They
        // therefore do not count toward maxRegularKeys, and they are absent from the config built
        // on confirm.
        mutableStateOf(
            currentConfig.kb
                .mapNotNull { usageId -> HidKeyboardKey.fromUsageId(usageId) }
                .take(maxRegularKeys),
        )
    }

    // Keyed on both list values, so each toggle or clear recomputes the string, because each
    // assigns a new list. The fold ORs every modifierBit, and a null bit contributes 0. For
    // example, keys with bits 1 and 2 give a mask of 3.
    val currentKeyComboString = remember(selectedModifierKeys.value, selectedRegularKeys.value) {
        val modifierBits = selectedModifierKeys.value.fold(0) { acc, it ->
            acc or (it.modifierBit ?: 0)
        }
        // Regular keys without a usageId are left out of the string. This matches the filter
        // KeyboardKeyList uses to show them.
        val usages = selectedRegularKeys.value.mapNotNull { it.usageId }
        HidKeyboardKey.formatKeyCombo(modifierBits, usages)
    }

    Column(
        modifier =
            modifier
                .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .background(Color.White),
    ) {
        // The confirm handler rebuilds the mask and usage list in the same way as the combination
        // string, so what is shown matches what is returned. It passes currentConfig.key through
        // unchanged and calls only onConfirmConfig, never onClickClose, so closing the sheet after
        // confirming is left to the caller.
        BottomSheetTitleBar(
            title = stringResource(R.string.text_keyboard_remapping),
            onClose = onClickClose,
            rightComposable = {
                Button(
                    onClick = {
                        val fnMask = selectedModifierKeys.value.fold(0) { acc, key ->
                            acc or (key.modifierBit ?: 0)
                        }
                        val usages = selectedRegularKeys.value
                            .mapNotNull { it.usageId }
                            .take(maxRegularKeys)
                        onConfirmConfig(
                            JoyMiKeyboardConfig(
                                key = currentConfig.key,
                                fn = fnMask,
                                kb = usages,
                            ),
                        )
                    },
                    modifier =
                        Modifier
                            .height(33.dp)
                            .padding(end = 15.dp),
                    shape = RoundedCornerShape(5.dp),
                    colors = ButtonDefaults.buttonColors(themeColor),
                    contentPadding = PaddingValues(
                        horizontal = 3.dp,
                    ),
                ) {
                    // The confirm label is white text on a themeColor button, inside a 33dp-high
                    // button with only 3dp horizontal content padding.
                    Text(
                    text = stringResource(R.string.text_confirm),
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
                }
            },
        )
        // The original button is converted to a GamepadKey, and GamepadKey.A is shown if the
        // conversion returns null. The combination string is never null here, so the replacement
        // column always appears. The clear button appears only once the string is non-empty.
        Spacer(modifier = Modifier.height(35.dp))
        // 显示当前键和替换键
        KeyChangeTextPair(
            modifier = Modifier
                .align(Alignment.CenterHorizontally),
            currentKeyPair = Pair(
                JoyMiSDKAdapter.convertToGamepadKey(currentConfig.key)
                    ?: GamepadKey.A,
                currentKeyComboString,
            ),
            onClear = {
                selectedModifierKeys.value = emptyList()
                selectedRegularKeys.value = emptyList()
            },
        )
        // Plain list values are passed rather than the state holders, so every change has to come
        // back through onKeyToggle. That is where the limits are enforced.
        Spacer(modifier = Modifier.height(18.dp))
        KeyboardKeyList(
            keyList = keyList,
            selectedModifiers = selectedModifierKeys.value,
            selectedRegularKeys = selectedRegularKeys.value,
            maxModifierKeys = maxModifierKeys,
            maxRegularKeys = maxRegularKeys,
            onKeyToggle = { key ->
                if (key.modifierBit != null) {
                    // 修饰键处理
                    selectedModifierKeys.value =
                        if (selectedModifierKeys.value.contains(key)) {
                            // A key that is already selected is removed. A new key is appended
                            // only while the list is below maxModifierKeys. Otherwise the list is
                            // left as it is, so with a limit of 2 and two modifiers chosen,
                            // tapping a third does nothing until one is deselected.
                            selectedModifierKeys.value - key
                        } else if (selectedModifierKeys.value.size < maxModifierKeys) {
                            selectedModifierKeys.value + key
                        } else {
                            selectedModifierKeys.value
                        }
                } else {
                    // 主按键处理
                    selectedRegularKeys.value =
                        if (selectedRegularKeys.value.contains(key)) {
                            // Same rule for regular keys. With maxRegularKeys of 2 and two keys
                            // chosen, a third tap is ignored rather than replacing the oldest key.
                            selectedRegularKeys.value - key
                        } else if (selectedRegularKeys.value.size < maxRegularKeys) {
                            selectedRegularKeys.value + key
                        } else {
                            selectedRegularKeys.value
                        }
                }
            },
        )
    }
}

/**
 * 键盘按键列表
 *
 * @param keyList 要显示的按键列表
 * @param selectedModifiers 已选中的修饰键列表
 * @param selectedRegularKeys 已选中的主按键列表
 * @param maxModifierKeys 最大修饰键数量
 * @param maxRegularKeys 最大主按键数量
 * @param onKeyToggle 切换按键选择的回调
 */
@Composable
fun KeyboardKeyList(
    keyList: List<HidKeyboardKey> = HidKeyboardKey.entries,
    selectedModifiers: List<HidKeyboardKey> = emptyList(),
    selectedRegularKeys: List<HidKeyboardKey> = emptyList(),
    maxModifierKeys: Int = 2,
    maxRegularKeys: Int = 2,
    onKeyToggle: (HidKeyboardKey) -> Unit = {},
) {
    // Both key sections sit on one grey panel. The headings get the limits as format arguments, so
    // the labels follow maxModifierKeys and maxRegularKeys.
    Column(
        modifier =
            Modifier
                .background(Color(0xFFE0E0E0))
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
    ) {
        // 修饰键区域
        Text(
            text =
                stringResource(
                    R.string.text_modifier_keys,
                    maxModifierKeys,
                ),
            modifier = Modifier.padding(top = 10.dp, bottom = 8.dp),
            color = Color(0xFF666666),
            fontSize = 14.sp,
        )

        // FlowRow wraps the modifier keys onto as many lines as the width needs. This section is
        // not scrollable, so its height grows with the number of modifier keys.
        FlowRow(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only keys with a modifierBit appear here, and the filter runs again on every
            // recomposition. A key is highlighted when it is in selectedModifiers.
            keyList.filter { it.modifierBit != null }.forEach { key ->
                KeyboardKeyItem(
                    key = key,
                    isSelected = selectedModifiers.contains(key),
                    onClick = { onKeyToggle(key) },
                )
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // 主按键区域
        Text(
            text =
                stringResource(
                    R.string.text_main_keys,
                    maxRegularKeys,
                ),
            modifier = Modifier.padding(bottom = 8.dp),
            color = Color(0xFF666666),
            fontSize = 14.sp,
        )

        // The regular-key area has a fixed height of 230dp and its own vertical scroll. A long key
        // list scrolls inside it while the modifier section and headings stay in place.
        Column(
            modifier =
                Modifier
                    .height(230.dp)
                    .verticalScroll(rememberScrollState()),
        ) {
            FlowRow(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Only keys with a usageId appear here. Their highlight comes from
                // selectedRegularKeys, so a selection made in one section does not affect the
                // other section's highlight.
                keyList.filter { it.usageId != null }.forEach { key ->
                    KeyboardKeyItem(
                        key = key,
                        isSelected = selectedRegularKeys.contains(key),
                        onClick = { onKeyToggle(key) },
                    )
                }
            }
        }
    }
}

/**
 * 键盘按键项
 *
 * @param key 按键枚举
 * @param isSelected 是否被选中
 * @param onClick 点击回调
 */
@Composable
fun KeyboardKeyItem(
    key: HidKeyboardKey,
    isSelected: Boolean = false,
    onClick: () -> Unit = {},
) {
    // Selection adds a themeColor border through then, and an unselected key gets the empty
    // Modifier. The border draws without changing the item's size, so keys do not shift when
    // toggled. clickable comes before padding, so the padded area also receives taps.
    Box(
        modifier = Modifier
            .background(Color.White, RoundedCornerShape(5.dp))
            .then(
                if (isSelected) {
                    Modifier.border(2.dp, themeColor, RoundedCornerShape(5.dp))
                } else {
                    Modifier
                },
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        // The label is whatever the key's toString returns. maxLines = 1 keeps each key to a
        // single line inside the flow layout.
        Text(
            text = key.toString(),
            modifier = Modifier.align(Alignment.Center),
            color = if (isSelected) themeColor else Color(0xFF282425),
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

/**
 * 原始按键与替换按键对照显示
 *
 * @param modifier Modifier for the composable
 * @param currentKeyPair 原始按键 到 替换按键内容字符串；为 null 时不显示
 * @param onClear 清除替换按键的回调；为 null 时不显示清除按钮
 */
@Composable
fun KeyChangeTextPair(
    modifier: Modifier = Modifier,
    currentKeyPair: Pair<GamepadKey, String?>? = null,
    onClear: (() -> Unit)? = null,
) {
    Row(modifier = modifier) {
        // When currentKeyPair is null the Row is empty, so callers can hide the whole comparison
        // by passing null.
        currentKeyPair?.let { keyPair ->
            // 原始按键
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The original button sits in a fixed 40dp-high box at least 40dp wide, drawn with
                // GamepadKeyContent and a neutral grey border.
                Box(
                    modifier = Modifier
                        .widthIn(min = 40.dp)
                        .height(40.dp)
                        .background(Color(0xFFEEEEEE))
                        .border(2.dp, Color(0xFF717375), RoundedCornerShape(5.dp)),
                ) {
                    GamepadKeyContent(
                        Modifier.align(Alignment.Center),
                        keyPair.first,
                        fontSize = 12.sp,
                    )
                }
                Spacer(modifier = Modifier.height(7.dp))
                Text(
                    text = stringResource(R.string.text_original_button),
                    color = Color(0xFF666666),
                    fontSize = 12.sp,
                )
            }

            // The separator and replacement column depend only on second being non-null. An empty
            // string still shows an empty replacement box, just without the clear button.
            if (keyPair.second != null) {
                // The 1.5dp gradient line is pushed down 18dp so it sits across the middle of the
                // 40dp key boxes. It fades from white to a faint themeColor and back to white.
                Spacer(modifier = Modifier.width(12.dp))
                // 渐变分隔线
                Box(
                    modifier = Modifier
                        .size(41.dp, 1.5.dp)
                        .offset(y = 18.dp)
                        .background(
                            Brush.linearGradient(
                                0f to Color.White,
                                0.5f to themeColor.copy(alpha = 0.2f),
                                1f to Color.White,
                            ),
                        ),
                )
                Spacer(modifier = Modifier.width(12.dp))
                // 替换按键
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The outer Box lets the clear button be drawn over the replacement box. It is
                    // aligned to TopEnd and then offset 6dp right and 9dp up, so it overlaps the
                    // corner.
                    Box {
                        Box(
                            modifier = Modifier
                                .widthIn(min = 40.dp)
                                .height(40.dp)
                                .background(Color(0xFFEEEEEE))
                                .border(2.dp, themeColor, RoundedCornerShape(5.dp))
                                .padding(horizontal = 8.dp),
                        ) {
                            // The box has a minimum width of 40dp with 8dp of horizontal padding,
                            // so a long combination string widens the box instead of being clipped
                            // to 40dp.
                            Text(
                                text = keyPair.second ?: "",
                                modifier = Modifier.align(Alignment.Center),
                                color = Color(0xFF282425),
                                fontSize = 12.sp,
                            )
                        }
                        // Clearing needs both a non-empty string and a callback, so a caller that
                        // passes no onClear gets a read-only comparison.
                        if (!keyPair.second.isNullOrEmpty() && onClear != null) {
                            // 清除按钮
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .offset(6.dp, (-9).dp)
                                    .size(18.dp)
                                    .background(Color(0xFF999999), CircleShape)
                                    .clickable { onClear() },
                                contentAlignment = Alignment.Center,
                            ) {
                                // The icon's contentDescription comes from a string resource, so
                                // accessibility services can announce the clear action.
                                Icon(
                                    imageVector = Icons.Default.Close,
                                    contentDescription = stringResource(R.string.text_clear),
                                    modifier = Modifier.size(12.dp),
                                    tint = Color.White,
                                )
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(7.dp))
                    // The label under the replacement key uses themeColor, while the label under
                    // the original uses grey. This matches the border colours of the two boxes.
                    Text(
                        text = stringResource(R.string.text_current_button),
                        color = themeColor,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}

/**
 * 预览：键盘重映射BottomSheet
 */
@Preview(showBackground = true)
@Composable
fun KeyChangeTextPairPreview() {
    // The preview seeds kb with the usage ids of A and B, and 0 stands in where a usage id is
    // null. Pair.toList turns them into a two-element list. fn = 1 is a one-bit mask.
    val currentKeyPair =
        Pair(HidKeyboardKey.A.usageId ?: 0, HidKeyboardKey.B.usageId ?: 0)

    // Because the preview passes the full enum as keyList, both sections show every key that has a
    // modifierBit or a usageId.
    KeyboardSelectBottomSheet(
        modifier = Modifier,
        currentConfig = JoyMiKeyboardConfig(
            key = 0,
            fn = 1,
            kb = currentKeyPair.toList(),
        ),
        keyList = HidKeyboardKey.entries,
    )
}
