/*
 * Builds the content of a ConstraintLayout: a controller picture, a canvas sized to the whole
 * layout, and one GamepadKeyButton for each entry of uiState.keyChangeList whose key converts to a
 * GamepadKey. invoke runs as the layout's content body in a fixed order: it touches
 * contentTracker, saves the scope's helper hash, resets the scope, creates one image ref and
 * nineteen key refs in three createRefs calls, then composes the image, the canvas and the
 * buttons. Three remembered states are handed both to the onGloballyPositioned callbacks and to
 * the canvas draw block: a key-to-offset map, the image offset and the image size. Each button's
 * constraint block depends on the connected device. A PID of "2000" places only the d-pad and A/B;
 * any other device, or none, gets blocks for all nineteen keys, and there the face buttons are
 * also keyed on the Xbox-layout flag. If the helper hash differs at the end, onHelpersChanged is
 * scheduled as a side effect.
 */
package top.cydatec.android.client.ui.screen

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocal
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutScope
import kotlin.jvm.internal.Lambda
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.JoyMiConfigUtils
import top.cydatec.android.client.data.JoyMiMouseConfig
import top.cydatec.android.client.data.adapters.JoyMiSDKAdapter
import top.cydatec.android.client.data.model.Device
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.ui.components.GamepadKeyButton
import top.cydatec.android.client.ui.viewmodel.MouseSettingState

/**
 * 鼠标设置页面内容组件
 */
