/*
 * Shows a bottom sheet where the user picks one or more HID consumer (media) keys to map onto a
 * gamepad button. The picks live in one remembered state list. It starts from the config's
 * consumer usage IDs, and tapping the chips built by MediaKeyConfigItem changes it.
 * MediaKeyChangeTextPair shows the original button next to the picks joined with "+", and its
 * clear badge empties the list. Confirm hands the list to onConfirmKeysConfig. By default, that
 * callback forwards only the first key, or null, to onConfirmConfig, so callers can supply either
 * callback.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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

import kotlin.collections.minus
import kotlin.collections.plus

import top.cydatec.android.client.R
import top.cydatec.android.client.data.HidConsumerKey
import top.cydatec.android.client.data.JoyMiConfigUtils
import top.cydatec.android.client.data.JoyMiMediaKeyConfig
import top.cydatec.android.client.data.adapters.JoyMiSDKAdapter
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.ui.components.GamepadKeyContent
import top.cydatec.android.client.ui.theme.themeColor

/**
 * 媒体按键选择 BottomSheet
 *
 * 允许用户选择将手柄按键映射到的媒体按键
 *
 * @param modifier Modifier 修饰符
 * @param currentConfig 当前媒体按键配置
 * @param mediaKeyList 可供选择的媒体按键列表
 * @param onConfirmConfig 确认配置的回调
 * @param onClickClose 关闭回调
 */
