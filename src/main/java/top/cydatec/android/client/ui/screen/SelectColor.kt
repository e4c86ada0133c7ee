/*
 * Color-pick callback that writes the chosen color into the shared MutableState and then expands
 * the color sheet.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.dokar.sheets.BottomSheetState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SelectColor(
    private val scope: CoroutineScope,
    private var selectedColor: MutableState<Color>,
    private val colorSheet: BottomSheetState,
) : (Color) -> Unit {
    override fun invoke(it: Color) {
        selectedColor.value = it
        // expand suspends, so it is launched in the scope; invoke returns before the sheet
        // finishes expanding.
        scope.launch { colorSheet.expand() }
    }
}
