/*
 * Draws the home screen's device card from a single HomeUIState and reports taps through two
 * callback lambdas, holding no state of its own. When a current device is set, a header is drawn:
 * a logo, the device name beside a switch-device pill, and a row with connection status plus
 * optional mode and battery segments. For JOYMI_V2 devices a separate mode line with a switch
 * button is added. Below that header, in every case, a shadow image is drawn under the device
 * picture.
 */
package top.cydatec.android.client.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.DeviceInfo
import top.cydatec.android.client.data.model.DeviceMode
import top.cydatec.android.client.data.model.DevicePlatform
import top.cydatec.android.client.ui.components.bottomsheets.joyMiV2ModeName
import top.cydatec.android.client.ui.theme.shuHeiTiFontFamily
import top.cydatec.android.client.ui.viewmodel.HomeUIState

/**
 * The card only reads uiState. selectDeviceCallback is wired to the switch-device pill.
 * onClickChangeMode is reachable only from the JOYMI_V2 mode button, and only while connected.
 * showShadow changes only the shadow's alpha and never the layout.
 */
@Composable
fun HomeDeviceCard(
    modifier: Modifier = Modifier,
    uiState: HomeUIState = HomeUIState(),
    showShadow: Boolean = true,
    selectDeviceCallback: () -> Unit = {},
    onClickChangeMode: () -> Unit = {},
) {
    // The context is needed only for status.getModeText(context), which takes a Context rather
    // than reading a string resource inside composition.
    val context = LocalContext.current

    Box(modifier = modifier.fillMaxWidth().padding(horizontal = 30.dp)) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // With no current device the whole header is skipped, but the 50dp spacer and the
            // device image below still render, so uiState.deviceImage is shown anyway.
            if (uiState.currentDevice != null) {
                Image(painter = painterResource(R.drawable.ic_home_iine_logo), contentDescription = null)

                Spacer(modifier = Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // 设备名称
                    Text(
                        text = uiState.currentDevice?.name ?: "",
                        modifier = Modifier.weight(1F),
                        color = Color.White,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = shuHeiTiFontFamily,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The name Text carries weight(1F), so Row measures this spacer and the pill
                    // at their natural widths first. The name gets only the remaining width, and a
                    // long name wraps to two lines and then ellipsizes instead of pushing the pill
                    // off screen.
                    Spacer(modifier = Modifier.width(8.dp))
                    // 切换设备
                    Box(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(color = Color.White.copy(alpha = 0.1f))
                            .clickable(onClick = selectDeviceCallback)
                    ) {
                        // The padding sits on this inner Row, inside the clipped and clickable
                        // Box, so the whole padded pill is the touch target and the ripple stays
                        // within the circle clip.
                        Row(
                            modifier = Modifier
                                .padding(horizontal = 10.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = stringResource(R.string.action_switch_device),
                                color = Color.White,
                                fontSize = 15.sp,
                                maxLines = 1,
                            )
                            Spacer(modifier = Modifier.width(3.dp))
                            Image(
                                painter = painterResource(R.drawable.ic_down_arrow),
                                contentDescription = null)
                        }
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // 连接状态
                    Image(
                        painter = painterResource(
                            if (uiState.isConnected) R.drawable.ic_green_dot else R.drawable.ic_red_dot
                        ), contentDescription = null
                    )
                    // The label is chosen from the same isConnected flag as the dot above, so the
                    // dot colour and the text always agree.
                    Text(
                        text = stringResource(
                            if (uiState.isConnected) R.string.text_status_connected else R.string.text_status_not_connected
                        ),
                        modifier = Modifier.padding(start = 5.dp),
                        color = Color.White,
                        fontSize = 15.sp
                    )

                    // 当前状态
                    if (uiState.isConnected) {
                        // This 13dp spacer is added whenever the device is connected, even if the
                        // mode segment below is skipped. The battery segment relies on this,
                        // because it starts with only 4dp of its own.
                        Spacer(modifier = Modifier.width(13.dp))
                        val status = uiState.currentDevice?.mode
                        // The mode segment needs three things: the device is not JOYMI_V2, which
                        // has its own mode line further down, the mode is non-null, and the mode
                        // is not MODE_UNKNOWN. Inside this check, status is smart-cast to
                        // non-null.
                        if (uiState.currentDevice?.platform != DevicePlatform.JOYMI_V2 && status != null && status != DeviceMode.MODE_UNKNOWN) {
                            // 右侧分隔线
                            VerticalDivider(
                                modifier = Modifier.height(10.dp),
                                thickness = 1.dp,
                                color = Color.White.copy(alpha = 0.2f)
                            )
                            Spacer(modifier = Modifier.width(13.dp))
                            // 模式文字
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    text = status.getModeText(context),
                                    color = Color.White,
                                    fontSize = 15.sp
                                )
                            }
                        }
                    }

                    // 电池电量显示（仅JOYMI、JOYMI_V2、MTD设备类型）
                    if (uiState.currentDevice?.platform == DevicePlatform.JOYMI
                        || uiState.currentDevice?.platform == DevicePlatform.JOYMI_V2
                        || uiState.currentDevice?.platform == DevicePlatform.MTD
                    ) {
                        // Copying batteryLevel into a local val lets the null check below
                        // smart-cast it for the formatted string.
                        val batteryLevel = uiState.batteryLevel
                        if (uiState.isConnected && batteryLevel != null) {
                            // For example, a connected JOYMI device with a known mode lays out as
                            // dot, status, 13dp, divider, 13dp, mode text, 4dp, divider, 13dp,
                            // battery. Without a mode segment, the battery divider follows the
                            // status text by 13dp plus 4dp.
                            Spacer(modifier = Modifier.width(4.dp))
                            // 分隔线
                            VerticalDivider(
                                modifier = Modifier.height(10.dp),
                                thickness = 1.dp,
                                color = Color.White.copy(alpha = 0.2f)
                            )

                            Spacer(modifier = Modifier.width(13.dp))
                            Text(
                                text = stringResource(R.string.text_current_battery, batteryLevel),
                                color = Color.White,
                                fontSize = 15.sp
                            )
                        }
                    }
                }

                // Only JOYMI_V2 devices get this extra line. The label comes from joyMiV2ModeName
                // applied to uiState.joyMiV2Mode, not from currentDevice.mode.
                if (uiState.currentDevice?.platform == DevicePlatform.JOYMI_V2) {
                    Row(
                        modifier = Modifier.padding(top = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f, fill = false) lets a long mode label shrink and leave room
                        // for the switch button, without stretching a short label across the row.
                        Text(
                            text = stringResource(
                                R.string.text_joymi_current_mode,
                                joyMiV2ModeName(uiState.joyMiV2Mode)
                            ),
                            color = Color.White,
                            fontSize = 15.sp,
                            modifier = Modifier.weight(1f, fill = false)
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                        // Modifier order matters here. clip, then background, then clickable gives
                        // a circular, tappable fill, and padding applied last lies inside it. With
                        // enabled tied to isConnected, the button is still drawn when disconnected
                        // but ignores taps.
                        Text(
                            text = stringResource(R.string.text_joymi_mode_switch),
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(color = Color.White.copy(alpha = 0.18f))
                                .clickable(enabled = uiState.isConnected, onClick = onClickChangeMode)
                                .padding(horizontal = 16.dp, vertical = 6.dp),
                            color = Color.White,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1
                        )
                    }
                }
            }

            // This spacer sits outside the currentDevice check, so the gap above the device image
            // exists even when the header is absent.
            Spacer(modifier = Modifier.height(50.dp))
            Box(modifier = Modifier.fillMaxWidth()) {
                // scale(1.18F) enlarges only the drawing, not the measured size. An alpha of 0
                // hides the shadow while keeping its space, so the device image does not move when
                // showShadow changes.
                Image(
                    painter = painterResource(R.drawable.bg_device_shadow), contentDescription = null,
                    modifier = Modifier
                        .scale(1.18F)
                        .alpha(if (showShadow) 1.0F else 0.0F)
                )
                // Drawn after the shadow, so it sits on top of it, centred at the top of the Box
                // and pushed down 15dp.
                Image(
                    painter = painterResource(uiState.deviceImage), contentDescription = null,
                    modifier = Modifier
                        .align(alignment = Alignment.TopCenter)
                        .padding(top = 15.dp)
                )
            }
        }
    }
}

/**
 * The preview sets only a name, pid and vid on DeviceInfo and a device drawable. The platform,
 * connection state and battery come from the defaults of DeviceInfo and HomeUIState.
 */
@Preview(showBackground = true)
@Composable
fun HomeDeviceCardPreview() {
    HomeDeviceCard(
        uiState = HomeUIState(
            currentDevice = DeviceInfo(
                name = "墨攻二代",
                pid = "1002",
                vid = "2016"
            ),
            deviceImage = R.drawable.gamepad_1002_2016_front
        ),
    )
}
