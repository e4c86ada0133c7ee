/*
 * Builds the gamepad key-test screen: a gamepad picture with overlays that show each key's live
 * state, and a grid of recently pressed keys below it. The view model's uiState feeds both parts,
 * and every new history entry can scroll the grid. The screen calls enterTestMode once when it
 * enters composition and exitTestMode when it leaves, so the two calls always come in pairs.
 * toKeyInfo turns the state's pressed-key set, trigger values and stick positions into one
 * GamepadKeyInfo for each drawn key.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.tooling.preview.PreviewScreenSizes
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import kotlinx.coroutines.launch
import top.cydatec.android.client.R
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.GamepadKeyInfo
import top.cydatec.android.client.data.model.GamepadKeyState
import top.cydatec.android.client.ui.components.AppBar
import top.cydatec.android.client.ui.theme.IINETheme
import top.cydatec.android.client.ui.viewmodel.GMKeyTestUiState
import top.cydatec.android.client.ui.viewmodel.GMKeyTestViewModel

/**
 * 手柄按键测试页面
 *
 * 显示手柄各按键的实时状态，按键点击历史记录自动滚动展示
 */
@Composable
fun GMKeyTestScreen(
    navController: NavController,
    modifier: Modifier = Modifier,
    viewModel: GMKeyTestViewModel = hiltViewModel()
) {
    // 页面状态
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // 按键历史列表滚动状态
    val listState = rememberLazyGridState()
    // 列表附属协程
    val scope = rememberCoroutineScope()


    // Runs again each time the history length changes, so every recorded key press is one chance
    // to scroll.
    LaunchedEffect(state.keyHistory.size) {
        // The scroll runs in the screen's remembered scope, not in the effect's own coroutine, so
        // a newer history size does not cancel an animation that is already running.
        scope.launch {
            // With 6 columns, a size of 1 modulo 6 means the newest item has just started a new
            // row. For example, size 7 puts item 7 in row 2 and scrolls, while sizes 2 to 6 stay
            // in row 1 and do not scroll.
            if (state.keyHistory.size % 6 == 1) {
                // Scrolls to the last index: size 1 goes to index 0, and size 7 goes to index 6.
                listState.animateScrollToItem(state.keyHistory.size - 1 )
            }
        }
    }

    // 进入页面后进入测试模式
    LaunchedEffect(Unit) {
        // A Unit key runs this only once per entry into composition, not on every recomposition.
        viewModel.enterTestMode()
    }

    // 离开页面时退出测试模式
    DisposableEffect(Unit) {
        // onDispose runs when the screen leaves composition, for example after navigateUp, so test
        // mode does not outlast the page.
        onDispose {
            viewModel.exitTestMode()
        }
    }

    // The theme wraps all content, so AppBar and the key items pick up its styling.
    IINETheme {
        // The column scrolls vertically, so the lazy grid inside it must have a fixed height. It
        // gets 130 dp, because Compose lazy layouts reject an unbounded height inside a vertically
        // scrolling parent.
        Column(
            modifier = modifier
                .fillMaxSize()
                .background(Color.White)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // 标题
            AppBar(
                title = stringResource(R.string.action_button_testing),
                onBack = { navController.navigateUp() }
            )


            // 手柄输入事件
            GMKeyTestGamepad(
                modifier = Modifier.padding(top = 150.dp),
                state = state
            )

            // Keeps a 20 dp gap between the gamepad picture and the history grid.
            Spacer(modifier = Modifier.height(20.dp))

            // 按键历史记录
            LazyVerticalGrid(
                columns = GridCells.Fixed(6),
                modifier = Modifier.fillMaxWidth().height(130.dp).padding(horizontal = 30.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(25.dp)
            ) {
                // No item key is given, so grid items are matched by position. A key pressed twice
                // appears twice.
                items(state.keyHistory) { key ->
                    KeyTestKeyItem(Modifier, key)
                }
            }

        }
    }
}

/**
 * Places each key and stick overlay at fixed dp offsets from the top-left corner of the centred
 * inner box. Offsets do not change layout size, so negative y values draw above the picture into
 * the 150 dp top padding the caller gives.
 */
@Composable
private fun GMKeyTestGamepad(modifier: Modifier = Modifier, state: GMKeyTestUiState) {

    // When no device is connected, this is false and the standard layout is used. When the device
    // reports an Xbox layout, each face position shows the state of the opposite letter: A and B
    // swap, and X and Y swap.
    val isXboxLayout = CommonBluetoothManager.currentConnectedDevice?.isXboxLayout == true

    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    )
    {
        // This inner box sizes itself to its children, the 325 by 220 dp picture among them, and
        // sits centred in the full-width outer box, so every offset below is measured from the
        // picture's top-left corner.
        Box(modifier = Modifier.align(Alignment.Center)) {
            Image(
                painter = painterResource(id = R.drawable.img_key_test_gamepad),
                contentDescription = null,
                modifier = Modifier
                    .width(325.dp)
                    .height(220.dp)
            )


            // 圆形边框区域
            Box(
                modifier = Modifier
                    .offset(x = 86.dp, y = 79.dp)
                    .size(58.dp)
                    .border(2.dp, Color(212, 212, 212), CircleShape)
            )

            // 圆形边框区域
            Box(
                modifier = Modifier
                    .offset(x = 211.5.dp, y = 19.dp)
                    .size(58.dp)
                    .border(2.dp, Color(212, 212, 212), CircleShape)
            )

            // A B X Y 按键区域
            GMTestKeyButton(
                modifier = Modifier.offset(x = 245.dp, y = 39.5.dp),
                info = state.toKeyInfo(key = if (isXboxLayout) GamepadKey.B else GamepadKey.A) // A
            )
            // The four face positions form a diamond around (232, 39.5) in 13 dp steps: right at x
            // 245, bottom at y 52.5, top at y 26.5 and left at x 219.
            GMTestKeyButton(
                modifier = Modifier.offset(x = 232.dp, y = 52.5.dp),
                info = state.toKeyInfo(key = if (isXboxLayout) GamepadKey.A else GamepadKey.B) // B
            )
            GMTestKeyButton(
                modifier = Modifier.offset(x = 232.dp, y = 26.5.dp),
                info = state.toKeyInfo(key = if (isXboxLayout) GamepadKey.Y else GamepadKey.X) // X
            )
            GMTestKeyButton(
                modifier = Modifier.offset(x = 219.dp, y = 39.5.dp),
                info = state.toKeyInfo(key = if (isXboxLayout) GamepadKey.X else GamepadKey.Y) // Y
            )

            // Direction Key
            GMTestKeyButton(
                modifier = Modifier.offset(x = 107.dp, y = 86.5.dp),
                info = state.toKeyInfo(key = GamepadKey.Up) // Up
            )
            // The d-pad uses the same 13 dp diamond around (107, 99.5): up at y 86.5, down at y
            // 112.5, right at x 120 and left at x 94.
            GMTestKeyButton(
                modifier = Modifier.offset(x = 107.dp, y = 112.5.dp),
                info = state.toKeyInfo(key = GamepadKey.Down) // Down
            )
            GMTestKeyButton(
                modifier = Modifier.offset(x = 120.dp, y = 99.5.dp),
                info = state.toKeyInfo(key = GamepadKey.Right) // Right
            )
            GMTestKeyButton(
                modifier = Modifier.offset(x = 94.dp, y = 99.5.dp),
                info = state.toKeyInfo(key = GamepadKey.Left) // Left
            )

            // - + L1 R1 L2 R2 按键
            GMTestKeyButton(
                modifier = Modifier.offset(x = 136.dp, y = 45.5.dp),
                info = state.toKeyInfo(key = GamepadKey.Minus) // Minus
            )
            // Minus and Plus share y 45.5 and sit 31 dp apart.
            GMTestKeyButton(
                modifier = Modifier.offset(x = 167.dp, y = 45.5.dp),
                info = state.toKeyInfo(key = GamepadKey.Plus) // Plus
            )
            // The shoulder keys sit above the picture: L1 and R1 at y -20, and L2 and R2 higher up
            // at y -67.
            GMTestKeyButton(
                modifier = Modifier.offset(x = 71.dp, y = (-20).dp),
                info = state.toKeyInfo(key = GamepadKey.L1) // L1
            )
            GMTestKeyButton(
                modifier = Modifier.offset(x = 217.5.dp, y = (-20).dp),
                info = state.toKeyInfo(key = GamepadKey.R1) // R1
            )
            GMTestKeyButton(
                modifier = Modifier.offset(x = 73.5.dp, y = (-67).dp),
                info = state.toKeyInfo(key = GamepadKey.L2) // L2
            )
            GMTestKeyButton(
                modifier = Modifier.offset(x = 220.dp, y = (-67).dp),
                info = state.toKeyInfo(key = GamepadKey.R2) // R2
            )

            // 摇杆操作位置
            GMJoyStick(
                modifier = Modifier.offset(x = 55.5.dp, y = 19.dp),
                pointValue = state.leftStickPosition
            )
            // 摇杆操作位置
            GMJoyStick(
                modifier = Modifier.offset(x = 181.dp, y = 79.dp),
                pointValue = state.rightStickPosition
            )

        }

    }

}



