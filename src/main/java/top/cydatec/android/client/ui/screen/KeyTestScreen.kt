/*
 * Draws a live button-test screen for a connected gamepad from the state exposed by
 * KeyTestViewModel. KeyTestScreen collects that state and passes it to KeyTestGamepad, which
 * overlays TestKeyButton and JoyStick widgets on a controller image at fixed offsets. getKeyInfo
 * picks each control's latest entry from keyList, or a released default when there is none. Below
 * the image, an optional switch sends the user's choice back through updateKeyTestEffect, and a
 * six-column grid lists filterKeyList, scrolled to its newest entry whenever the list grows or
 * shrinks.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.sp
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
import top.cydatec.android.client.ui.components.GamepadKeyContent
import top.cydatec.android.client.ui.components.changeKeyBackground
import top.cydatec.android.client.ui.theme.IINETheme
import top.cydatec.android.client.ui.theme.themeColor
import top.cydatec.android.client.ui.viewmodel.KeyTestUIState
import top.cydatec.android.client.ui.viewmodel.KeyTestViewModel

/**
 * 按键测试界面
 *
 * @param navController 导航控制器
 * @param modifier 修改器
 * @param viewModel 按键测试ViewModel
 */
@Composable
fun KeyTestScreen(
    navController: NavController,
    modifier: Modifier = Modifier,
    viewModel: KeyTestViewModel = hiltViewModel<KeyTestViewModel>()
) {
    val uiState = viewModel.uiState.collectAsStateWithLifecycle<KeyTestUIState>()
    val listState = rememberLazyGridState()
    val scope = rememberCoroutineScope()

    // Keyed on the list size, so the scroll reruns only when entries are added or removed, not
    // when an existing entry changes in place.
    LaunchedEffect(uiState.value.filterKeyList.size) {
        scope.launch {
            // Keep the most recent key in view
            if (uiState.value.filterKeyList.isNotEmpty()) {
                // The isNotEmpty check keeps the index at zero or above; with three entries this
                // scrolls to index 2.
                listState.animateScrollToItem(uiState.value.filterKeyList.size - 1)
            }
        }
    }

    IINETheme {
        // The whole column scrolls vertically, so any lazy child inside it needs a bounded height.
        val fullModifier = modifier.then(
            Modifier
                .fillMaxSize()
                .background(Color.White)
                .verticalScroll(rememberScrollState())
        )
        Column(modifier = fullModifier) {
            val titleBarText = stringResource(R.string.action_button_testing)
            AppBar(
                title = titleBarText,
                onBack = { navController.navigateUp() }
            )
            val gamepadModifier = Modifier.then(
                Modifier.padding(top = 150.dp)
            )
            // The 150dp top padding leaves room for the L1, R1, L2 and R2 buttons, which
            // KeyTestGamepad places at negative y offsets above the image.
            KeyTestGamepad(gamepadModifier, uiState.value)
            Spacer(Modifier.height(20.dp))
            // The switch row appears only when the view model sets showOriginalKeyToggle.
            if (uiState.value.showOriginalKeyToggle) {
                val toggleRow = Modifier.then(Modifier.align(Alignment.CenterHorizontally))
                Row(modifier = toggleRow, verticalAlignment = Alignment.CenterVertically) {
                    Text(text = stringResource(R.string.text_show_original_button), color = Color(0xFF666666), fontSize = 13.sp)
                    Spacer(Modifier.width(10.dp))
                    // The switch keeps no state of its own: it shows isBeforeEffect and hands each
                    // toggle to updateKeyTestEffect, so it moves only after the view model emits a
                    // new state.
                    Switch(
                        checked = uiState.value.isBeforeEffect,
                        onCheckedChange = { isChecked ->
                            viewModel.updateKeyTestEffect(isChecked)
                        },
                        modifier = Modifier,
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color.Transparent,
                            checkedTrackColor = themeColor,
                            checkedBorderColor = Color.Transparent,
                            uncheckedThumbColor = Color.Transparent,
                            uncheckedTrackColor = Color(0xFFE6E6E6),
                            uncheckedBorderColor = Color.Transparent,
                        ),
                        thumbContent = {}
                    )
                }
            }
            Spacer(Modifier.height(30.dp))
            // The fixed 130dp height gives the lazy grid the bounded height it needs inside the
            // scrolling column; without it the grid would be measured with unbounded height.
            val keyModifier = Modifier.then(
                Modifier
                    .fillMaxWidth()
                    .height(130.dp)
                    .padding(horizontal = 30.dp)
            )
            // With 25dp items and 25dp spacing, three rows fit in 130dp (3 × 25 + 2 × 25 = 125),
            // so about 18 keys show before the grid scrolls.
            LazyVerticalGrid(
                columns = GridCells.Fixed(6),
                modifier = keyModifier,
                state = listState,
                verticalArrangement = Arrangement.spacedBy(25.dp),
            ) {
                // Only currentKey is read from each entry, so the grid shows which key was
                // reported and ignores its pressed state.
                items(uiState.value.filterKeyList.size) { index ->
                    val item = uiState.value.filterKeyList[index].currentKey
                    KeyTestKeyItem(key = item)
                }
            }
        }
    }
}

