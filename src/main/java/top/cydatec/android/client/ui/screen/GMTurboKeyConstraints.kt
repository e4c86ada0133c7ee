package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

// Key places on the GM turbo picture, relative to the gamepad image box (300x190dp); shoulders
// and face buttons laid apart on it, the d-pad keys in a cross, the other keys at the places of
// the turbo picture in TurboChangeContentLayout.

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

// ZL above L in the picture's top-left corner, ZR above R in the top-right one.
internal fun ConstrainScope.constrainL1(box: ConstrainedLayoutReference) = shoulder(box, 88, true)
internal fun ConstrainScope.constrainL2(box: ConstrainedLayoutReference) = shoulder(box, 139, true)
internal fun ConstrainScope.constrainR1(box: ConstrainedLayoutReference) = shoulder(box, 88, false)
internal fun ConstrainScope.constrainR2(box: ConstrainedLayoutReference) = shoulder(box, 139, false)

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
    linkTo(start = box.start, end = box.end, startMargin = (-201).dp)
    keySize(67)
}

internal fun ConstrainScope.constrainRight(box: ConstrainedLayoutReference) {
    top.linkTo(box.top, 192.dp)
    linkTo(start = box.start, end = box.end, startMargin = 67.dp)
    keySize(67)
}

// Face buttons: Xbox pads get 81dp buttons, others 64dp, in a row under the shoulders, each in its
// own column: X, Y, A, B from the left (Y, X, B, A on Xbox pads), as the ZX turbo tab orders them.
private fun ConstrainScope.faceKey(box: ConstrainedLayoutReference, xboxColumn: Int, otherColumn: Int, isXbox: Boolean) {
    val size = if (isXbox) 81 else 64
    top.linkTo(box.top, 106.dp)
    start.linkTo(box.start, (4 + (if (isXbox) xboxColumn else otherColumn) * (size + 4)).dp)
    keySize(size)
}

internal fun ConstrainScope.constrainKeyA(box: ConstrainedLayoutReference, isXbox: Boolean) = faceKey(box, 3, 2, isXbox)
internal fun ConstrainScope.constrainKeyB(box: ConstrainedLayoutReference, isXbox: Boolean) = faceKey(box, 2, 3, isXbox)
internal fun ConstrainScope.constrainKeyX(box: ConstrainedLayoutReference, isXbox: Boolean) = faceKey(box, 1, 0, isXbox)
internal fun ConstrainScope.constrainKeyY(box: ConstrainedLayoutReference, isXbox: Boolean) = faceKey(box, 0, 1, isXbox)
