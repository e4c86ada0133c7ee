/*
 * Renders the lighting settings panel from a LightSettingState and hands every user change back
 * through callbacks; it never changes state itself, so the controls only move once the caller
 * updates the state. Brightness, on/off and colour all come from the first lamplight entry, and
 * mtdMode decides which of the colour, breathing and speed controls appear. On/off has no flag of
 * its own: the switch and the slider both report a new brightness through onBrightnessChange.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.cydatec.android.client.R
import top.cydatec.android.client.data.MTDBreathingSpeed
import top.cydatec.android.client.ui.components.CustomSlider
import top.cydatec.android.client.ui.components.CustomSwitch
import top.cydatec.android.client.ui.components.GamepadLightDisplayLayer
import top.cydatec.android.client.ui.components.GamepadSettingSegmented
import top.cydatec.android.client.ui.viewmodel.LightSettingState

@Composable
fun MTDLightSettingContent(
    modifier: Modifier,
    state: LightSettingState,
    imageId: Int?,
    lightImageId: Int?,
    onBreathChange: (Boolean) -> Unit,
    onModeChange: (Int) -> Unit,
    onSpeedChange: (Int) -> Unit,
    onBrightnessChange: (Int) -> Unit,
    onColorClick: (Color) -> Unit,
) {
    val lightData = state.lightData
    // Only the first lamplight entry is shown; if lightData or its list is null or empty, data is
    // null, the top switch is disabled and brightness reads as 0.
    val data = lightData?.lamplight?.firstOrNull()
    // mode is an index into modes and into the segmented control, so 0, 1 and 2 follow that list's
    // order; a missing mtdMode selects index 1.
    val mode = state.mtdMode ?: 1
    // Brightness 0 counts as off, which also disables the colour circle, slider and breathing
    // controls below.
    val switchOn = (data?.brightness ?: 0) > 0
    // Falls back to blue when there is no lamp data, so the preview and colour circle still have
    // something to draw.
    val color = if (data != null) Color(data.R, data.G, data.B) else Color.Blue
    val modes = listOf(
        stringResource(R.string.text_mtd_light_rainbow),
        stringResource(R.string.text_mtd_light_solid),
        stringResource(R.string.text_mtd_light_flowing),
    )
    Column(
        modifier = modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.text_open_light), color = Color.White, fontSize = 13.sp, modifier = Modifier.weight(1f))
            // Switching on requests full brightness 255 and switching off requests 0; there is no
            // other on/off value.
            CustomSwitch(checked = switchOn, enabled = data != null, onCheckedChange = { onBrightnessChange(if (it) 255 else 0) })
        }
        GamepadSettingSegmented(options = modes, selectedIndex = mode, onSelected = onModeChange)
        GamepadLightDisplayLayer(
            imageId = imageId,
            lightImageId = lightImageId,
            color = color,
            brightness = data?.brightness ?: 0,
            modifier = Modifier.height(160.dp),
        )
        Column(
            modifier = Modifier.background(Color.White.copy(alpha = 0.06f), RoundedCornerShape(14.dp)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Index 0 hides the colour row entirely; otherwise the circle shows the current
            // colour, and it passes that colour to onColorClick only while the light is on.
            if (mode != 0) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.text_light_color), color = Color.White, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    Box(modifier = Modifier.size(35.dp).clip(CircleShape).clickable(enabled = switchOn) { onColorClick(color) }, contentAlignment = Alignment.Center) {
                        Image(painterResource(R.drawable.ic_light_color_circle), stringResource(R.string.text_light_color), modifier = Modifier.fillMaxSize())
                        Box(modifier = Modifier.size(24.dp).background(color, CircleShape))
                    }
                }
            }
            Row(verticalAlignment = Alignment.Top) {
                Text(stringResource(R.string.text_light_brightness), color = Color.White, fontSize = 13.sp, modifier = Modifier.weight(1f))
                // Integer maths rounds the percentage down, e.g. brightness 128 gives 12800 / 255
                // = 50%, and 255 gives 100%.
                Text("${(data?.brightness ?: 0) * 100 / 255}%", color = Color.White)
            }
            // toInt drops the fraction of the slider value, so 127.9 is sent as 127.
            CustomSlider(value = (data?.brightness ?: 0).toFloat(), onValueChange = { onBrightnessChange(it.toInt()) }, valueRange = 0f..255f, enabled = switchOn)
            // The breathing switch and the speed choice appear only for mode index 1.
            if (mode == 1) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.text_light_breath_switch), color = Color.White, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    CustomSwitch(checked = data?.breathSwitch == 1, enabled = switchOn, onCheckedChange = onBreathChange)
                }
                Text(stringResource(R.string.text_light_frequency), color = Color.White, fontSize = 13.sp)
                GamepadSettingSegmented(
                    options = listOf(stringResource(R.string.text_mtd_slow), stringResource(R.string.text_mtd_medium), stringResource(R.string.text_mtd_fast)),
                    selectedIndex = MTDBreathingSpeed.nearest(data?.breathSpeed ?: 1024).ordinal,
                    onSelected = { onSpeedChange(MTDBreathingSpeed.entries[it].lampSpeed) },
                    enabled = switchOn && data?.breathSwitch == 1,
                )
            }
        }
    }
}
