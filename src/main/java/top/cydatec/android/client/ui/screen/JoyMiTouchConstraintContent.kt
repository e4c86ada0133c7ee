/*
 * Builds the ConstraintLayout content for the JoyMi touch settings screen. It draws a controller
 * image, a full-size canvas, and one GamepadKeyButton for each entry of uiState.keyChangeList
 * whose SDK key maps to a GamepadKey. Every button is constrained relative to the image's
 * reference. One set of constraint builders is used when the connected device's pid is "2000" and
 * another otherwise; in the second set, A, B, X and Y also depend on whether the device uses the
 * Xbox layout. Remembered state holders for per-key offsets, image offset and image size are
 * shared between the positioning callbacks and the canvas drawing lambda. The owner supplies a
 * tracker state and the scope, and gets onHelpersChanged called after a pass that changed the
 * scope's helpers hash.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntSize
import androidx.constraintlayout.compose.ConstraintLayoutScope

import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.JoyMiConfigUtils
import top.cydatec.android.client.data.JoyMiTouchConfig
import top.cydatec.android.client.data.adapters.JoyMiSDKAdapter
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.ui.components.GamepadKeyButton
import top.cydatec.android.client.ui.viewmodel.TouchSettingState

/**
 * JoyMi 触控设置界面中 ConstraintLayout 的内容：
 * 控制器图片、画布以及按设备类型约束到图片上的按键按钮。
 */
