/*
 * Acts as a (Color) -> Unit callback that stores the picked color in shared state and then
 * collapses the picker sheet.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.dokar.sheets.BottomSheetState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ColorPickedHandler(
    private val scope: CoroutineScope,
    private val currentLightColorDelegate: MutableState<Color>,
    private val colorPickerSheetState: BottomSheetState
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        currentLightColorDelegate.value = color
        // collapse suspends, so it is launched in the supplied scope after the state is set.
        scope.launch { colorPickerSheetState.collapse() }
    }
}
