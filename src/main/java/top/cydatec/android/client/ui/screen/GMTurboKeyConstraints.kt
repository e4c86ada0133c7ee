package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

// Key places on the GM turbo picture, relative to the gamepad image box; the same places as the
// turbo picture in TurboChangeContentLayout.

// The image sits at the parent's top-start corner.
internal fun ConstrainScope.constrainNoOffset() {
    top.linkTo(parent.top)
    start.linkTo(parent.start)
}

private fun ConstrainScope.keySize(size: Int) {
    height = Dimension.value(size.dp)
    width = Dimension.value(size.dp)
}

private fun ConstrainScope.shoulder(box: ConstrainedLayoutReference, bottomMargin: Int, isStart: Boolean) {
    bottom.linkTo(box.bottom, bottomMargin.dp)
    if (isStart) start.linkTo(box.start, 13.dp) else end.linkTo(box.end, 13.dp)
    height = Dimension.value(47.dp)
    width = Dimension.value(88.dp)
}

internal fun ConstrainScope.constrainL1(box: ConstrainedLayoutReference) = shoulder(box, 54, true)
internal fun ConstrainScope.constrainL2(box: ConstrainedLayoutReference) = shoulder(box, 46, true)
internal fun ConstrainScope.constrainR1(box: ConstrainedLayoutReference) = shoulder(box, 54, false)
internal fun ConstrainScope.constrainR2(box: ConstrainedLayoutReference) = shoulder(box, 46, false)

internal fun ConstrainScope.constrainL3(box: ConstrainedLayoutReference) {
    top.linkTo(box.top, 160.dp)
    start.linkTo(box.end, (-224).dp)
    height = Dimension.value(224.dp)
    width = Dimension.value(192.dp)
}

internal fun ConstrainScope.constrainR3(box: ConstrainedLayoutReference) {
    top.linkTo(box.top, 160.dp)
    end.linkTo(box.start, (-224).dp)
    height = Dimension.value(224.dp)
    width = Dimension.value(192.dp)
}

internal fun ConstrainScope.constrainMinus(box: ConstrainedLayoutReference) {
    top.linkTo(box.top, 232.dp)
    start.linkTo(box.start, 134.dp)
    keySize(32)
}

internal fun ConstrainScope.constrainPlus(box: ConstrainedLayoutReference) {
    top.linkTo(box.top, 232.dp)
    start.linkTo(box.start, 246.dp)
    keySize(32)
}

internal fun ConstrainScope.constrainUp(box: ConstrainedLayoutReference) {
    top.linkTo(box.top, 159.dp)
    linkTo(start = box.start, end = box.end, startMargin = (-67).dp)
    keySize(67)
}

internal fun ConstrainScope.constrainDown(box: ConstrainedLayoutReference) {
    top.linkTo(box.top, 226.dp)
    linkTo(start = box.start, end = box.end, startMargin = (-67).dp)
    keySize(67)
}

internal fun ConstrainScope.constrainLeft(box: ConstrainedLayoutReference) {
    top.linkTo(box.top, 192.dp)
    end.linkTo(box.end)
    keySize(67)
}

internal fun ConstrainScope.constrainRight(box: ConstrainedLayoutReference) {
    top.linkTo(box.top, 192.dp)
    start.linkTo(box.start, (-67).dp)
    keySize(67)
}

// Face buttons: Xbox pads get 81dp buttons, others 64dp, at their own heights.
private fun ConstrainScope.faceKey(box: ConstrainedLayoutReference, xboxTop: Int, otherTop: Int, isXbox: Boolean) {
    val size = if (isXbox) 81 else 64
    top.linkTo(box.top, (if (isXbox) xboxTop else otherTop).dp)
    linkTo(start = box.start, end = box.end, startMargin = (-size).dp)
    keySize(size)
}

internal fun ConstrainScope.constrainKeyA(box: ConstrainedLayoutReference, isXbox: Boolean) = faceKey(box, 20, 19, isXbox)
internal fun ConstrainScope.constrainKeyB(box: ConstrainedLayoutReference, isXbox: Boolean) = faceKey(box, 49, 45, isXbox)
internal fun ConstrainScope.constrainKeyX(box: ConstrainedLayoutReference, isXbox: Boolean) = faceKey(box, 50, 45, isXbox)
internal fun ConstrainScope.constrainKeyY(box: ConstrainedLayoutReference, isXbox: Boolean) = faceKey(box, 79, 71, isXbox)
