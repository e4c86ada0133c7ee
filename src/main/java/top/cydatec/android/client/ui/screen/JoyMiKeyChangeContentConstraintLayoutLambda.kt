/*
 * Builds the body of a ConstraintLayout that shows a gamepad picture and places one
 * GamepadKeyButton over it for each entry of uiState.keyChangeList. invoke first writes
 * contentTracker and sets compositionSource, then resets the layout scope before it creates the 20
 * references, so each run starts from a fresh reference set. Every key is constrained against the
 * picture's reference, refJoyMiImageId. The connected device decides which constraint builders are
 * used: pid "2000" gets one set, and any other device gets the "Alt"/Xbox set, which also reads
 * the device's isXboxLayout flag. Drag and offset state is kept in remembered MutableStates across
 * recompositions.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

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
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.node.Ref
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntSize
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstraintLayoutScope
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.ui.components.GamepadKeyButton
import top.cydatec.android.client.ui.viewmodel.KeySettingState
import kotlinx.coroutines.channels.Channel

// ConstraintLayout 的内容：刷新内容追踪、重置作用域，再布置手柄图片、画布和各按键
internal class JoyMiKeyChangeContentConstraintLayoutLambda(
    private val contentTracker: MutableState<kotlin.Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<kotlin.Any>,
    private val start: MutableState<Offset>,
    private val end: MutableState<Offset>,
    private val imageId: Int,
    private val uiState: KeySettingState,
    private val onClickGamepadKey: (GamepadKey) -> kotlin.Unit,
) {
  /**
   * Runs as the layout content on every composition, with steps in a fixed order: mark the
   * tracker, settle the composition source, reset the scope, create the references, then emit the
   * picture, the canvas and the keys.
   */
  @Composable
  operator fun invoke() {

    // The value is always Unit, so this write records that the content ran and carries no data.
    contentTracker.value = kotlin.Unit
    
    // Only Unknown is changed to Content, so a source that some other path has already set is
    // kept.
    if (compositionSource.value == CompositionSource.Unknown) {
      compositionSource.value = CompositionSource.Content
    }

    // Must run before createRefs below; without it, the references made on this run would be added
    // to those made on earlier runs instead of replacing them.
    scope.reset()
    
    scope.apply {
      // The 20 references are split into two destructured groups of ten. The first is the picture
      // plus L1, L2, R1, R2, L3, R3, CAP, Home and M1. The second is Minus
      // (refJoyMiReduceImageId), Plus, the four directions, A, B, X and Y.
      val (
      refJoyMiImageId,
      refJoyMiL1ImageId,
      refJoyMiL2ImageId,
      refJoyMiR1ImageId,
      refJoyMiR2ImageId,
      refJoyMiL3ImageId,
      refJoyMiR3ImageId,
      refJoyMiCapImageId,
      refJoyMiHomeImageId,
      refJoyMiM1ImageId,
      ) = createRefs()
      // The second group covers the face and direction keys. X uses refJoyMileXImageId.
      val (
      refJoyMiReduceImageId,
      refJoyMiPlusImageId,
      refJoyMiUpImageId,
      refJoyMiDownImageId,
      refJoyMiLeftImageId,
      refJoyMiRightImageId,
      refJoyMiAImageId,
      refJoyMiBImageId,
      refJoyMileXImageId,
      refJoyMiYImageId,
      ) = createRefs()
      
      // One Offset per key for the same 19 keys that have references above, all starting at
      // Offset.Zero. remember has no keys, so the map state survives recomposition for as long as
      // this content stays in the composition.
      val magneticList = remember {
        mutableStateOf(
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
        )
      }
      // A remembered Offset. It is reset to Offset.Zero whenever the picture is laid out (see
      // below).
      val dragKedId = remember {
        mutableStateOf(Offset.Zero)
      }
      // A remembered IntSize. It is reset together with dragKedId.
      val dragStartAnchor = remember {
        mutableStateOf(IntSize.Zero)
      }
      // Read as a plain Float, this is used only as a remember key for the canvas draw block, so a
      // density change rebuilds that block.
      val density = LocalDensity.current.density
      // The picture's constrain block is empty, so it keeps ConstraintLayout's default placement.
      // Every key below is positioned relative to refJoyMiImageId, so the picture acts as the
      // anchor for all of them.
      Image(
        painter = painterResource(imageId),
        contentDescription = null,
        modifier = Modifier.constrainAs(
          refJoyMiImageId, remember<ConstrainScope.() -> kotlin.Unit> {
            {
            }
          }).onGloballyPositioned(
          remember<(LayoutCoordinates) -> kotlin.Unit> {
            {
              // Runs each time the picture's position or size is reported, which puts both drag
              // values back to zero together.
              dragKedId.value = Offset.Zero
              dragStartAnchor.value = IntSize.Zero
            }
          })
      )
      
      // 画布（覆盖整个容器）
      Canvas(
        modifier = Modifier
          .fillMaxSize(), onDraw = remember<DrawScope.() -> kotlin.Unit>(
          uiState, density
        ) {
          {
          }
        })
      
      
      // Each entry pairs a GamepadKey (first), which picks the reference and constraint builder,
      // with a key value (second), which is passed to the button. For example, (GamepadKey.A, v)
      // is constrained by refJoyMiAImageId and shows v.
      uiState.keyChangeList.forEach { value ->
        val modifier = Modifier.run {
          // The safe call yields null when no device is connected, and null is not equal to
          // "2000", so that case takes the else branch. This branch constrains only A, B and the
          // four directions.
          if (CommonBluetoothManager.currentConnectedDevice?.pid == "2000") {
            when (value.first) {
              // The constraint block is remembered with refJoyMiImageId as its key, so it is
              // rebuilt only when that reference changes.
              GamepadKey.A -> {
                //A
                return@run constrainAs(
                  refJoyMiAImageId, remember(
                    refJoyMiImageId
                  ) {
                    aConstraint(refJoyMiImageId)
                  })
              }
              
              GamepadKey.B -> {
                //B
                return@run constrainAs(
                  refJoyMiBImageId, remember(
                    refJoyMiImageId
                  ) {
                    bConstraint(refJoyMiImageId)
                  })
              }
              
              GamepadKey.Up -> {
                //up
                return@run constrainAs(
                  refJoyMiUpImageId, remember(
                    refJoyMiImageId
                  ) {
                    upConstraint(refJoyMiImageId)
                  })
              }
              
              GamepadKey.Down -> {
                //down
                return@run constrainAs(
                  refJoyMiDownImageId, remember(
                    refJoyMiImageId
                  ) {
                    downConstraint(refJoyMiImageId)
                  })
              }
              
              GamepadKey.Left -> {
                //left
                return@run constrainAs(
                  refJoyMiLeftImageId, remember(
                    refJoyMiImageId
                  ) {
                    leftConstraint(refJoyMiImageId)
                  })
              }
              
              GamepadKey.Right -> {
                //right
                return@run constrainAs(
                  refJoyMiRightImageId, remember(
                    refJoyMiImageId
                  ) {
                    rightConstraint(refJoyMiImageId)
                  })
              }
              
              else -> {
                // Keys not matched above get the bare Modifier, so the button is composed without
                // constraints and keeps the default position.
                return@run this
              }
            }
          } else {
            // This is false when no device is connected. It is passed to the A, B, X and Y
            // builders.
            val isXboxLayout = CommonBluetoothManager.currentConnectedDevice?.isXboxLayout() == true
            when (value.first) {
              // isXboxLayout is part of the remember key, so switching between layouts rebuilds
              // the A constraint instead of reusing the old one.
              GamepadKey.A -> {
                //A
                return@run constrainAs(
                  refJoyMiAImageId, remember(
                    refJoyMiImageId, isXboxLayout
                  ) {
                    aXboxConstraint(refJoyMiImageId, isXboxLayout)
                  })
              }
              
              // B follows the same rule as A: it is keyed on both the reference and the layout
              // flag.
              GamepadKey.B -> {
                //B
                return@run constrainAs(
                  refJoyMiBImageId, remember(
                    refJoyMiImageId, isXboxLayout
                  ) {
                    bXboxConstraint(refJoyMiImageId, isXboxLayout)
                  })
              }
              
              // The direction keys ignore isXboxLayout here, so their constraint blocks are keyed
              // on the picture reference alone.
              GamepadKey.Up -> {
                //up
                return@run constrainAs(
                  refJoyMiUpImageId, remember(
                    refJoyMiImageId
                  ) {
                    upAltConstraint(refJoyMiImageId)
                  })
              }
              
              GamepadKey.Down -> {
                //down
                return@run constrainAs(
                  refJoyMiDownImageId, remember(
                    refJoyMiImageId
                  ) {
                    downAltConstraint(refJoyMiImageId)
                  })
              }
              
              GamepadKey.Left -> {
                //left
                return@run constrainAs(
                  refJoyMiLeftImageId, remember(
                    refJoyMiImageId
                  ) {
                    leftAltConstraint(refJoyMiImageId)
                  })
              }
              
              GamepadKey.Right -> {
                //right
                return@run constrainAs(
                  refJoyMiRightImageId, remember(
                    refJoyMiImageId
                  ) {
                    rightAltConstraint(refJoyMiImageId)
                  })
              }
              
              // X and Y depend on the layout flag, as A and B do.
              GamepadKey.X -> {
                //X
                return@run constrainAs(
                  refJoyMileXImageId, remember(
                    refJoyMiImageId, isXboxLayout
                  ) {
                    xConstraint(refJoyMiImageId, isXboxLayout)
                  })
              }
              
              GamepadKey.Y -> {
                //Y
                return@run constrainAs(
                  refJoyMiYImageId, remember(
                    refJoyMiImageId, isXboxLayout
                  ) {
                    yConstraint(refJoyMiImageId, isXboxLayout)
                  })
              }
              
              // The shoulder, trigger, system and stick keys from here down take only the picture
              // reference. Each uses its own "Alt" builder.
              GamepadKey.L1 -> {
                //L1
                return@run constrainAs(
                  refJoyMiL1ImageId, remember(
                    refJoyMiImageId
                  ) {
                    l1AltConstraint(refJoyMiImageId)
                  })
              }
              
              GamepadKey.L2 -> {
                //L2
                return@run constrainAs(
                  refJoyMiL2ImageId, remember(
                    refJoyMiImageId
                  ) {
                    l2AltConstraint(refJoyMiImageId)
                  })
              }
              
              GamepadKey.R1 -> {
                //R1
                return@run constrainAs(
                  refJoyMiR1ImageId, remember(
                    refJoyMiImageId
                  ) {
                    r1AltConstraint(refJoyMiImageId)
                  })
              }
              
              GamepadKey.R2 -> {
                //R2
                return@run constrainAs(
                  refJoyMiR2ImageId, remember(
                    refJoyMiImageId
                  ) {
                    r2AltConstraint(refJoyMiImageId)
                  })
              }
              
              // Minus is bound to refJoyMiReduceImageId.
              GamepadKey.Minus -> {
                //-
                return@run constrainAs(
                  refJoyMiReduceImageId, remember(
                    refJoyMiImageId
                  ) {
                    minusAltConstraint(refJoyMiImageId)
                  })
              }
              
              GamepadKey.Plus -> {
                //+
                return@run constrainAs(
                  refJoyMiPlusImageId, remember(
                    refJoyMiImageId
                  ) {
                    plusAltConstraint(refJoyMiImageId)
                  })
              }
              
              GamepadKey.CAP -> {
                //CAP
                return@run constrainAs(
                  refJoyMiCapImageId, remember(
                    refJoyMiImageId
                  ) {
                    capAltConstraint(refJoyMiImageId)
                  })
              }
              
              GamepadKey.Home -> {
                //Home
                return@run constrainAs(
                  refJoyMiHomeImageId, remember(
                    refJoyMiImageId
                  ) {
                    homeAltConstraint(refJoyMiImageId)
                  })
              }
              
              GamepadKey.M1 -> {
                //M1
                return@run constrainAs(
                  refJoyMiM1ImageId, remember(
                    refJoyMiImageId
                  ) {
                    m1AltConstraint(refJoyMiImageId)
                  })
              }
              
              // The stick-press keys R3 and L3 close the list. This branch covers all 19 keys that
              // have a reference.
              GamepadKey.R3 -> {
                //R3
                return@run constrainAs(
                  refJoyMiR3ImageId, remember(
                    refJoyMiImageId
                  ) {
                    r3AltConstraint(refJoyMiImageId)
                  })
              }
              
              GamepadKey.L3 -> {
                //L3
                return@run constrainAs(
                  refJoyMiL3ImageId, remember(
                    refJoyMiImageId
                  ) {
                    l3AltConstraint(refJoyMiImageId)
                  })
              }
              
              else -> {
                // Any key not matched above gets the bare Modifier, as in the "2000" branch.
                return@run this
              }
            }
          }
        }.onGloballyPositioned(
          remember<(LayoutCoordinates) -> kotlin.Unit>(
            value
          ) {
            {
              // Replaces the map with a new instance that has the same entries. The callback is
              // remembered per entry, so a new one is made only when value changes.
              magneticList.value = magneticList.value.toMutableMap()
            }
          })
        // onClick is remembered with the callback and the entry as keys, so it is recreated only
        // when either of them changes. A click passes just the GamepadKey (value.first) to
        // onClickGamepadKey.
        GamepadKeyButton(
          modifier = modifier,
          gamepadKey = value.first,
          keyValue = value.second,
          onClick = remember(onClickGamepadKey, value) { { onClickGamepadKey(value.first) } },
        )
      }
    }
    
    // SideEffect runs after each successful composition of this content. Its block is remembered
    // with scope and channel as keys.
    SideEffect(remember(scope, channel) {
      {
      }
    })
  }
}
