/*
 * Lays out a tappable gamepad-key picker over a controller image inside a ConstraintLayout scope,
 * then reports the size of the container. On each composition it marks the content tracker and
 * composition source, then resets the scope and recreates its references. It adds any ghost keys
 * for the connected device that keyList lacks, and places each key with a per-key constraint
 * builder anchored to the image. After composition, a SideEffect reads the container size, sends
 * it on the channel and stores width and height in start and end.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import kotlinx.coroutines.channels.Channel
import top.cydatec.android.client.R
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.JoyconGhostKeySupport

@Composable
private fun KeyChangeSelectConstraintLayout(
    onClickKey: (GamepadKey) -> Unit,
    keyList: List<GamepadKey>,
    contentTracker: MutableState<Unit>,
    compositionSource: Ref<CompositionSource>,
    scope: ConstraintLayoutScope,
    channel: Channel<Size>,
    start: MutableState<Int?>,
    end: MutableState<Int?>,
) {
    contentTracker.value = Unit

    // Only the first pass changes the source from Unknown to Content; later passes leave the
    // current value alone.
    if (compositionSource.value == CompositionSource.Unknown) {
        compositionSource.value = CompositionSource.Content
    }

    // The reset clears references and constraints from the previous pass, so the createRefs calls
    // below start from a fresh set each time.
    scope.reset()
    with(scope) {
        // References are made for every supported key even when keyList lacks it; a reference
        // never used by constrainAs gets no constraints.
        val (
            _icon,
            L1, L2, R1, R2, L3, R3, M1, M2
        ) = createRefs()
        val (
            Cap, Home, C,

            ) = createRefs()


        val (
            minus, plus,
            up, down, left, right,
            A, B, X, Y
        ) = createRefs()


        // 当前连接的手柄
        val connect = CommonBluetoothManager.currentConnectedDevice
        // Example: if the ghost keys are [L3, R3] and keyList already holds R3, ghostKeyList is
        // [L3] and newKeyList ends with L3.
        val ghostKeyList = JoyconGhostKeySupport.ghostKeys(connect)
            // 只取出没有在 keyList 中的 GamepadKey
            .filter {
                !keyList.contains(it)

            }
        // This set answers the per-key ghost check in the loop; it merges repeated entries, though
        // newKeyList still holds them.
        val ghostKeys = ghostKeyList.toSet()
        // 将 ghostKeys 添加到 keyList 中
        val newKeyList = keyList + ghostKeyList


        // The image is the anchor that every key constraint receives, so moving or resizing it
        // shifts all keys; it sits 20dp below the parent top, centred horizontally.
        Image(
            painter = painterResource(R.drawable.ic_setting_keychange_gamepad),
            contentDescription = null,
            modifier = Modifier
                .width(375.dp)
                .constrainAs(
                    _icon,
                ) {
                    centerHorizontallyTo(parent)
                    top.linkTo(parent.top, margin = 20.dp)
                }
        )

        newKeyList.forEach {
            // This is true only when a device is connected and reports an Xbox layout, and false
            // when none is connected; only the A, B, X and Y constraints use it.
            val layoutState = CommonBluetoothManager.currentConnectedDevice?.isXboxLayout() == true
            // 是否为补充进来的幽灵按键
            val ghost = ghostKeys.contains(it)
            // A key with no branch below gets a bare Modifier and is drawn without placement
            // constraints.
            val modifier = when (it) {
                GamepadKey.A -> Modifier.constrainAs(
                    A, AConstraint(_icon, layoutState)
                )

                GamepadKey.B -> Modifier.constrainAs(
                    B, BConstraint(_icon, layoutState)
                )

                GamepadKey.X -> Modifier.constrainAs(
                    X, XConstraint(_icon, layoutState)
                )

                GamepadKey.Y -> Modifier.constrainAs(
                    Y, YConstraint(_icon, layoutState)
                )

                GamepadKey.Up -> Modifier.constrainAs(
                    up, UpConstraint(_icon)
                )

                GamepadKey.Down -> Modifier.constrainAs(
                    down, DownConstraint(_icon)
                )

                GamepadKey.Left -> Modifier.constrainAs(
                    left, LeftConstraint(_icon)
                )

                GamepadKey.Right -> Modifier.constrainAs(
                    right, RightConstraint(_icon)
                )

                GamepadKey.L1 -> Modifier.constrainAs(
                    L1, L1Constraint(_icon)
                )

                // L2 is placed relative to L1 as well as the image, and R2 relative to R1, so
                // those references must stay defined even when L1 or R1 is absent from the list.
                GamepadKey.L2 -> Modifier.constrainAs(
                    L2, L2Constraint(L1, _icon)
                )

                GamepadKey.R1 -> Modifier.constrainAs(
                    R1, R1Constraint(_icon)
                )

                GamepadKey.R2 -> Modifier.constrainAs(
                    R2, R2Constraint(R1, _icon)
                )


                GamepadKey.Minus -> Modifier.constrainAs(
                    minus, MinusConstraint(_icon)
                )

                GamepadKey.Plus -> Modifier.constrainAs(
                    plus, PlusConstraint(_icon)
                )

                GamepadKey.CAP -> Modifier.constrainAs(
                    Cap, CapConstraint(_icon)
                )

                GamepadKey.C -> Modifier.constrainAs(
                    C, CConstraint(_icon)
                )

                GamepadKey.Home -> Modifier.constrainAs(
                    Home, HomeConstraint(_icon)
                )

                GamepadKey.R3 -> Modifier.constrainAs(
                    R3, R3Constraint(_icon)
                )

                GamepadKey.L3 -> Modifier.constrainAs(
                    L3, L3Constraint(_icon)
                )

                GamepadKey.M1 -> Modifier.constrainAs(
                    M1, M1Constraint(_icon)
                )

                GamepadKey.M2 -> Modifier.constrainAs(
                    M2, M2Constraint(_icon)
                )

                else -> Modifier
            }

            // 幽灵按键显示减号，其余按键显示加号
            val plus = !ghost
            // Ghost keys show a minus sign and swallow taps; every other key shows a plus sign.
            GamepadKeySelectButton(
                modifier = modifier, imgType = it, plus = plus, onClick = {
                    if (!ghost) {
                        // Ghost keys ignore the tap; the other keys forward it.
                        onClickKey(it)
                    }
                }
            )

        }

    }


    // trySend does not suspend: if the channel cannot take the value, this size is dropped.
    SideEffect {
        // 在渲染完成后更新指定组件的大小
        val _size =
            getComponentSizeById(
                constraintLayoutScope = scope,
                R.id.gamepad_key_select_container_constraintLayout
            )
        // 通过 channel 发送组件大小
        channel.trySend(_size)

        // Width goes to start and height to end, each truncated to Int, so a width of 375.6 is
        // stored as 375.
        start.value = _size.width.toInt()
        end.value = _size.height.toInt()

    }
}