@Composable
fun KeyTestGamepad(modifier: Modifier = Modifier, uiState: KeyTestUIState = KeyTestUIState()) {
    // With no connected device the safe call yields null, and the Elvis operator falls back to the
    // non-Xbox mapping.
    val isXboxLayout = CommonBluetoothManager.currentConnectedDevice?.isXboxLayout ?: false

    Box(modifier = modifier.then(Modifier.fillMaxWidth())) {
        // The image's 325×220dp size fixes this inner box, and every overlay below is offset from
        // its top-left corner.
        Box(modifier = Modifier.then(Modifier.align(Alignment.Center))) {
            Image(
                painter = painterResource(R.drawable.img_key_test_gamepad),
                contentDescription = null,
                modifier = Modifier.width(325.dp).height(220.dp)
            )

            // This 58dp ring spans x 86–144 and y 79–137, which encloses the four D-pad buttons
            // placed below (x 94–137, y 86.5–129.5).
            Box(
                modifier = Modifier.then(
                    Modifier.offset(x = 86.dp, y = 79.dp)
                        .size(58.dp)
                        .border(
                            width = 2.dp,
                            color = Color(0xFFD4D4D4),
                            shape = CircleShape
                        )
                )
            )
            // This ring spans x 211.5–269.5 and y 19–77, enclosing the four face buttons (x
            // 219–262, y 26.5–69.5).
            Box(
                modifier = Modifier.then(
                    Modifier.offset(x = 211.5.dp, y = 19.dp)
                        .size(58.dp)
                        .border(
                            width = 2.dp,
                            color = Color(0xFFD4D4D4),
                            shape = CircleShape
                        )
                )
            )

            // A
            TestKeyButton(
                modifier = Modifier.offset(x = 245.dp, y = 39.5.dp),
                key = isXboxLayout.let {
                    // On an Xbox layout, the slot drawn at this position shows the state of B
                    // instead of A. The next three slots swap A with B and X with Y in the same
                    // way.
                    if (it) getKeyInfo(GamepadKey.B, uiState.keyList)
                    else getKeyInfo(GamepadKey.A, uiState.keyList)
                }
            )

            // B
            TestKeyButton(
                modifier = Modifier.offset(x = 232.dp, y = 52.5.dp),
                key = isXboxLayout.let {
                    if (it) getKeyInfo(GamepadKey.A, uiState.keyList)
                    else getKeyInfo(GamepadKey.B, uiState.keyList)
                }
            )

            // X
            TestKeyButton(
                modifier = Modifier.offset(x = 232.dp, y = 26.5.dp),
                key = isXboxLayout.let {
                    if (it) getKeyInfo(GamepadKey.Y, uiState.keyList)
                    else getKeyInfo(GamepadKey.X, uiState.keyList)
                }
            )

            // Y
            TestKeyButton(
                modifier = Modifier.offset(x = 219.dp, y = 39.5.dp),
                key = isXboxLayout.let {
                    if (it) getKeyInfo(GamepadKey.X, uiState.keyList)
                    else getKeyInfo(GamepadKey.Y, uiState.keyList)
                }
            )

            // Up
            TestKeyButton(
                modifier = Modifier.offset(x = 107.dp, y = 86.5.dp),
                key = getKeyInfo(GamepadKey.Up, uiState.keyList)
            )

            // Down
            TestKeyButton(
                modifier = Modifier.offset(x = 107.dp, y = 112.5.dp),
                key = getKeyInfo(GamepadKey.Down, uiState.keyList)
            )

            // Right
            TestKeyButton(
                modifier = Modifier.offset(x = 120.dp, y = 99.5.dp),
                key = getKeyInfo(GamepadKey.Right, uiState.keyList)
            )

            // Left
            TestKeyButton(
                modifier = Modifier.offset(x = 94.dp, y = 99.5.dp),
                key = getKeyInfo(GamepadKey.Left, uiState.keyList)
            )

            // Minus and Plus share one y offset, 31dp apart, and TestKeyButton sizes them as
            // 22×14dp pills.
            TestKeyButton(
                modifier = Modifier.offset(x = 136.dp, y = 45.5.dp),
                key = getKeyInfo(GamepadKey.Minus, uiState.keyList)
            )

            TestKeyButton(
                modifier = Modifier.offset(x = 167.dp, y = 45.5.dp),
                key = getKeyInfo(GamepadKey.Plus, uiState.keyList)
            )

            // Negative y offsets draw the shoulder buttons and triggers above the image's top
            // edge, inside the screen's 150dp top padding.
            TestKeyButton(
                modifier = Modifier.offset(x = 71.dp, y = (-20).dp),
                key = getKeyInfo(GamepadKey.L1, uiState.keyList)
            )

            TestKeyButton(
                modifier = Modifier.offset(x = 217.5.dp, y = (-20).dp),
                key = getKeyInfo(GamepadKey.R1, uiState.keyList)
            )

            TestKeyButton(
                modifier = Modifier.offset(x = 73.5.dp, y = (-67).dp),
                key = getKeyInfo(GamepadKey.L2, uiState.keyList)
            )

            TestKeyButton(
                modifier = Modifier.offset(x = 220.dp, y = (-67).dp),
                key = getKeyInfo(GamepadKey.R2, uiState.keyList)
            )

            // The cast works when no L3D entry exists, because getKeyInfo's fallback is then a
            // Joystick. The dot follows correctPointValue, not originalPointValue.
            JoyStick(
                modifier = Modifier.offset(x = 55.5.dp, y = 19.dp),
                pointValue = (getKeyInfo(GamepadKey.L3D, uiState.keyList) as GamepadKeyInfo.Joystick).correctPointValue
            )

            JoyStick(
                modifier = Modifier.offset(x = 181.dp, y = 79.dp),
                pointValue = (getKeyInfo(GamepadKey.R3D, uiState.keyList) as GamepadKeyInfo.Joystick).correctPointValue
            )
        }
    }
}

