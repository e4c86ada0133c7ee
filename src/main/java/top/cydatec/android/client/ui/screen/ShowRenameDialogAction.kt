package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import top.cydatec.android.client.data.model.GamepadProfile

/**
 * Callback that opens the rename dialog for this profile.
 */
internal class ShowRenameDialogAction(
    private val profile: GamepadProfile,
    private val showRenameDialog: MutableState<GamepadProfile?>,
) : () -> Unit {
    /**
     * Writes state shared by every row, so the last row tapped replaces any earlier choice.
     */
    override fun invoke() {
        showRenameDialog.value = profile
    }
}