@Composable
fun MediaKeySelectBottomSheet(
    modifier: Modifier = Modifier,
    currentConfig: JoyMiMediaKeyConfig,
    mediaKeyList: List<HidConsumerKey> = HidConsumerKey.legacyEntries,
    maxMediaKeys: Int = 1,
    onConfirmConfig: (HidConsumerKey?) -> Unit = {},
    onConfirmKeysConfig: (List<HidConsumerKey>) -> Unit = { keys -> onConfirmConfig(keys.firstOrNull()) },
    onClickClose: () -> Unit = {},
) {
    // Captured here because toMediaKeyDisplayText is a plain function and cannot read LocalContext
    // itself.
    val context: Context = LocalContext.current

    // 当前选中的媒体按键（初始为配置中的有序 consumer 列表，最多 maxMediaKeys ）
    val selectedMediaKeys = remember(currentConfig, maxMediaKeys) {
        // Usage IDs that fromUsageId cannot map are dropped and the remaining order is kept, then
        // the list is cut to maxMediaKeys. For example, IDs [A, B, C] with B unknown and a max of
        // 2 give [A, C]. Keying remember on currentConfig and maxMediaKeys throws away unconfirmed
        // picks when either changes. A maxMediaKeys of 0 yields an empty list, and a negative
        // value makes take throw.
        mutableStateOf(
            currentConfig.consumerUsageIds()
                .mapNotNull { HidConsumerKey.fromUsageId(it) }
                .take(maxMediaKeys)
        )
    }

    Column(
        modifier = modifier
            .clip(
                RoundedCornerShape(
                    topStart = 20.dp,
                    topEnd = 20.dp,
                ),
            )
            .background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        BottomSheetTitleBar(
            title = stringResource(R.string.text_media_key_remapping),
            onClose = onClickClose,
        ) {
            // Confirm sends the list in tap order, which is also the order of the "+" label. It
            // may be empty after a clear, and the default onConfirmKeysConfig then passes null to
            // onConfirmConfig.
            Button(
                modifier = Modifier
                    .height(33.dp)
                    .padding(end = 15.dp),
                onClick = {
                    onConfirmKeysConfig(selectedMediaKeys.value.take(maxMediaKeys))
                },
                shape = RoundedCornerShape(5.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = themeColor,
                ),
                contentPadding = PaddingValues(vertical = 0.dp, horizontal = 3.dp),
            ) {
                Text(
                    text = stringResource(R.string.text_confirm),
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }

        Spacer(modifier = Modifier.height(35.dp))

        // 媒体按键映射区域
        MediaKeyChangeTextPair(
            modifier = Modifier.align(Alignment.CenterHorizontally),
            currentKeyPair = run {
                // 1. 转换结果可能为 null，明确声明为可空类型
                val resolvedKey: GamepadKey? =
                    JoyMiSDKAdapter.convertToGamepadKey(currentConfig.key)
                // An unmapped config key falls back to A, so the original-button box always has a
                // key to draw.
                val safeKeyType: GamepadKey = resolvedKey ?: GamepadKey.A

                // 2. 拿底层枚举组合标签；为空时传 null，MediaKeyChangeTextPair 将只渲染原按键
                val combinedLabel = selectedMediaKeys.value.toMediaKeyDisplayText(context)

                // An empty selection joins to "", and ifBlank turns that into null, which hides
                // the arrow and the mapped box.
                Pair(safeKeyType, combinedLabel.ifBlank { null })
            },
            onClear = {
                selectedMediaKeys.value = emptyList()
            },
        )

        Spacer(modifier = Modifier.height(20.dp))

        // 可选媒体按键列表
        val hintResId = if (maxMediaKeys > 1) {
            // Any maxMediaKeys above 1 selects this multi-pick hint; 1 or less selects the
            // single-pick hint.
            R.string.text_select_media_actions_max_two
        } else {
            R.string.text_select_media_action
        }
        Text(
            text = stringResource(hintResId),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = Color(0xFF666666),
            fontSize = 14.sp
        )

        // Chips wrap onto new lines as the width runs out, with 8dp gaps both ways.
        androidx.compose.foundation.layout.FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            mediaKeyList.forEach { mediaKey ->
                val isSelected = selectedMediaKeys.value.contains(mediaKey)
                MediaKeyConfigItem(
                    mediaKey = mediaKey,
                    isSelected = isSelected,
                    onClick = {
                        selectedMediaKeys.value = when {
                            // With maxMediaKeys of 1 or less, a tap replaces the pick, and tapping
                            // the picked chip again keeps it; only the clear badge empties it.
                            // Otherwise, a picked chip is removed, and an unpicked one is appended
                            // while there is room. When the list is full, taps are ignored. With a
                            // max of 2 and [PLAY_PAUSE, MUTE], tapping NEXT changes nothing and
                            // tapping MUTE leaves [PLAY_PAUSE]. The contains check before
                            // appending keeps duplicates out.
                            maxMediaKeys <= 1 -> listOf(mediaKey)
                            selectedMediaKeys.value.contains(mediaKey) -> selectedMediaKeys.value - mediaKey
                            selectedMediaKeys.value.size < maxMediaKeys -> {
                                selectedMediaKeys.value + mediaKey
                            }
                            else -> selectedMediaKeys.value
                        }
                    },
                )
            }
        }

        // The sleep note appears and disappears live as SLEEP enters or leaves the selection.
        if (selectedMediaKeys.value.contains(HidConsumerKey.SLEEP)) {
            Text(
                text = stringResource(R.string.text_media_sleep_compatibility),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = Color(0xFF666666),
                fontSize = 12.sp
            )
        }

        Spacer(modifier = Modifier.height(20.dp))
    }
}

/**
 * Each key's display text is joined with "+", so two keys give "first+second", and an empty list
 * gives "", which the sheet treats as no mapping.
 */
private fun List<HidConsumerKey>.toMediaKeyDisplayText(context: Context): String {
    return joinToString("+") { key ->
        JoyMiConfigUtils.getMediaKeyDisplayText(context, key)
    }
}

/**
 * 媒体按键配置项
 *
 * @param mediaKey 媒体按键，null 表示未设置
 * @param isSelected 是否已选中
 * @param onClick 点击回调
 */
@Composable
fun MediaKeyConfigItem(
    mediaKey: HidConsumerKey?,
    isSelected: Boolean = false,
    onClick: () -> Unit = {},
) {
    val context: Context = LocalContext.current
    
    // A null key shows the not-set text; the sheet itself only passes entries from a non-null
    // list.
    val mediaKeyName = if (mediaKey != null) {
        JoyMiConfigUtils.getMediaKeyDisplayText(context, mediaKey)
    } else {
        context.getString(R.string.text_key_not_set)
    }

    val textColor = if (isSelected) {
        themeColor
    } else {
        Color(0xFF282425)
    }

    val borderColor = if (isSelected) {
        themeColor
    } else {
        Color(0xFFDDDDDD)
    }

    // Selected chips get a 2dp theme-colored border instead of a 1dp grey one. Because clickable
    // comes before padding, the padded area around the text is also tappable.
    Text(
        modifier = Modifier
            .border(
                width = if (isSelected) 2.dp else 1.dp,
                color = borderColor,
                shape = RoundedCornerShape(5.dp),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        text = mediaKeyName,
        color = textColor,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
    )
}

/**
 * Draws nothing when currentKeyPair is null, only the original button when its second value is
 * null, and otherwise an arrow plus a box with the mapped label. The clear badge shows only when
 * that label is non-empty and onClear is given.
 */
@Composable
fun MediaKeyChangeTextPair(
    modifier: Modifier = Modifier,
    currentKeyPair: Pair<GamepadKey, String?>? = null,
    onClear: (() -> Unit)? = null,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // 原版按键
        if (currentKeyPair != null) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .widthIn(min = 40.dp)
                        .height(40.dp)
                        .background(Color(0xFFEEEEEE))
                        .border(
                            width = 2.dp,
                            color = Color(0xFF717375),
                            shape = RoundedCornerShape(5.dp),
                        ),
                ) {
                    GamepadKeyContent(
                        modifier = Modifier.align(Alignment.Center),
                        key = currentKeyPair.first,
                        fontSize = 12.sp,
                    )
                }
                Spacer(modifier = Modifier.height(7.dp))
                Text(
                    text = stringResource(R.string.text_original_button),
                    fontSize = 12.sp,
                    color = Color(0xFF666666),
                )
            }

            // The receiver here is the mapped label, so the null check gates the arrow and the
            // whole mapped column.
            with(currentKeyPair.second) {
                if (this != null) {

                    Spacer(modifier = Modifier.width(12.dp))

                    // A 41dp by 1.5dp line fades from white to faint theme color and back. Shifted
                    // 18dp down, it sits near the middle of the 40dp boxes.
                    Box(
                        modifier = Modifier
                            .size(width = 41.dp, height = 1.5.dp)
                            .offset(y = 18.dp)
                            .background(
                                brush = Brush.linearGradient(
                                    colorStops = arrayOf(
                                        0.0f to Color.White,
                                        0.5f to themeColor.copy(alpha = 0.2f),
                                        1.0f to Color.White,
                                    ),
                                ),
                            ),
                    )

                    Spacer(modifier = Modifier.width(12.dp))

                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box {
                            Box(
                                modifier = Modifier
                                    .widthIn(min = 40.dp)
                                    .height(40.dp)
                                    .background(Color(0xFFEEEEEE))
                                    .border(
                                        width = 2.dp,
                                        color = themeColor,
                                        shape = RoundedCornerShape(5.dp),
                                    )
                                    .padding(horizontal = 8.dp),
                            ) {
                                // The text is centered in a box at least 40dp wide that grows with
                                // longer "+"-joined labels, with 8dp inner padding on each side.
                                Text(
                                    modifier = Modifier.align(Alignment.Center),
                                    text = currentKeyPair.second.orEmpty(),
                                    fontSize = 12.sp,
                                    color = Color(0xFF282425),
                                )
                            }
                            if (!currentKeyPair.second.isNullOrEmpty() && onClear != null) {
                                // The badge is anchored at the top-end corner and pushed 6dp right
                                // and 9dp up, so it overlaps the box edge. In the sheet, onClear
                                // empties the selection, the label becomes null, and this column
                                // disappears on the next recomposition.
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .offset(x = 6.dp, y = (-9).dp)
                                        .size(18.dp)
                                        .background(Color(0xFF999999), CircleShape)
                                        .clickable(onClick = onClear),
                                    contentAlignment = Alignment.Center,
                                ) {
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
                        Text(
                            text = stringResource(R.string.text_current_button),
                            fontSize = 12.sp,
                            color = themeColor,
                        )
                    }
                }
            }
        }
    }
}

@Preview
@Composable
fun MediaKeySelectBottomSheetPreview() {
    // The preview builds a config carrying only a play/pause consumer usage ID. It leaves
    // maxMediaKeys at its default of 1, so it shows single-pick mode. Passing only onConfirmConfig
    // exercises the default onConfirmKeysConfig forwarding.
    val mockConfig = JoyMiMediaKeyConfig(
        key = 0,
        cs = HidConsumerKey.PLAY_PAUSE.usageId,
    )

    MediaKeySelectBottomSheet(
        currentConfig = mockConfig,
        mediaKeyList = HidConsumerKey.legacyEntries,
        onConfirmConfig = {},
        onClickClose = {},
    )
}