/**
 * Uses lastOrNull, so when keyList holds several entries for one key, the newest one decides what
 * is drawn. Keys with no entry get a released default: centred sticks at (128, 128), triggers at
 * 0, and a plain Normal state for everything else.
 */
private fun getKeyInfo(key: GamepadKey, inputKeyList: List<GamepadKeyInfo>): GamepadKeyInfo {
    return inputKeyList.lastOrNull { it.currentKey == key }
        ?: when(key) {
            GamepadKey.L3D, GamepadKey.R3D ->
                GamepadKeyInfo.Joystick(
                    state = GamepadKeyState.RELEASED,
                    key = key,
                    originalPointValue = IntOffset(128, 128),
                    correctPointValue = IntOffset(128, 128)
                )
            GamepadKey.L2, GamepadKey.R2 ->
                GamepadKeyInfo.Trigger(
                    state = GamepadKeyState.RELEASED,
                    key = key,
                    originalValue = 0,
                    correctValue = 0
                )
            else -> GamepadKeyInfo.Normal(
                GamepadKeyState.RELEASED,
                key
            )
        }
}

@Composable
fun KeyTestKeyItem(modifier: Modifier = Modifier, key: GamepadKey) {
    // The 25dp height matches the grid's 25dp row spacing. The key's label is drawn in white over
    // a background image chosen by changeKeyBackground.
    Box(modifier = modifier.then(Modifier.height(25.dp))) {
        Box(modifier = Modifier.then(Modifier.align(Alignment.Center))) {
            Image(
                painter = painterResource(key.changeKeyBackground()),
                contentDescription = null,
                modifier = Modifier.then(Modifier.align(Alignment.Center))
            )
            GamepadKeyContent(
                Modifier.align(Alignment.Center),
                key,
                Color.White
            )
        }
    }
}

