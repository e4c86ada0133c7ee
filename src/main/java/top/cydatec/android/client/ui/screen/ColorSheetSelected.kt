/*
 * Handles a picked color by storing it in the view model as the light color, then collapsing the
 * sheet.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.graphics.Color
import com.dokar.sheets.BottomSheetState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.cydatec.android.client.ui.viewmodel.MTDGamepadSettingsViewModel

private class ColorSheetSelected(
    private val viewModel: MTDGamepadSettingsViewModel,
    private val scope: CoroutineScope,
    private val state: BottomSheetState,
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        viewModel.updateLightColorValue(color)
        // The collapse is launched in the scope because this invoke does not suspend and so cannot
        // call collapse directly.
        scope.launch { state.collapse() }
    }
}
