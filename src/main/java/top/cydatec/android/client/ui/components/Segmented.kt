/*
 * Draws a row of selectable segments with a raised indicator box behind the one whose value equals
 * value. Each item reports its measured width, height and left edge into a shared list during
 * layout, and the selected entry of that list drives the indicator's left offset, width and
 * height. A tap calls onChange with the tapped option, but the selection only moves when the
 * caller passes a new value back in, because no selection is stored here. SegmentedSimple wraps
 * plain strings in models and unwraps the value for its own callback.
 */
package top.cydatec.android.client.ui.components

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalAbsoluteElevation
import androidx.compose.material.LocalElevationOverlay
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

/***
 * @param onChange called with the value of the selected option.
 */
@Composable
fun SegmentedSimple(
  modifier: Modifier = Modifier,
  options: List<String> = emptyList(),
  value: String,
  needAnimation: Boolean = false,
  block: Boolean = false,
  activeTextStyle: TextStyle = MaterialTheme.typography.body2,
  normalTextStyle: TextStyle = activeTextStyle
    .copy(
      color = activeTextStyle
        .color
        .copy(alpha = ContentAlpha.medium)
    ),
  onChange: (value: String) -> Unit
) {
  // Each string becomes a model built from the same string twice, so the text shown and the value
  // compared against value are identical.
  Segmented(
    modifier,
    options.map { SegmentedModel(it, it) },
    value,
    needAnimation,
    block,
    activeTextStyle,
    normalTextStyle
  ) {
    // Only the value string of the tapped model reaches the caller.
    onChange(it.value)
  }
}

/***
 * Segmented is a component for togglable options.
 */
