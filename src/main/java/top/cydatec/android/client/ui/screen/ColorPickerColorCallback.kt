/*
 * Handles a picked color by passing it to the view model and then collapsing the picker sheet.
 * Both steps run in one coroutine launched on the supplied scope.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.graphics.Color
import com.dokar.sheets.BottomSheetState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.cydatec.android.client.ui.viewmodel.GamepadSettingsViewModel

class ColorPickerColorCallback(
    private val scope: CoroutineScope,
    private val viewModel: GamepadSettingsViewModel,
    private val colorPickerSheetState: BottomSheetState
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        // invoke is not a suspend function, so a coroutine is launched here; inside it, the
        // collapse call runs only after updateLightColorValue returns.
        scope.launch {
            viewModel.updateLightColorValue(color)
            colorPickerSheetState.collapse()
        }
    }
}
