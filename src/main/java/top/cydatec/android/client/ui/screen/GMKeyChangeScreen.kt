/*
 * Composable screen that lays a gamepad picture behind the key-change list and passes state and
 * clicks straight through. The Box stacks the background under a full-size Column, whose weighted,
 * scrollable inner Column holds KeyChangeContent. KeyChangeContent receives uiState, imageId and
 * onClickGamepadKey unchanged. The preview feeds a sample list of key pairs.
 */
package top.cydatec.android.client.ui.screen

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import kotlin.Pair
import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.ui.components.GamepadSettingBackground
import top.cydatec.android.client.ui.viewmodel.KeySettingState

/**
 * imageId has no default and follows a defaulted parameter, so callers must pass it by name; the
 * same id draws the background and goes to KeyChangeContent.
 */
@Composable
fun GMKeyChangeScreen(
    modifier: Modifier = Modifier,
    uiState: KeySettingState = KeySettingState(),
    @DrawableRes imageId: Int,
    onClickGamepadKey: (Pair<GamepadKey, GamepadKey>) -> Unit = {}
){
    // Children are drawn in order, so the background comes first and the Column is painted over
    // it.
    Box(
        modifier = modifier.background(Color.White).fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        //Background
        GamepadSettingBackground(imageId = imageId)
        // navigationBarsPadding keeps the list and the bottom gap out from under the system
        // navigation bar, with 20dp more below it.
        Column(modifier = Modifier.fillMaxSize().navigationBarsPadding().padding(bottom = 20.dp)) {
            // weight(1f) gives the scroll area only the height left after the fixed 10dp spacer,
            // so long content scrolls instead of pushing that gap off screen.
            Column(modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())) {
                Spacer(modifier = Modifier.weight(1f))
                KeyChangeContent(
                    modifier = Modifier.fillMaxWidth(),
                    uiState = uiState,
                    imageId = imageId,
                    onClickGamepadKey = onClickGamepadKey
                )
                Spacer(modifier = Modifier.weight(1f))
            }
            // Sits outside the scroll area, so this gap stays fixed while the list scrolls.
            Spacer(modifier = Modifier.height(10.dp))
        }
    }
}

@Preview(name = "Key_Change_BG")
@Composable
fun GMKeyChangeScreenPreview() {
    // Every sample pair repeats its key except M1 with X, which shows one entry whose two keys
    // differ.
    GMKeyChangeScreen(
        imageId = R.drawable.gamepad_1002_2016_front,
        uiState = KeySettingState(
            keyChangeList = listOf(
                Pair(GamepadKey.A, GamepadKey.A),
                Pair(GamepadKey.B, GamepadKey.B),
                Pair(GamepadKey.X, GamepadKey.X),
                Pair(GamepadKey.Y, GamepadKey.Y),
                Pair(GamepadKey.Plus, GamepadKey.Plus),
                Pair(GamepadKey.Minus, GamepadKey.Minus),
                Pair(GamepadKey.Up, GamepadKey.Up),
                Pair(GamepadKey.Down, GamepadKey.Down),
                Pair(GamepadKey.Left, GamepadKey.Left),
                Pair(GamepadKey.Right, GamepadKey.Right),
                Pair(GamepadKey.L1, GamepadKey.L1),
                Pair(GamepadKey.R1, GamepadKey.R1),
                Pair(GamepadKey.L2, GamepadKey.L2),
                Pair(GamepadKey.R2, GamepadKey.R2),
                Pair(GamepadKey.L3, GamepadKey.L3),
                Pair(GamepadKey.R3, GamepadKey.R3),
                Pair(GamepadKey.M1, GamepadKey.X),
                Pair(GamepadKey.M2, GamepadKey.M2)
            )
        )
    )
}
