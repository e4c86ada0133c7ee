package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import top.cydatec.android.client.data.model.GamepadProfile

/**
 * Callback that opens the delete confirmation dialog for this profile.
 */
internal class ShowDeleteDialogAction(
    private val profile: GamepadProfile,
    private val showDeleteDialog: MutableState<GamepadProfile?>,
) : () -> Unit {
    /**
     * Every row shares this state; a later request replaces this profile as the dialog target.
     */
    override fun invoke() {
        showDeleteDialog.value = profile
    }
}