class JoyMiMouseConstraintContent(
    private val contentTracker: MutableState<Unit>,
    private val scope: ConstraintLayoutScope,
    private val onHelpersChanged: () -> Unit,
    private val imageId: Int,
    private val uiState: MouseSettingState,
    private val onClickGamepadKey: (GamepadKey) -> Unit
) : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
    /**
     * Content body that ConstraintLayout calls with the current Composer and a change-flag mask.
     * The low two bits decide whether work may be skipped. For flags = 2 (binary 10) on a skipping
     * composer, nothing runs and the earlier output stays. For flags = 0, 1 or 3, the full body
     * runs.
     */
    override fun invoke(composer: Composer, flags: Int) {
        // Records a source-location string for Compose tooling; it has no effect on what is laid
        // out or drawn.
        sourceInformation(composer, "C462@20987L9,467@21322L28:ConstraintLayout.kt#fysre8")
        // composer.skipping is false when this group has to be recomposed anyway, so in that case
        // the body runs even with flags = 2.
        if (flags and 3 != 2 || !composer.skipping) {
            // The trace start here is paired with traceEventEnd at the bottom of the body, and
            // both sit behind the same isTraceInProgress check.
            if (isTraceInProgress()) {
                traceEventStart(
                    1200550679,
                    flags,
                    -1,
                    "androidx.constraintlayout.compose.ConstraintLayout.<anonymous> (ConstraintLayout.kt:459)",
                )
            }
            // Assigns the shared tracker state on every run of the body, ahead of any ref
            // creation; this write is the only use of contentTracker in this class.
            this@JoyMiMouseConstraintContent.contentTracker.value = Unit
            // Snapshot of the scope's helper hash taken before reset, so the comparison at the end
            // of the body can tell whether this pass left the scope with a different helper hash
            // than the one it started with.
            val hashCode: Int = this@JoyMiMouseConstraintContent.scope.helpersHashCode
            // The reset must come after the hash is read and before any createRefs call, because
            // every ref and constraint of this pass is built on the reset scope.
            this@JoyMiMouseConstraintContent.scope.reset()
            val layoutScope: ConstraintLayoutScope = this@JoyMiMouseConstraintContent.scope
            // Opens the replace group that wraps all content of this body. It is closed by the
            // second of the two endReplaceGroup calls before the helper check. Every start and end
            // pair inside it must stay balanced, or the group structure stops matching between
            // passes.
            composer.startReplaceGroup(535391179)
            sourceInformation(
                composer,
                "C184@7067L38,185@7138L43,186@7210L66,187@7316L7,191@7428L64,194@7535L141,198@7704L29,189@7345L446,203@7857L2281,203@7806L2333:JoyMiMouseSettingScreen.kt#1pspy8",
            )
            // The first createRefs call supplies only the image reference; none of the other
            // components of this object are read.
            val imageRef: ConstrainedLayoutReference = layoutScope.createRefs().component1()
            // The second call yields sixteen key references. A single ConstrainedLayoutReferences
            // object destructures to at most sixteen components, so the remaining keys need a
            // further call.
            val keyRefs: ConstraintLayoutScope.ConstrainedLayoutReferences = layoutScope.createRefs()
            val upRef: ConstrainedLayoutReference = keyRefs.component1()
            val downRef: ConstrainedLayoutReference = keyRefs.component2()
            val leftRef: ConstrainedLayoutReference = keyRefs.component3()
            val rightRef: ConstrainedLayoutReference = keyRefs.component4()
            val aRef: ConstrainedLayoutReference = keyRefs.component5()
            val bRef: ConstrainedLayoutReference = keyRefs.component6()
            val xRef: ConstrainedLayoutReference = keyRefs.component7()
            val yRef: ConstrainedLayoutReference = keyRefs.component8()
            val l1Ref: ConstrainedLayoutReference = keyRefs.component9()
            val l2Ref: ConstrainedLayoutReference = keyRefs.component10()
            val r1Ref: ConstrainedLayoutReference = keyRefs.component11()
            val r2Ref: ConstrainedLayoutReference = keyRefs.component12()
            val minusRef: ConstrainedLayoutReference = keyRefs.component13()
            val plusRef: ConstrainedLayoutReference = keyRefs.component14()
            val l3Ref: ConstrainedLayoutReference = keyRefs.component15()
            val r3Ref: ConstrainedLayoutReference = keyRefs.component16()
            // The third call covers the three keys that did not fit above. Together with the
            // second call, this gives nineteen key refs, matching the nineteen keys in keyOffsets
            // below.
            val extraKeyRefs: ConstraintLayoutScope.ConstrainedLayoutReferences = layoutScope.createRefs()
            val capRef: ConstrainedLayoutReference = extraKeyRefs.component1()
            val homeRef: ConstrainedLayoutReference = extraKeyRefs.component2()
            val m1Ref: ConstrainedLayoutReference = extraKeyRefs.component3()
            // Initial value for the remembered offset map: nineteen keys, all at Offset.Zero. The
            // map is rebuilt on each pass but only used when the remember slot below is still
            // empty, which happens on the first composition.
            val keyOffsets: Map<GamepadKey, Offset> =
                mapOf(
                    GamepadKey.L1 to Offset.Zero,
                    GamepadKey.L2 to Offset.Zero,
                    GamepadKey.R1 to Offset.Zero,
                    GamepadKey.R2 to Offset.Zero,
                    GamepadKey.L3 to Offset.Zero,
                    GamepadKey.R3 to Offset.Zero,
                    GamepadKey.Home to Offset.Zero,
                    GamepadKey.CAP to Offset.Zero,
                    GamepadKey.M1 to Offset.Zero,
                    GamepadKey.Minus to Offset.Zero,
                    GamepadKey.Plus to Offset.Zero,
                    GamepadKey.Up to Offset.Zero,
                    GamepadKey.Down to Offset.Zero,
                    GamepadKey.Left to Offset.Zero,
                    GamepadKey.Right to Offset.Zero,
                    GamepadKey.A to Offset.Zero,
                    GamepadKey.B to Offset.Zero,
                    GamepadKey.X to Offset.Zero,
                    GamepadKey.Y to Offset.Zero,
                )
            // Remember slot: rememberedValue returns Composer.Empty only while the slot is
            // unfilled, so the state is created once and the same MutableState comes back on later
            // passes. Slots are matched by position, so the order of these remember blocks must
            // not change between passes.
            sourceInformationMarkerStart(composer, 987129427, "CC(remember):JoyMiMouseSettingScreen.kt#9igjgp")
            var keyPositionsValue: Any? = composer.rememberedValue()
            // On the first pass the map above becomes the state's value. On later passes the map
            // is built but discarded, so changing it has no effect on an already composed screen.
            if (keyPositionsValue === Composer.Empty) {
                keyPositionsValue = mutableStateOf(keyOffsets)
                composer.updateRememberedValue(keyPositionsValue)
            }
            // The cast holds because this slot only receives the MutableState stored just above.
            val keyPositions = keyPositionsValue as MutableState<Map<GamepadKey, Offset>>
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, 987131704, "CC(remember):JoyMiMouseSettingScreen.kt#9igjgp")
            // Remembered image offset, Offset.Zero until it is updated. The same state object goes
            // to the image's positioning callback and to the draw block, which is how the two
            // share it.
            var imagePositionValue: Any? = composer.rememberedValue()
            if (imagePositionValue === Composer.Empty) {
                imagePositionValue = mutableStateOf(Offset.Zero)
                composer.updateRememberedValue(imagePositionValue)
            }
            val imagePosition: MutableState<Offset> = imagePositionValue as MutableState<Offset>
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, 987134031, "CC(remember):JoyMiMouseSettingScreen.kt#9igjgp")
            // Remembered image size, IntSize.Zero at first. Like the offset, it is passed both to
            // the image's positioning callback and to the canvas draw block.
            var imageSizeValue: Any? = composer.rememberedValue()
            if (imageSizeValue === Composer.Empty) {
                imageSizeValue = mutableStateOf(IntSize.Zero)
                composer.updateRememberedValue(imageSizeValue)
            }
            val imageSize: MutableState<IntSize> = imageSizeValue as MutableState<IntSize>
            sourceInformationMarkerEnd(composer)
            // LocalDensity is read through the composer so that this body depends on it.
            val localDensity: CompositionLocal<Density> = LocalDensity
            sourceInformationMarkerStart(composer, 2023513938, "CC(<get-current>):CompositionLocal.kt#9igjgp")
            // density is pixels per dp. Consuming it ties this body to that CompositionLocal, so a
            // density change recomposes the body and, through the key at the canvas, rebuilds the
            // draw block.
            val density: Float = composer.consume(localDensity).density
            sourceInformationMarkerEnd(composer)
            val imageModifier: Modifier = Modifier
            // The image constraint block is remembered with no keys, so the instance stored on the
            // first pass is reused on every later pass.
            sourceInformationMarkerStart(composer, 987141005, "CC(remember):JoyMiMouseSettingScreen.kt#9igjgp")
            var imageConstraint: Any? = composer.rememberedValue()
            if (imageConstraint === Composer.Empty) {
                // The name is used as a value without a constructor call, so the same single
                // instance is stored whenever the slot is empty.
                imageConstraint = JoyMiMouseContentLambda2_1_1_1
                composer.updateRememberedValue(imageConstraint)
            }
            sourceInformationMarkerEnd(composer)
            // constrainAs is a member extension of ConstraintLayoutScope, hence the
            // with(layoutScope). It binds the picture to imageRef, and every key constraint block
            // below is built from that same imageRef.
            val constrainedImageModifier: Modifier = with(layoutScope) {
                imageModifier.constrainAs(
                    imageRef,
                    imageConstraint as Function1<ConstrainScope, Unit>,
                )
            }
            // The positioning callback is remembered like the states it captures.
            sourceInformationMarkerStart(composer, 987144506, "CC(remember):JoyMiMouseSettingScreen.kt#9igjgp")
            // The callback has no keys. It captures only imagePosition and imageSize, which are
            // themselves remembered and so remain the same objects across passes.
            var imagePositionCallback: Any? = composer.rememberedValue()
            if (imagePositionCallback === Composer.Empty) {
                imagePositionCallback = JoyMiMouseContentLambda2_1_2_1(
                    imagePosition,
                    imageSize,
                )
                composer.updateRememberedValue(imagePositionCallback)
            }
            sourceInformationMarkerEnd(composer)
            // onGloballyPositioned is chained after constrainAs, so the callback is attached to
            // the image as placed by its constraint. It receives the image's LayoutCoordinates
            // after layout.
            val modifierOnGloballyPositioned: Modifier =
                constrainedImageModifier.onGloballyPositioned(
                    imagePositionCallback as Function1<LayoutCoordinates, Unit>,
                )
            // Shows the picture for imageId with no content description. The last argument, 120,
            // is binary 1111000, which marks the alignment, content scale, alpha and color filter
            // parameters as defaulted. The null and 0.0f values passed in those positions
            // therefore do not apply.
            Image(
                painterResource(imageId, composer, 0),
                null,
                modifierOnGloballyPositioned,
                null,
                null,
                0.0f,
                null,
                composer,
                Painter.`$stable` or 0x30,
                120,
            )
            // The canvas is sized to fill the layout rather than the picture's bounds.
            val canvasModifier: Modifier = Modifier.fillMaxSize()
            sourceInformationMarkerStart(composer, 987156950, "CC(remember):JoyMiMouseSettingScreen.kt#9igjgp")
            // The draw block is rebuilt when uiState is a different instance, since
            // changedInstance compares by identity, or when the density value differs. For
            // example, a change from 2.75 to 3.0 makes changed return true. The three position
            // states are not keys, because they are the same remembered objects on every pass.
            val drawChanged: Boolean = composer.changedInstance(this@JoyMiMouseConstraintContent.uiState) or
                    composer.changed(density)
            var drawBlock: Any? = composer.rememberedValue()
            // Unless uiState or density changes, the remembered block is reused, and any drawing
            // change then comes only from the states it reads.
            if (drawChanged || drawBlock === Composer.Empty) {
                drawBlock = JoyMiMouseContentLambda2_1_3_1(
                    this@JoyMiMouseConstraintContent.uiState,
                    keyPositions,
                    imagePosition,
                    imageSize,
                    density,
                )
                composer.updateRememberedValue(drawBlock)
            }
            sourceInformationMarkerEnd(composer)
            // Composed after the image and before the buttons, so by child order it draws above
            // the picture and below the buttons.
            Canvas(canvasModifier, drawBlock as Function1<DrawScope, Unit>, composer, 6)
            // Group around the button loop. Remember slots inside it are matched by iteration
            // position. Removing or reordering entries in keyChangeList therefore shifts
            // remembered blocks between buttons, and only the keys on each remember decide whether
            // a block is rebuilt.
            composer.startReplaceGroup(987236920)
            sourceInformation(
                composer,
                "*388@17468L525,398@18122L7,399@18173L76,386@17358L909",
            )
            // One button per entry, in list order; an empty list composes no buttons. Two entries
            // that convert to the same GamepadKey would both be constrained with the same
            // reference and both get a positioning callback built for that key.
            for (config: JoyMiMouseConfig in this@JoyMiMouseConstraintContent.uiState.keyChangeList) {
                // Entries whose key does not convert yield null. They are skipped entirely, with
                // no button and no remember slots.
                val gamepadKey: GamepadKey? = JoyMiSDKAdapter.convertToGamepadKey(config.key)
                if (gamepadKey != null) {
                    // Starts as a plain Modifier. Keys that reach an else case below leave it
                    // unchanged, so their button is still composed, only without a constraint.
                    var modifier: Modifier = Modifier
                    // With no connected device this is null, so the pid test fails and the
                    // full-layout branch is taken.
                    val currentConnectedDevice: Device? = CommonBluetoothManager.currentConnectedDevice
                    // Devices with PID 2000 only place the face buttons and the d-pad
                    if (currentConnectedDevice?.pid == "2000") {
                        // The two device branches use different replace-group keys. When the
                        // device switches between PID "2000" and any other, the remembered
                        // constraint blocks of the old branch are dropped rather than reused.
                        composer.startReplaceGroup(1782166781)
                        sourceInformation(composer, "")
                        // Only Up, Down, Left, Right, A and B get a constraint in this branch; all
                        // other keys fall to the empty else group.
                        when (gamepadKey) {
                            GamepadKey.Up -> {
                                // Each case opens its own group with a distinct key, so a block
                                // remembered for one key is never returned to another key's case.
                                composer.startReplaceGroup(-2020704171)
                                sourceInformation(composer, "263@11088L167")
                                val modifier2: Modifier = Modifier
                                sourceInformationMarkerStart(
                                    composer,
                                    -2020702838,
                                    "CC(remember):JoyMiMouseSettingScreen.kt#9igjgp",
                                )
                                // imageRef is the only key, so the block is rebuilt only when the
                                // image reference compares unequal to the one from the previous
                                // pass.
                                val refChanged: Boolean = composer.changed(imageRef)
                                var constrainBlock: Any? = composer.rememberedValue()
                                if (refChanged || constrainBlock === Composer.Empty) {
                                    // Up here uses a different block class than Up in the full
                                    // layout, so the same key can be placed differently depending
                                    // on the device.
                                    constrainBlock = JoyMiMouseContentLambda2_1_4_3_1(imageRef)
                                    composer.updateRememberedValue(constrainBlock)
                                }
                                sourceInformationMarkerEnd(composer)
                                // Binds this button to upRef; the result replaces the plain
                                // Modifier set before the when.
                                modifier = with(layoutScope) {
                                    modifier2.constrainAs(
                                        upRef,
                                        constrainBlock as Function1<ConstrainScope, Unit>,
                                    )
                                }
                                composer.endReplaceGroup()
                            }

                            GamepadKey.Down -> {
                                // Down case, with its own group key so its remembered block stays
                                // separate from Up's.
                                composer.startReplaceGroup(-2020696009)
                                sourceInformation(composer, "268@11345L167")
                                val modifier3: Modifier = Modifier
                                sourceInformationMarkerStart(
                                    composer,
                                    -2020694614,
                                    "CC(remember):JoyMiMouseSettingScreen.kt#9igjgp",
                                )
                                val refChanged: Boolean = composer.changed(imageRef)
                                var constrainBlock: Any? = composer.rememberedValue()
                                if (refChanged || constrainBlock === Composer.Empty) {
                                    // Like the other d-pad blocks in this branch, it is built from
                                    // imageRef alone; no device flag reaches it.
                                    constrainBlock = JoyMiMouseContentLambda2_1_4_4_1(imageRef)
                                    composer.updateRememberedValue(constrainBlock)
                                }
                                sourceInformationMarkerEnd(composer)
                                // Binds the button to downRef, one of the sixteen refs from the
                                // second createRefs call.
                                modifier = with(layoutScope) {
                                    modifier3.constrainAs(
                                        downRef,
                                        constrainBlock as Function1<ConstrainScope, Unit>,
                                    )
                                }
                                composer.endReplaceGroup()
                            }

                            GamepadKey.Left -> {
                                // Left case of the reduced layout.
                                composer.startReplaceGroup(-2020687785)
                                sourceInformation(composer, "273@11602L167")
                                val modifier4: Modifier = Modifier
                                sourceInformationMarkerStart(
                                    composer,
                                    -2020686390,
                                    "CC(remember):JoyMiMouseSettingScreen.kt#9igjgp",
                                )
                                val refChanged: Boolean = composer.changed(imageRef)
                                var constrainBlock: Any? = composer.rememberedValue()
                                if (refChanged || constrainBlock === Composer.Empty) {
                                    // The block is built from imageRef and reused until imageRef
                                    // changes.
                                    constrainBlock = JoyMiMouseContentLambda2_1_4_5_1(imageRef)
                                    composer.updateRememberedValue(constrainBlock)
                                }
                                sourceInformationMarkerEnd(composer)
                                modifier = with(layoutScope) {
                                    modifier4.constrainAs(
                                        leftRef,
                                        constrainBlock as Function1<ConstrainScope, Unit>,
                                    )
                                }
                                composer.endReplaceGroup()
                            }

                            GamepadKey.Right -> {
                                // Right case, the last d-pad direction in this branch.
                                composer.startReplaceGroup(-2020679528)
                                sourceInformation(composer, "278@11861L167")
                                val modifier5: Modifier = Modifier
                                sourceInformationMarkerStart(
                                    composer,
                                    -2020678102,
                                    "CC(remember):JoyMiMouseSettingScreen.kt#9igjgp",
                                )
                                val refChanged: Boolean = composer.changed(imageRef)
                                var constrainBlock: Any? = composer.rememberedValue()
                                if (refChanged || constrainBlock === Composer.Empty) {
                                    constrainBlock = JoyMiMouseContentLambda2_1_4_6_1(imageRef)
                                    composer.updateRememberedValue(constrainBlock)
                                }
                                sourceInformationMarkerEnd(composer)
                                // Binds the button to rightRef.
                                modifier = with(layoutScope) {
                                    modifier5.constrainAs(
                                        rightRef,
                                        constrainBlock as Function1<ConstrainScope, Unit>,
                                    )
                                }
                                composer.endReplaceGroup()
                            }

                            GamepadKey.A -> {
                                // A and B in this branch are keyed on imageRef only, unlike the
                                // full layout, where the Xbox flag is also a key. A change of that
                                // flag on a PID "2000" device does not rebuild these blocks.
                                composer.startReplaceGroup(-2020720016)
                                sourceInformation(composer, "253@10592L163")
                                val modifier6: Modifier = Modifier
                                sourceInformationMarkerStart(
                                    composer,
                                    -2020718714,
                                    "CC(remember):JoyMiMouseSettingScreen.kt#9igjgp",
                                )
                                val refChanged: Boolean = composer.changed(imageRef)
                                var constrainBlock: Any? = composer.rememberedValue()
                                if (refChanged || constrainBlock === Composer.Empty) {
                                    // The block class for A here differs from the one used for A
                                    // in the full layout.
                                    constrainBlock = JoyMiMouseContentLambda2_1_4_1_1(imageRef)
                                    composer.updateRememberedValue(constrainBlock)
                                }
                                sourceInformationMarkerEnd(composer)
                                modifier = with(layoutScope) {
                                    modifier6.constrainAs(
                                        aRef,
                                        constrainBlock as Function1<ConstrainScope, Unit>,
                                    )
                                }
                                composer.endReplaceGroup()
                            }

                            GamepadKey.B -> {
                                // B case, handled the same way as A, with its own block class and
                                // group key.
                                composer.startReplaceGroup(-2020712112)
                                sourceInformation(composer, "258@10839L163")
                                val modifier7: Modifier = Modifier
                                sourceInformationMarkerStart(
                                    composer,
                                    -2020710810,
                                    "CC(remember):JoyMiMouseSettingScreen.kt#9igjgp",
                                )
                                val refChanged: Boolean = composer.changed(imageRef)
                                var constrainBlock: Any? = composer.rememberedValue()
                                if (refChanged || constrainBlock === Composer.Empty) {
                                    constrainBlock = JoyMiMouseContentLambda2_1_4_2_1(imageRef)
                                    composer.updateRememberedValue(constrainBlock)
                                }
                                sourceInformationMarkerEnd(composer)
                                // Binds the button to bRef; X and Y have no case in this branch,
                                // so xRef and yRef stay unused on these devices.
                                modifier = with(layoutScope) {
                                    modifier7.constrainAs(
                                        bRef,
                                        constrainBlock as Function1<ConstrainScope, Unit>,
                                    )
                                }
                                composer.endReplaceGroup()
                            }

                            else -> {
                                // Keys without a placement still open and close an empty group,
                                // which keeps the group sequence of each iteration well formed.
                                composer.startReplaceGroup(1783682557)
                                composer.endReplaceGroup()
                            }
                        }
                        // Closes the PID "2000" group opened before the when.
                        composer.endReplaceGroup()
                    } else {
                        // Group for every device whose pid is not "2000", including the case of no
                        // device.
                        composer.startReplaceGroup(1783892272)
                        sourceInformation(composer, "")
                        // The Xbox-layout flag of the connected device, or false when no device is
                        // connected. It is read once per entry. The face-button blocks A, B, X and
                        // Y are the only ones in this class that receive it.
                        val zIsXboxLayout: Boolean =
                            CommonBluetoothManager.currentConnectedDevice?.isXboxLayout ?: false
                        // Unlike the PID "2000" branch, this when gives a constraint to all
                        // nineteen keys that have references.
                        when (gamepadKey) {
                            GamepadKey.Up -> {
                                composer.startReplaceGroup(-2020624779)
                                sourceInformation(composer, "308@13569L167")
                                val modifier8: Modifier = Modifier
                                sourceInformationMarkerStart(
                                    composer,
                                    -2020623446,
                                    "CC(remember):JoyMiMouseSettingScreen.kt#9igjgp",
                                )
                                val refChanged: Boolean = composer.changed(imageRef)
                                var constrainBlock: Any? = composer.rememberedValue()
                                if (refChanged || constrainBlock === Composer.Empty) {
                                    // The block for Up in the full layout depends on imageRef
                                    // alone.
                                    constrainBlock = JoyMiMouseContentLambda2_1_4_11_1(imageRef)
                                    composer.updateRememberedValue(constrainBlock)
                                }
                                sourceInformationMarkerEnd(composer)
                                modifier = with(layoutScope) {
                                    modifier8.constrainAs(
                                        upRef,
                                        constrainBlock as Function1<ConstrainScope, Unit>,
                                    )
                                }
                                composer.endReplaceGroup()
                            }

                            GamepadKey.Down -> {
                                composer.startReplaceGroup(-2020616617)
                                sourceInformation(composer, "313@13826L167")
                                val modifier9: Modifier = Modifier
                                sourceInformationMarkerStart(
                                    composer,
                                    -2020615222,
                                    "CC(remember):JoyMiMouseSettingScreen.kt#9igjgp",
                                )
                                val refChanged: Boolean = composer.changed(imageRef)
                                var constrainBlock: Any? = composer.rememberedValue()
                                if (refChanged || constrainBlock === Composer.Empty) {
                                    // The Down block is rebuilt only when imageRef changes.
                                    constrainBlock = JoyMiMouseContentLambda2_1_4_12_1(imageRef)
                                    composer.updateRememberedValue(constrainBlock)
                                }
                                sourceInformationMarkerEnd(composer)
                                modifier = with(layoutScope) {
                                    modifier9.constrainAs(
                                        downRef,
                                        constrainBlock as Function1<ConstrainScope, Unit>,
                                    )
                                }
                                composer.endReplaceGroup()
                            }

                            GamepadKey.Left -> {
                                composer.startReplaceGroup(-2020608393)
                                sourceInformation(composer, "318@14083L167")
                                val modifier10: Modifier = Modifier
                                sourceInformationMarkerStart(
                                    composer,
                                    -2020606998,
                                    "CC(remember):JoyMiMouseSettingScreen.kt#9igjgp",
                                )
                                val refChanged: Boolean = composer.changed(imageRef)
                                var constrainBlock: Any? = composer.rememberedValue()
                                if (refChanged || constrainBlock === Composer.Empty) {
                                    // The Left block is keyed like the other d-pad directions.
                                    constrainBlock = JoyMiMouseContentLambda2_1_4_13_1(imageRef)
                                    composer.updateRememberedValue(constrainBlock)
                                }
                                sourceInformationMarkerEnd(composer)
                                modifier = with(layoutScope) {
                                    modifier10.constrainAs(
                                        leftRef,
                                        constrainBlock as Function1<ConstrainScope, Unit>,
                                    )
                                }
                                composer.endReplaceGroup()
                            }

                            GamepadKey.Right -> {
                                composer.startReplaceGroup(-2020600136)
                                sourceInformation(composer, "323@14342L167")
                                val modifier11: Modifier = Modifier
                                sourceInformationMarkerStart(
                                    composer,
                                    -2020598710,
                                    "CC(remember):JoyMiMouseSettingScreen.kt#9igjgp",
                                )
                                val refChanged: Boolean = composer.changed(imageRef)
                                var constrainBlock: Any? = composer.rememberedValue()
                                if (refChanged || constrainBlock === Composer.Empty) {
                                    // Right completes the d-pad, which is placed here by a
                                    // different set of block classes than in the reduced layout.
                                    constrainBlock = JoyMiMouseContentLambda2_1_4_14_1(imageRef)
                                    composer.updateRememberedValue(constrainBlock)
                                }
                                sourceInformationMarkerEnd(composer)
                                modifier = with(layoutScope) {
                                    modifier11.constrainAs(
                                        rightRef,
                                        constrainBlock as Function1<ConstrainScope, Unit>,
                                    )
                                }
                                composer.endReplaceGroup()
                            }

                            GamepadKey.A -> {
                                composer.startReplaceGroup(-2020663798)
                                sourceInformation(composer, "288@12347L221")
                                val modifier12: Modifier = Modifier
                                sourceInformationMarkerStart(
                                    composer,
                                    -2020662496,
                                    "CC(remember):JoyMiMouseSettingScreen.kt#9igjgp",
                                )
                                // The face buttons add zIsXboxLayout as a key. When the flag
                                // flips, for example from false to true after another device
                                // connects, changed returns true and a new block is built carrying
                                // the new flag; without that key, the old block holding the
                                // previous flag would be kept.
                                val refChanged: Boolean = composer.changed(imageRef) or composer.changed(zIsXboxLayout)
                                var constrainBlock: Any? = composer.rememberedValue()
                                if (refChanged || constrainBlock === Composer.Empty) {
                                    // The block receives imageRef and the flag as constructor
                                    // arguments; these two values are all it is given.
                                    constrainBlock = JoyMiMouseContentLambda2_1_4_7_1(imageRef, zIsXboxLayout)
                                    composer.updateRememberedValue(constrainBlock)
                                }
                                sourceInformationMarkerEnd(composer)
                                modifier = with(layoutScope) {
                                    modifier12.constrainAs(
                                        aRef,
                                        constrainBlock as Function1<ConstrainScope, Unit>,
                                    )
                                }
                                composer.endReplaceGroup()
                            }

                            GamepadKey.B -> {
                                composer.startReplaceGroup(-2020654038)
                                sourceInformation(composer, "293@12652L221")
                                val modifier13: Modifier = Modifier
                                sourceInformationMarkerStart(
                                    composer,
                                    -2020652736,
                                    "CC(remember):JoyMiMouseSettingScreen.kt#9igjgp",
                                )
                                // B uses the same two keys as A, so an Xbox-layout change rebuilds
                                // both.
                                val refChanged: Boolean = composer.changed(imageRef) or composer.changed(zIsXboxLayout)
                                var constrainBlock: Any? = composer.rememberedValue()
                                if (refChanged || constrainBlock === Composer.Empty) {
                                    constrainBlock = JoyMiMouseContentLambda2_1_4_8_1(imageRef, zIsXboxLayout)
                                    composer.updateRememberedValue(constrainBlock)
                                }
                                sourceInformationMarkerEnd(composer)
                                modifier = with(layoutScope) {
                                    modifier13.constrainAs(
                                        bRef,
                                        constrainBlock as Function1<ConstrainScope, Unit>,
                                    )
                                }
                                composer.endReplaceGroup()
                            }

                            GamepadKey.X -> {
                                composer.startReplaceGroup(-2020644278)
                                sourceInformation(composer, "298@12957L221")
                                val modifier14: Modifier = Modifier
                                sourceInformationMarkerStart(
                                    composer,
                                    -2020642976,
                                    "CC(remember):JoyMiMouseSettingScreen.kt#9igjgp",
                                )
                                // X is placed only in the full layout and is rebuilt on the same
                                // two keys.
                                val refChanged: Boolean = composer.changed(imageRef) or composer.changed(zIsXboxLayout)
                                var constrainBlock: Any? = composer.rememberedValue()
                                if (refChanged || constrainBlock === Composer.Empty) {
                                    constrainBlock = JoyMiMouseContentLambda2_1_4_9_1(imageRef, zIsXboxLayout)
                                    composer.updateRememberedValue(constrainBlock)
                                }
                                sourceInformationMarkerEnd(composer)
                                modifier = with(layoutScope) {
                                    modifier14.constrainAs(
                                        xRef,
                                        constrainBlock as Function1<ConstrainScope, Unit>,
                                    )
                                }
                                composer.endReplaceGroup()
                            }

                            GamepadKey.Y -> {
                                composer.startReplaceGroup(-2020634518)
                                sourceInformation(composer, "303@13262L221")
                                val modifier15: Modifier = Modifier
                                sourceInformationMarkerStart(
                                    composer,
                                    -2020633216,
                                    "CC(remember):JoyMiMouseSettingScreen.kt#9igjgp",
                                )
                                // Y is the last face button here that depends on the Xbox flag.
                                val refChanged: Boolean = composer.changed(imageRef) or composer.changed(zIsXboxLayout)
                                var constrainBlock: Any? = composer.rememberedValue()
                                if (refChanged || constrainBlock === Composer.Empty) {
                                    constrainBlock = JoyMiMouseContentLambda2_1_4_10_1(imageRef, zIsXboxLayout)
                                    composer.updateRememberedValue(constrainBlock)
                                }
                                sourceInformationMarkerEnd(composer)
                                modifier = with(layoutScope) {
                                    modifier15.constrainAs(
                                        yRef,
                                        constrainBlock as Function1<ConstrainScope, Unit>,
                                    )
                                }
                                composer.endReplaceGroup()
                            }

                            GamepadKey.L1 -> {
                                // Shoulder and trigger cases (L1, L2, R1, R2) are keyed on
                                // imageRef only, with no device flag.
                                composer.startReplaceGroup(-2020591947)
                                sourceInformation(composer, "328@14595L167")
                                val modifier16: Modifier = Modifier
                                sourceInformationMarkerStart(
                                    composer,
                                    -2020590614,
                                    "CC(remember):JoyMiMouseSettingScreen.kt#9igjgp",
                                )
                                val refChanged: Boolean = composer.changed(imageRef)
                                var constrainBlock: Any? = composer.rememberedValue()
                                if (refChanged || constrainBlock === Composer.Empty) {
                                    constrainBlock = JoyMiMouseContentLambda2_1_4_15_1(imageRef)
                                    composer.updateRememberedValue(constrainBlock)
                                }
                                sourceInformationMarkerEnd(composer)
                                modifier = with(layoutScope) {
                                    modifier16.constrainAs(
                                        l1Ref,
                                        constrainBlock as Function1<ConstrainScope, Unit>,
                                    )
                                }
                                composer.endReplaceGroup()
                            }

                            GamepadKey.L2 -> {
                                composer.startReplaceGroup(-2020583851)
                                sourceInformation(composer, "333@14848L167")
                                val modifier17: Modifier = Modifier
                                sourceInformationMarkerStart(
                                    composer,
                                    -2020582518,
                                    "CC(remember):JoyMiMouseSettingScreen.kt#9igjgp",
                                )
                                val refChanged: Boolean = composer.changed(imageRef)
                                var constrainBlock: Any? = composer.rememberedValue()
                                if (refChanged || constrainBlock === Composer.Empty) {
                                    // L2 gets its own block class and binds to l2Ref.
                                    constrainBlock = JoyMiMouseContentLambda2_1_4_16_1(imageRef)
                                    composer.updateRememberedValue(constrainBlock)
                                }
                                sourceInformationMarkerEnd(composer)
                                modifier = with(layoutScope) {
                                    modifier17.constrainAs(
                                        l2Ref,
                                        constrainBlock as Function1<ConstrainScope, Unit>,
                                    )
                                }
                                composer.endReplaceGroup()
                            }

                            GamepadKey.R1 -> {
                                composer.startReplaceGroup(-2020575759)
                                sourceInformation(composer, "338@15101L163")
                                val modifier18: Modifier = Modifier
                                sourceInformationMarkerStart(
                                    composer,
                                    -2020574426,
                                    "CC(remember):JoyMiMouseSettingScreen.kt#9igjgp",
                                )
                                val refChanged: Boolean = composer.changed(imageRef)
                                var constrainBlock: Any? = composer.rememberedValue()
                                if (refChanged || constrainBlock === Composer.Empty) {
                                    // R1's block is rebuilt only when imageRef changes.
                                    constrainBlock = JoyMiMouseContentLambda2_1_4_17_1(imageRef)
                                    composer.updateRememberedValue(constrainBlock)
                                }
                                sourceInformationMarkerEnd(composer)
                                modifier = with(layoutScope) {
                                    modifier18.constrainAs(
                                        r1Ref,
                                        constrainBlock as Function1<ConstrainScope, Unit>,
                                    )
                                }
                                composer.endReplaceGroup()
                            }

                            GamepadKey.R2 -> {
                                composer.startReplaceGroup(-2020567791)
                                sourceInformation(composer, "343@15350L163")
                                val modifier19: Modifier = Modifier
                                sourceInformationMarkerStart(
                                    composer,
                                    -2020566458,
                                    "CC(remember):JoyMiMouseSettingScreen.kt#9igjgp",
                                )
                                val refChanged: Boolean = composer.changed(imageRef)
                                var constrainBlock: Any? = composer.rememberedValue()
                                if (refChanged || constrainBlock === Composer.Empty) {
                                    // R2 is the last shoulder or trigger key in this branch.
                                    constrainBlock = JoyMiMouseContentLambda2_1_4_18_1(imageRef)
                                    composer.updateRememberedValue(constrainBlock)
                                }
                                sourceInformationMarkerEnd(composer)
                                modifier = with(layoutScope) {
                                    modifier19.constrainAs(
                                        r2Ref,
                                        constrainBlock as Function1<ConstrainScope, Unit>,
                                    )
                                }
                                composer.endReplaceGroup()
                            }

                            GamepadKey.Minus -> {
                                // Minus and Plus use the last two refs from the second createRefs
                                // call.
                                composer.startReplaceGroup(-2020559719)
                                sourceInformation(composer, "348@15605L168")
                                val modifier20: Modifier = Modifier
                                sourceInformationMarkerStart(
                                    composer,
                                    -2020558293,
                                    "CC(remember):JoyMiMouseSettingScreen.kt#9igjgp",
                                )
                                val refChanged: Boolean = composer.changed(imageRef)
                                var constrainBlock: Any? = composer.rememberedValue()
                                if (refChanged || constrainBlock === Composer.Empty) {
                                    constrainBlock = JoyMiMouseContentLambda2_1_4_19_1(imageRef)
                                    composer.updateRememberedValue(constrainBlock)
                                }
                                sourceInformationMarkerEnd(composer)
                                modifier = with(layoutScope) {
                                    modifier20.constrainAs(
                                        minusRef,
                                        constrainBlock as Function1<ConstrainScope, Unit>,
                                    )
                                }
                                composer.endReplaceGroup()
                            }

                            GamepadKey.Plus -> {
                                composer.startReplaceGroup(-2020551436)
                                sourceInformation(composer, "353@15863L164")
                                val modifier21: Modifier = Modifier
                                sourceInformationMarkerStart(
                                    composer,
                                    -2020550041,
                                    "CC(remember):JoyMiMouseSettingScreen.kt#9igjgp",
                                )
                                val refChanged: Boolean = composer.changed(imageRef)
                                var constrainBlock: Any? = composer.rememberedValue()
                                if (refChanged || constrainBlock === Composer.Empty) {
                                    // The Plus block is keyed on imageRef alone.
                                    constrainBlock = JoyMiMouseContentLambda2_1_4_20_1(imageRef)
                                    composer.updateRememberedValue(constrainBlock)
                                }
                                sourceInformationMarkerEnd(composer)
                                modifier = with(layoutScope) {
                                    modifier21.constrainAs(
                                        plusRef,
                                        constrainBlock as Function1<ConstrainScope, Unit>,
                                    )
                                }
                                composer.endReplaceGroup()
                            }

                            GamepadKey.CAP -> {
                                // CAP, Home and M1 bind to the three refs from the third
                                // createRefs call.
                                composer.startReplaceGroup(-2020543338)
                                sourceInformation(composer, "358@16115L167")
                                val modifier22: Modifier = Modifier
                                sourceInformationMarkerStart(
                                    composer,
                                    -2020541974,
                                    "CC(remember):JoyMiMouseSettingScreen.kt#9igjgp",
                                )
                                val refChanged: Boolean = composer.changed(imageRef)
                                var constrainBlock: Any? = composer.rememberedValue()
                                if (refChanged || constrainBlock === Composer.Empty) {
                                    constrainBlock = JoyMiMouseContentLambda2_1_4_21_1(imageRef)
                                    composer.updateRememberedValue(constrainBlock)
                                }
                                sourceInformationMarkerEnd(composer)
                                modifier = with(layoutScope) {
                                    modifier22.constrainAs(
                                        capRef,
                                        constrainBlock as Function1<ConstrainScope, Unit>,
                                    )
                                }
                                composer.endReplaceGroup()
                            }

                            GamepadKey.Home -> {
                                composer.startReplaceGroup(-2020535149)
                                sourceInformation(composer, "363@16372L163")
                                val modifier23: Modifier = Modifier
                                sourceInformationMarkerStart(
                                    composer,
                                    -2020533754,
                                    "CC(remember):JoyMiMouseSettingScreen.kt#9igjgp",
                                )
                                val refChanged: Boolean = composer.changed(imageRef)
                                var constrainBlock: Any? = composer.rememberedValue()
                                if (refChanged || constrainBlock === Composer.Empty) {
                                    // The Home block depends only on imageRef.
                                    constrainBlock = JoyMiMouseContentLambda2_1_4_22_1(imageRef)
                                    composer.updateRememberedValue(constrainBlock)
                                }
                                sourceInformationMarkerEnd(composer)
                                modifier = with(layoutScope) {
                                    modifier23.constrainAs(
                                        homeRef,
                                        constrainBlock as Function1<ConstrainScope, Unit>,
                                    )
                                }
                                composer.endReplaceGroup()
                            }

                            GamepadKey.M1 -> {
                                composer.startReplaceGroup(-2020527134)
                                sourceInformation(composer, "368@16621L148")
                                val modifier24: Modifier = Modifier
                                sourceInformationMarkerStart(
                                    composer,
                                    -2020525801,
                                    "CC(remember):JoyMiMouseSettingScreen.kt#9igjgp",
                                )
                                val refChanged: Boolean = composer.changed(imageRef)
                                var constrainBlock: Any? = composer.rememberedValue()
                                if (refChanged || constrainBlock === Composer.Empty) {
                                    // M1 binds to m1Ref, the last of the extra refs.
                                    constrainBlock = JoyMiMouseContentLambda2_1_4_23_1(imageRef)
                                    composer.updateRememberedValue(constrainBlock)
                                }
                                sourceInformationMarkerEnd(composer)
                                modifier = with(layoutScope) {
                                    modifier24.constrainAs(
                                        m1Ref,
                                        constrainBlock as Function1<ConstrainScope, Unit>,
                                    )
                                }
                                composer.endReplaceGroup()
                            }

                            GamepadKey.R3 -> {
                                // R3 is listed before L3. A when over enum values matches by
                                // value, so the order of the cases does not change which one runs.
                                composer.startReplaceGroup(-2020519634)
                                sourceInformation(composer, "373@16855L160")
                                val modifier25: Modifier = Modifier
                                sourceInformationMarkerStart(
                                    composer,
                                    -2020518301,
                                    "CC(remember):JoyMiMouseSettingScreen.kt#9igjgp",
                                )
                                val refChanged: Boolean = composer.changed(imageRef)
                                var constrainBlock: Any? = composer.rememberedValue()
                                if (refChanged || constrainBlock === Composer.Empty) {
                                    constrainBlock = JoyMiMouseContentLambda2_1_4_24_1(imageRef)
                                    composer.updateRememberedValue(constrainBlock)
                                }
                                sourceInformationMarkerEnd(composer)
                                modifier = with(layoutScope) {
                                    modifier25.constrainAs(
                                        r3Ref,
                                        constrainBlock as Function1<ConstrainScope, Unit>,
                                    )
                                }
                                composer.endReplaceGroup()
                            }

                            GamepadKey.L3 -> {
                                composer.startReplaceGroup(-2020511758)
                                sourceInformation(composer, "378@17101L164")
                                val modifier26: Modifier = Modifier
                                sourceInformationMarkerStart(
                                    composer,
                                    -2020510425,
                                    "CC(remember):JoyMiMouseSettingScreen.kt#9igjgp",
                                )
                                val refChanged: Boolean = composer.changed(imageRef)
                                var constrainBlock: Any? = composer.rememberedValue()
                                if (refChanged || constrainBlock === Composer.Empty) {
                                    // The L3 block is keyed on imageRef alone, like every non-face
                                    // key in this branch.
                                    constrainBlock = JoyMiMouseContentLambda2_1_4_25_1(imageRef)
                                    composer.updateRememberedValue(constrainBlock)
                                }
                                sourceInformationMarkerEnd(composer)
                                modifier = with(layoutScope) {
                                    modifier26.constrainAs(
                                        l3Ref,
                                        constrainBlock as Function1<ConstrainScope, Unit>,
                                    )
                                }
                                composer.endReplaceGroup()
                            }

                            else -> {
                                // Any GamepadKey value outside these nineteen gets an empty group
                                // and no constraint.
                                composer.startReplaceGroup(1788877661)
                                composer.endReplaceGroup()
                            }
                        }
                        // Closes the full-layout group, keeping both device branches at the same
                        // group depth.
                        composer.endReplaceGroup()
                    }
                    sourceInformationMarkerStart(
                        composer,
                        -2020498320,
                        "CC(remember):JoyMiMouseSettingScreen.kt#9igjgp",
                    )
                    // The positioning callback is keyed on the key's ordinal. When a different key
                    // lands at this iteration position, the callback is rebuilt. keyPositions
                    // needs no key because it is the same remembered state on every pass.
                    val keyChanged: Boolean = composer.changed(gamepadKey.ordinal)
                    var positionCallback: Any? = composer.rememberedValue()
                    if (keyChanged || positionCallback === Composer.Empty) {
                        // Built from the shared key-offset map and this entry's key; the draw
                        // block receives the same map.
                        positionCallback = JoyMiMouseContentLambda2_1_4_26_1(
                            keyPositions,
                            gamepadKey,
                        )
                        composer.updateRememberedValue(positionCallback)
                    }
                    sourceInformationMarkerEnd(composer)
                    // Chained after the constraint modifier, so the callback sees the button where
                    // its constraint placed it, or unconstrained when no case applied.
                    val keyModifier: Modifier = modifier.onGloballyPositioned(
                        positionCallback as Function1<LayoutCoordinates, Unit>,
                    )
                    val localContext: CompositionLocal<Context> = LocalContext
                    sourceInformationMarkerStart(
                        composer,
                        2023513938,
                        "CC(<get-current>):CompositionLocal.kt#9igjgp",
                    )
                    // The context is read once per entry and is needed to resolve the display
                    // text.
                    val context: Context = composer.consume(localContext)
                    sourceInformationMarkerEnd(composer)
                    // The text on the button comes from the context and this entry's config, not
                    // from the GamepadKey.
                    val displayText: String = JoyMiConfigUtils.getMouseConfigDisplayText(
                        context,
                        config,
                    )
                    sourceInformationMarkerStart(
                        composer,
                        -2020476209,
                        "CC(remember):JoyMiMouseSettingScreen.kt#9igjgp",
                    )
                    // onClickGamepadKey is compared with equals, and config by identity through
                    // changedInstance. A config with equal content but a new instance therefore
                    // still rebuilds the click handler.
                    val clickChanged: Boolean =
                        composer.changed(this@JoyMiMouseConstraintContent.onClickGamepadKey) or
                                composer.changedInstance(config)
                    var onClick: Any? = composer.rememberedValue()
                    if (clickChanged || onClick === Composer.Empty) {
                        // Captures the callback and this config, so a click reports the config of
                        // the button that was pressed; the button receives it as a no-argument
                        // lambda.
                        onClick = JoyMiMouseContentLambda2_1_4_27_1(
                            this@JoyMiMouseConstraintContent.onClickGamepadKey,
                            config,
                        )
                        composer.updateRememberedValue(onClick)
                    }
                    sourceInformationMarkerEnd(composer)
                    // The last argument, 44, is binary 101100, marking the third, fourth and sixth
                    // parameters as defaulted. The two nulls and the false passed in those
                    // positions therefore do not apply.
                    GamepadKeyButton(
                        keyModifier,
                        gamepadKey,
                        null,
                        null,
                        displayText,
                        false,
                        onClick as Function0<Unit>,
                        composer,
                        0,
                        44,
                    )
                }
            }
            // Ends the loop group opened before the for statement.
            composer.endReplaceGroup()
            // Closes the outer group opened before the refs were created, so the helper check and
            // the SideEffect below sit outside it.
            composer.endReplaceGroup()
            // Compares the helper hash after this pass with the value saved before reset; when
            // they are equal, no callback is scheduled. The SideEffect call is itself conditional,
            // so it is part of the composition only on passes where the hash changed.
            if (layoutScope.helpersHashCode != hashCode) {
                // SideEffect runs onHelpersChanged after the composition is applied rather than
                // during it, so the owner reacts only once this pass has taken effect.
                SideEffect(this@JoyMiMouseConstraintContent.onHelpersChanged, composer, 6)
            }
            // Matches the traceEventStart at the top of the body.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When skipping, skipToGroupEnd keeps the content composed last time, including all
            // remembered states and blocks.
            composer.skipToGroupEnd()
        }
    }
}
