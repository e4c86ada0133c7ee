/*
 * Builds a trigger settings screen: a gamepad background image with a scrollable area on top that
 * holds TriggerContent, followed by a fixed gap at the bottom. State comes in through uiState and
 * the two image ids, and user edits go out through the dead-zone and curve callbacks, which are
 * passed straight to TriggerContent. Apart from the remembered scroll position, the screen keeps
 * no state of its own.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import kotlin.ranges.ClosedFloatingPointRange
import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.CurveProfile
import top.cydatec.android.client.ui.components.GamepadSettingBackground
import top.cydatec.android.client.ui.viewmodel.TriggerSettingState

/**
 * 扳机设定页面
 *
 * @param modifier 修饰符
 * @param uiState 扳机设定页面状态
 * @param bgImageId 背景图片资源 id
 * @param displayImageId 扳机区显示图片资源 id
 * @param onDeadZoneChanged 左右扳机死区变更回调
 * @param onCurveChanged 左右扳机输入输出曲线变更回调
 */
@Composable
fun GMTriggerScreen(
    modifier: Modifier = Modifier,
    uiState: TriggerSettingState = TriggerSettingState(),
    bgImageId: Int = R.drawable.gamepad_1002_2016_front,
    displayImageId: Int = R.drawable.gamepad_1002_2016_top,
    onDeadZoneChanged: (Pair<ClosedFloatingPointRange<Float>, ClosedFloatingPointRange<Float>>) -> Unit = {},
    onCurveChanged: (Pair<CurveProfile, CurveProfile>) -> Unit = {}
) {
    // Box stacks its children, so the background image is drawn first and the column is laid over
    // it.
    Box(modifier = modifier.background(Color.White).fillMaxSize()) {
        GamepadSettingBackground(imageId = bgImageId)

        // navigationBarsPadding keeps the content above the system navigation bar, and 20dp more
        // is added below it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(bottom = 20.dp)
        ) {
            // weight(1f) gives this scrolling column all the height the spacer leaves, so only the
            // content scrolls while the spacer stays at the bottom.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
            ) {
                TriggerContent(
                    modifier = Modifier.padding(top = 20.dp),
                    uiState = uiState,
                    displayImageId = displayImageId,
                    onDeadZoneChanged = onDeadZoneChanged,
                    onCurveChanged = onCurveChanged
                )
            }
            // The 10dp gap sits outside the scroll area, so it is always visible.
            Spacer(modifier = Modifier.height(10.dp))
        }
    }
}

@Preview(showSystemUi = true, showBackground = true, device = "id:pixel_5")
@Composable
fun GMTriggerSettingPreview() {
    // Every parameter takes its default, so the preview shows an empty TriggerSettingState and its
    // no-op callbacks drop all edits.
    GMTriggerScreen()
}