/**
 * 将 state 里的数据转换成按键信息
 */
private fun GMKeyTestUiState.toKeyInfo(key: GamepadKey): GamepadKeyInfo = when (key) {
    // A trigger value of 0 counts as released and any positive value as pressed. The raw value is
    // passed in both of the last two arguments.
    GamepadKey.L2 -> GamepadKeyInfo.Trigger(if (leftTriggerValue > 0) GamepadKeyState.PRESSED else GamepadKeyState.RELEASED, key, leftTriggerValue, leftTriggerValue)
    GamepadKey.R2 -> GamepadKeyInfo.Trigger(if (rightTriggerValue > 0) GamepadKeyState.PRESSED else GamepadKeyState.RELEASED, key, rightTriggerValue, rightTriggerValue)
    // A stick counts as pressed whenever it is off-centre. For example, (0x80, 0x81) is pressed
    // and (0x80, 0x80) is released. The position is passed twice, as the trigger value is above.
    GamepadKey.L3D -> GamepadKeyInfo.Joystick(if(leftStickPosition.isStickActive()) GamepadKeyState.PRESSED else GamepadKeyState.RELEASED, key, leftStickPosition, leftStickPosition)
    GamepadKey.R3D -> GamepadKeyInfo.Joystick(if(rightStickPosition.isStickActive()) GamepadKeyState.PRESSED else GamepadKeyState.RELEASED, key, rightStickPosition, rightStickPosition)
    else -> GamepadKeyInfo.Normal(if (pressedKeys.contains(key)) GamepadKeyState.PRESSED else GamepadKeyState.RELEASED, key)
}

// 摇杆中心值为 (0x80, 0x80)，偏离中心即视为被操作
private fun IntOffset.isStickActive(): Boolean = this.x != 0x80 || this.y != 0x80

/**
 * Forwards modifier and info unchanged to TestKeyButton.
 */
@Composable
private fun GMTestKeyButton(modifier: Modifier = Modifier, info: GamepadKeyInfo) = TestKeyButton(modifier, info)

/**
 * Forwards modifier and stick position unchanged to JoyStick.
 */
@Composable
private fun GMJoyStick(modifier: Modifier = Modifier, pointValue: IntOffset) = JoyStick(modifier, pointValue)

/**
 * Renders the full screen at several screen sizes in both light and dark mode.
 */
@PreviewScreenSizes
@PreviewLightDark
@Composable
private fun GMKeyTestScreenPreview() {
    val context = LocalContext.current
    // The back button calls navigateUp on this plain controller, which is built from the preview
    // context.
    val controller = NavController(context)
    // Leaves viewModel at its hiltViewModel default.
    GMKeyTestScreen(controller)
}