@Composable
fun JoyStick(
    modifier: Modifier = Modifier,
    pointValue: IntOffset = IntOffset(128, 128)
) {
    Box(
        modifier = modifier.then(
            Modifier.size(58.dp)
        )
    ) {
        // The 1dp padding inside the 58dp box keeps the 2dp outer stroke from being cut off at the
        // canvas edge.
        Canvas(modifier = Modifier.then(Modifier.fillMaxSize().padding(1.dp))) {
            val mWidth = size.width
            val mHeight = size.height

            // Axis values range over 0..255 across the full width
            val ratio = mWidth / 255f
            // On a 255px-wide canvas the ratio is 1, so (128, 128) lands at (128, 128), just right
            // of and below the centre (127.5, 127.5); an axis value of 255 reaches the far edge.
            val pos = Offset(
                x = ratio * pointValue.x,
                y = ratio * pointValue.y
            )

            drawLine(
                color = Color(0xFFD4D4D4),
                start = Offset(x = 0f, y = mHeight / 2),
                end = Offset(x = mWidth, y = mHeight / 2),
                strokeWidth = 1.dp.toPx()
            )

            drawLine(
                color = Color(0xFFD4D4D4),
                start = Offset(x = mWidth / 2, y = 0f),
                end = Offset(x = mWidth / 2, y = mHeight),
                strokeWidth = 1.dp.toPx()
            )

            // No centre is given, so the ring is centred on the canvas. Its radius of half the
            // width makes it touch all four edges.
            drawCircle(
                color = Color(0xFF282526),
                radius = mWidth / 2,
                style = Stroke(width = 2.dp.toPx())
            )

            // The stick line and dot are drawn last so they sit on top of the crosshair and ring.
            drawLine(
                color = themeColor,
                start = Offset(x = mWidth / 2, y = mHeight / 2),
                end = pos,
                strokeWidth = 1.dp.toPx()
            )

            drawCircle(
                color = themeColor,
                radius = 2.5.dp.toPx(),
                center = pos
            )
        }
    }
}

@Composable
fun TestKeyButton(modifier: Modifier = Modifier, key: GamepadKeyInfo = GamepadKeyInfo.Normal(GamepadKeyState.PRESSED, GamepadKey.Minus)) {
    // Only Normal buttons use the pressed state. Triggers are coloured by their correctValue
    // instead.
    val currentPressed = key.currentState == GamepadKeyState.PRESSED
    when(key) {
        is GamepadKeyInfo.Normal -> {
            val color = if (currentPressed) themeColor else Color(0xFF282526)
            val backgroundColor = if (currentPressed) Color(0xFFFFE2E4) else Color.White
            // Minus and Plus become 22×14dp pills, L1 and R1 become 37×14dp pills, and every other
            // button is a 17dp circle.
            val (width, height) = when(key.key) {
                GamepadKey.Minus, GamepadKey.Plus -> 22.dp to 14.dp
                GamepadKey.L1, GamepadKey.R1 -> 37.dp to 14.dp
                else -> 17.dp to 17.dp
            }
            // The border is drawn first; clip then limits the background fill to the same circular
            // shape.
            Box(
                modifier = modifier.then(
                    Modifier.size(width, height).border(
                        width = 2.dp,
                        color = color,
                        shape = CircleShape
                    )
                ).clip(shape = CircleShape).background(color = backgroundColor)
            )
        }
        is GamepadKeyInfo.Trigger -> {
            // A trigger counts as active as soon as correctValue is above zero, whatever its
            // reported state.
            val color = if (key.correctValue > 0) themeColor else Color(0xFF282526)
            val backgroundColor = if (key.correctValue > 0) Color(0xFFFFE2E4) else Color.White
            // Corner sizes are percentages: 50% rounds the top fully, while the bottom corners get
            // only 15%.
            val shape: Shape = RoundedCornerShape(50, 50, 15, 15)
            // The fill fades in with trigger travel: correctValue 100 gives an alpha of about
            // 0.39, and 0 leaves the fill fully transparent while the border stays visible.
            val alpha = key.correctValue / 255f
            Box(
                modifier = modifier.then(Modifier.size(32.dp, 42.dp).border(width = 2.dp, color = color, shape = shape))
                    .clip(shape = shape).background(color = backgroundColor.copy(alpha = alpha ))
            )
        }
        else -> {}
    }
}

@Preview
@Composable
fun KeyTestScreenPreview() {
    val context = LocalContext.current
    // Builds a bare NavController from the preview context only so the screen can be composed.
    // Navigating back does nothing meaningful in a preview.
    var testController = NavController(context)
    KeyTestScreen(testController)
}

@Preview
@Composable
fun TestKeyButtonPreview() {
    // Uses the defaults, which show a pressed Minus pill in the theme colours.
    TestKeyButton()
}

@Preview
@Composable
fun TestKeyButtonPreview1() {
    // A correctValue of 0x64 (100) draws the trigger in the active colour with a fill about 39%
    // opaque. originalValue is not read when drawing.
    TestKeyButton(
        key = GamepadKeyInfo.Trigger(
            state = GamepadKeyState.PRESSED,
            key = GamepadKey.L2,
            originalValue = 0xB4,
            correctValue = 0x64
        )
    )
}

@Preview
@Composable
fun KeyTestKeyItemPreview() {
    // Renders one grid cell so the background image and label for Minus can be checked on their
    // own.
    KeyTestKeyItem(key = GamepadKey.Minus)
}