internal class JoyMiTouchConstraintContent(
    private val contentTracker: MutableState<Unit>,
    private val scope: ConstraintLayoutScope,
    private val onHelpersChanged: () -> Unit,
    private val imageId: Int,
    private val uiState: TouchSettingState,
    private val onClickGamepadKey: (JoyMiTouchConfig) -> Unit,
) : @Composable () -> Unit {

    /**
     * Each pass runs in a fixed order: touch the tracker, snapshot the helpers hash, reset the
     * scope and create the references, then emit the image, the canvas and the buttons, and
     * finally compare the hash.
     */
    @Composable
    override operator fun invoke() {
        // This is written at the start of every composition of this content, so the owner's
        // tracker state is touched on each pass. The value itself is always Unit.
        contentTracker.value = Unit
        // This snapshot is taken before reset and before any constraint is declared. It is
        // compared with the value read after all buttons are emitted.
        val helpersHashCode = scope.helpersHashCode
        // The scope is cleared before references are created, so the references below are made
        // anew on every pass, in the same order each time.
        scope.reset()
        // The image reference is the anchor from which every button constraint below is built.
        val (controllerImageRef) = scope.createRefs()
        // Destructuring the result of createRefs yields at most 16 components, so the 19
        // references are split 1, 16 and 2 over three calls.
        val (
            barrierUpRef, barrierDownRef, barrierLeftRef, barrierRightRef,
            barrierARef, barrierBRef, barrierXRef, barrierYRef,
            barrierLb1Ref, barrierLb2Ref, barrierRb1Ref, barrierRb2Ref,
            barrierMinusRef, barrierPlusRef, barrierL3Ref, barrierR3Ref,
        ) = scope.createRefs()
        val (barrierCapRef, barrierHomeRef) = scope.createRefs()

        // key -> 坐标
        val keyToCoordinateMap =
            remember {
                // This is a remembered MutableState, so the same holder survives recompositions
                // and is shared by the per-key positioning callbacks and the canvas lambda. All 18
                // keys start at Offset.Zero.
                mutableStateOf(
                    mapOf(
                        GamepadKey.L1 to Offset.Zero, GamepadKey.L2 to Offset.Zero,
                        GamepadKey.R1 to Offset.Zero, GamepadKey.R2 to Offset.Zero,
                        GamepadKey.L3 to Offset.Zero, GamepadKey.R3 to Offset.Zero,
                        GamepadKey.Home to Offset.Zero, GamepadKey.CAP to Offset.Zero,
                        GamepadKey.Minus to Offset.Zero, GamepadKey.Plus to Offset.Zero,
                        GamepadKey.Up to Offset.Zero, GamepadKey.Down to Offset.Zero,
                        GamepadKey.Left to Offset.Zero, GamepadKey.Right to Offset.Zero,
                        GamepadKey.A to Offset.Zero, GamepadKey.B to Offset.Zero,
                        GamepadKey.X to Offset.Zero, GamepadKey.Y to Offset.Zero,
                    ),
                )
            }
        // The image position and size start at zero and are passed as holders, not values, to the
        // image positioning callback and to the canvas lambda.
        val imageOffset = remember { mutableStateOf(Offset.Zero) }
        val imageSize = remember { mutableStateOf(IntSize.Zero) }
        // This is pixels per dp for the current screen, for example 2.75 on a 2.75x display. It is
        // one of the keys of the canvas lambda below.
        val density = LocalDensity.current.density

        // 控制器图片（作为按键的定位锚点）
        val imageConstraint =
            remember { imageConstraint() }
        // This is remembered without keys, so the same callback, bound to the same two holders, is
        // used for the whole life of this composition.
        val imagePositioned =
            remember { imagePositioned(imageOffset, imageSize) }
        // With contentDescription set to null, accessibility services get no label for the
        // controller image.
        Image(
            painter = painterResource(imageId),
            contentDescription = null,
            modifier =
                with(scope) { Modifier.constrainAs(controllerImageRef, imageConstraint) }
                    .onGloballyPositioned(imagePositioned),
        )

        // The lambda is keyed on uiState and density: a new uiState object or a density change
        // builds a new draw lambda, while the holders passed in remain the same objects.
        val canvasDraw =
            remember(uiState, density) {
                canvasDraw(uiState, keyToCoordinateMap, imageOffset, imageSize, density)
            }
        // The canvas fills the whole layout and is not tied to any constraint reference.
        Canvas(modifier = Modifier.fillMaxSize(), onDraw = canvasDraw)

        // 按键按钮（根据设备类型动态约束）
        uiState.keyChangeList.forEach { sdkConfig ->
            val gamepadKey = JoyMiSDKAdapter.convertToGamepadKey(sdkConfig.key) ?: return@forEach

            // Entries whose SDK key has no GamepadKey mapping were skipped just above, so they get
            // no button. The pid is read from the connected device on every composition; with no
            // device connected, pid is null and the else branch runs.
            val buttonModifier =
                if (CommonBluetoothManager.currentConnectedDevice?.pid == "2000") {
                    // For pid "2000", only A, B and the four directions are constrained. Any other
                    // key falls to a plain Modifier, so this code gives it no constraint.
                    when (gamepadKey) {
                        // Each pid "2000" constraint block is remembered with the image reference
                        // as its only key.
                        GamepadKey.A ->
                            with(scope) {
                                Modifier.constrainAs(
                                    barrierARef,
                                    remember(controllerImageRef) { pid2000ConstrainA(controllerImageRef) },
                                )
                            }

                        GamepadKey.B ->
                            with(scope) {
                                Modifier.constrainAs(
                                    barrierBRef,
                                    remember(controllerImageRef) { pid2000ConstrainB(controllerImageRef) },
                                )
                            }

                        GamepadKey.Up ->
                            with(scope) {
                                Modifier.constrainAs(
                                    barrierUpRef,
                                    remember(controllerImageRef) { pid2000ConstrainUp(controllerImageRef) },
                                )
                            }

                        GamepadKey.Down ->
                            with(scope) {
                                Modifier.constrainAs(
                                    barrierDownRef,
                                    remember(controllerImageRef) { pid2000ConstrainDown(controllerImageRef) },
                                )
                            }

                        GamepadKey.Left ->
                            with(scope) {
                                Modifier.constrainAs(
                                    barrierLeftRef,
                                    remember(controllerImageRef) { pid2000ConstrainLeft(controllerImageRef) },
                                )
                            }

                        GamepadKey.Right ->
                            with(scope) {
                                Modifier.constrainAs(
                                    barrierRightRef,
                                    remember(controllerImageRef) { pid2000ConstrainRight(controllerImageRef) },
                                )
                            }

                        else -> Modifier
                    }
                } else {
                    // The comparison with true means that a missing device or a null result counts
                    // as not the Xbox layout.
                    val xboxLayout = CommonBluetoothManager.currentConnectedDevice?.isXboxLayout() == true
                    when (gamepadKey) {
                        // A, B, X and Y also key their remember on xboxLayout, so switching layout
                        // builds new constraint blocks for those four keys. All other keys are
                        // keyed on the image reference alone.
                        GamepadKey.A ->
                            with(scope) {
                                Modifier.constrainAs(
                                    barrierARef,
                                    remember(
                                        controllerImageRef,
                                        xboxLayout,
                                    ) { otherConstrainA(controllerImageRef, xboxLayout) },
                                )
                            }

                        GamepadKey.B ->
                            with(scope) {
                                Modifier.constrainAs(
                                    barrierBRef,
                                    remember(
                                        controllerImageRef,
                                        xboxLayout,
                                    ) { otherConstrainB(controllerImageRef, xboxLayout) },
                                )
                            }

                        GamepadKey.Up ->
                            with(scope) {
                                Modifier.constrainAs(
                                    barrierUpRef,
                                    remember(controllerImageRef) { otherConstrainUp(controllerImageRef) },
                                )
                            }

                        GamepadKey.Down ->
                            with(scope) {
                                Modifier.constrainAs(
                                    barrierDownRef,
                                    remember(controllerImageRef) { otherConstrainDown(controllerImageRef) },
                                )
                            }

                        GamepadKey.Left ->
                            with(scope) {
                                Modifier.constrainAs(
                                    barrierLeftRef,
                                    remember(controllerImageRef) { otherConstrainLeft(controllerImageRef) },
                                )
                            }

                        GamepadKey.Right ->
                            with(scope) {
                                Modifier.constrainAs(
                                    barrierRightRef,
                                    remember(controllerImageRef) { otherConstrainRight(controllerImageRef) },
                                )
                            }

                        // X and Y are constrained only in this branch, so on a pid "2000" device
                        // they get no constraint.
                        GamepadKey.X ->
                            with(scope) {
                                Modifier.constrainAs(
                                    barrierXRef,
                                    remember(
                                        controllerImageRef,
                                        xboxLayout,
                                    ) { otherConstrainX(controllerImageRef, xboxLayout) },
                                )
                            }

                        GamepadKey.Y ->
                            with(scope) {
                                Modifier.constrainAs(
                                    barrierYRef,
                                    remember(
                                        controllerImageRef,
                                        xboxLayout,
                                    ) { otherConstrainY(controllerImageRef, xboxLayout) },
                                )
                            }

                        // Shoulder and trigger keys each have their own reference among the 16
                        // created together, for example L1 uses barrierLb1Ref and R2 uses
                        // barrierRb2Ref.
                        GamepadKey.L1 ->
                            with(scope) {
                                Modifier.constrainAs(
                                    barrierLb1Ref,
                                    remember(controllerImageRef) { otherConstrainL1(controllerImageRef) },
                                )
                            }

                        GamepadKey.L2 ->
                            with(scope) {
                                Modifier.constrainAs(
                                    barrierLb2Ref,
                                    remember(controllerImageRef) { otherConstrainL2(controllerImageRef) },
                                )
                            }

                        GamepadKey.R1 ->
                            with(scope) {
                                Modifier.constrainAs(
                                    barrierRb1Ref,
                                    remember(controllerImageRef) { otherConstrainR1(controllerImageRef) },
                                )
                            }

                        GamepadKey.R2 ->
                            with(scope) {
                                Modifier.constrainAs(
                                    barrierRb2Ref,
                                    remember(controllerImageRef) { otherConstrainR2(controllerImageRef) },
                                )
                            }

                        // Minus and Plus do not depend on xboxLayout, unlike the face buttons
                        // above.
                        GamepadKey.Minus ->
                            with(scope) {
                                Modifier.constrainAs(
                                    barrierMinusRef,
                                    remember(
                                        controllerImageRef,
                                    ) { otherConstrainMinus(controllerImageRef) },
                                )
                            }

                        GamepadKey.Plus ->
                            with(scope) {
                                Modifier.constrainAs(
                                    barrierPlusRef,
                                    remember(
                                        controllerImageRef,
                                    ) { otherConstrainPlus(controllerImageRef) },
                                )
                            }

                        GamepadKey.L3 ->
                            with(scope) {
                                Modifier.constrainAs(
                                    barrierL3Ref,
                                    remember(controllerImageRef) { otherConstrainL3(controllerImageRef) },
                                )
                            }

                        GamepadKey.R3 ->
                            with(scope) {
                                Modifier.constrainAs(
                                    barrierR3Ref,
                                    remember(controllerImageRef) { otherConstrainR3(controllerImageRef) },
                                )
                            }

                        // Home and CAP use the two references from the third createRefs call.
                        GamepadKey.Home ->
                            with(scope) {
                                Modifier.constrainAs(
                                    barrierHomeRef,
                                    remember(controllerImageRef) { otherConstrainHome(controllerImageRef) },
                                )
                            }

                        GamepadKey.CAP ->
                            with(scope) {
                                Modifier.constrainAs(
                                    barrierCapRef,
                                    remember(controllerImageRef) { otherConstrainCap(controllerImageRef) },
                                )
                            }

                        else -> Modifier
                    }
                }

            // The positioning callback is remembered per key ordinal, so each key keeps one
            // callback bound to the shared coordinate map. It is chained after the constraint
            // modifier even when that modifier is a plain Modifier.
            val geometryModifier =
                buttonModifier
                    .onGloballyPositioned(
                        remember(gamepadKey.ordinal) { keyPositioned(keyToCoordinateMap, gamepadKey) },
                    )

            // The display text is recomputed from the current Context and the SDK config on every
            // composition. The click handler is remembered on the callback and the config, so a
            // new config object gives a new handler.
            GamepadKeyButton(
                modifier = geometryModifier,
                gamepadKey = gamepadKey,
                text = JoyMiConfigUtils.getTouchConfigDisplayText(LocalContext.current, sdkConfig),
                onClick = remember(onClickGamepadKey, sdkConfig) { keyClick(onClickGamepadKey, sdkConfig) },
            )
        }

        // The comparison runs after every button has declared its constraints. Only when the hash
        // changed is onHelpersChanged scheduled, and SideEffect runs it after this composition is
        // applied.
        if (scope.helpersHashCode != helpersHashCode) {
            SideEffect(onHelpersChanged)
        }
    }
}