@Composable
fun Segmented(
  modifier: Modifier = Modifier,
  options: List<SegmentedModel> = emptyList(),
  value: String,
  needAnimation: Boolean = false,
  block: Boolean = false,
  activeTextStyle: TextStyle = MaterialTheme.typography.body2,
  normalTextStyle: TextStyle = activeTextStyle
    .copy(
      color = activeTextStyle
        .color
        .copy(alpha = ContentAlpha.medium)
    ),
  backgroundColor: Color = MaterialTheme.colors.surface,
  onChange: (it: SegmentedModel) -> Unit
) {
  // indexOfFirst gives -1 when no option matches value, so no item is styled active and the
  // indicator lookup below falls back to zero size.
  val selectIndex by remember(options, value) {
    derivedStateOf { options.indexOfFirst { (it.value) == value } }
  }
  // Each entry is (width, height, left) in pixels, filled by the items' onGloballyPositioned
  // callbacks in option order.
  val itemRectList = remember { mutableStateOf(mutableListOf<Triple<Float, Float, Float>>()) }
  // The list is filled in place, so this block is recomputed when selectIndex changes. With
  // selectIndex -1, getOrElse returns all zeros and the indicator collapses to nothing.
  val selectSize = remember(itemRectList.value, selectIndex) {
    mutableStateOf(
      if (itemRectList.value.isEmpty()) {
        Triple(0f, 0f, 0f)
      } else {
        itemRectList.value.getOrElse(selectIndex) { Triple(0f, 0f, 0f) }
      }
    )
  }
  // Runs once after the first composition and copies the selected item's rectangle into selectSize
  // if it has already been measured.
  LaunchedEffect(Unit) {
    itemRectList.value.getOrNull(selectIndex)?.let { selectSize.value = it }
  }
  // The left edge is the third field. With needAnimation false, snap makes the indicator jump to
  // the new item instead of sliding.
  val animatedLeft by animateFloatAsState(
    selectSize.value.third,
    if (needAnimation) tween(easing = FastOutSlowInEasing) else snap(), label = ""
  )
  // The width is the first field and uses the same animation choice as the left edge.
  val animatedWidth by animateFloatAsState(
    selectSize.value.first,
    if (needAnimation) tween(easing = FastOutSlowInEasing) else snap(), label = ""
  )
  // The height is taken straight from the second field and is not animated.
  val height = remember(selectSize.value) { mutableFloatStateOf(selectSize.value.second) }
  // The container is tinted with the theme's elevation overlay at one step above the current
  // elevation. In a light theme with no overlay, this is just backgroundColor.
  Box(
    modifier = modifier
      .background(
        calculateForegroundColor(backgroundColor, LocalAbsoluteElevation.current + 1.dp)
          .compositeOver(backgroundColor),
        RoundedCornerShape(2.dp)
      )
      .then(if (block) Modifier.fillMaxWidth() else Modifier)
  ) {
    //region Indicator
    val density = LocalDensity.current
    // The density converts the pixel measurements into the dp that size expects.
    with(density) {
      // The box is sized to the selected item, inset by 2dp of padding, and shifted right by
      // animatedLeft pixels. For example, an item at left 120px with width 80px gives an 80px-wide
      // box offset by 120px.
      Box(
        Modifier
          .size(
            DpSize(
              (animatedWidth).toDp(),
              (height.floatValue).toDp()
            )
          )
          .padding(2.dp)
          .offset { IntOffset(animatedLeft.toInt(), 0) }
          .shadow(2.dp)
          .background(MaterialTheme.colors.surface, RoundedCornerShape(2.dp))
          .animateContentSize()
      ) {}
    }
    //endregion
    //region SegmentedItem
    Row(
      modifier = Modifier.zIndex(1f)
    ) {
      // In block mode each item gets weight 1f, so all items share the width equally.
      for (index in options.indices) {
        val option = options[index]
        // A null disabled flag counts as enabled.
        val disabled = option.disabled == true
        // Indication is set to null below, so a tap shows no ripple.
        val interactionSource = remember { MutableInteractionSource() }
        Row(
          Modifier
            .clickable(
              interactionSource = interactionSource,
              indication = null,
              enabled = !disabled,
              onClick = remember(onChange, option) { { onChange(option) } }
            )
            .onGloballyPositioned(
              remember(options, index) {
                {
                  // onGloballyPositioned comes before padding in the chain, so the recorded size
                  // includes the 11dp and 4dp padding. Recording stops once the list holds one
                  // entry per option.
                  if (itemRectList.value.size != options.size) {
                    itemRectList.value.add(
                      index,
                      Triple(
                        it.size.width.toFloat(),
                        it.size.height.toFloat(),
                        it.boundsInParent().left
                      )
                    )
                  }
                }
              }
            )
            .padding(horizontal = 11.dp, vertical = 4.dp)
            .then(if (block) Modifier.weight(1f) else Modifier),
          horizontalArrangement = Arrangement.Center,
          verticalAlignment = Alignment.CenterVertically
        ) {
          // Active and normal styles differ only through the styles passed in, which by default is
          // the medium content alpha.
          val active = index == selectIndex
          val currentTextStyle = if (active) activeTextStyle else normalTextStyle
          // An optional icon is drawn before the label inside the same centred row.
          option.icon?.invoke()
          // The fixed 26dp height with wrapContentHeight centres the text vertically. A disabled
          // option overrides only the alpha, to ContentAlpha.disabled.
          Text(
            text = option.label,
            modifier = Modifier
              .height(26.dp)
              .wrapContentHeight(),
            textAlign = TextAlign.Center,
            style = currentTextStyle.copy(
              color = currentTextStyle.color.copy(
                if (disabled) ContentAlpha.disabled else currentTextStyle.color.alpha
              )
            )
          )
        }
      }
    }
    //endregion
  }
}

// material's elevation overlay (a lighter surface in a dark theme); the background itself when there is none.
@Composable
private fun calculateForegroundColor(backgroundColor: Color, elevation: Dp): Color =
  LocalElevationOverlay.current?.apply(backgroundColor, elevation) ?: backgroundColor
