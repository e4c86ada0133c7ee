/*
 * Renders one row of a lazy list of gamepad profiles. It casts the item at the given index to
 * GamepadProfile and passes it to ProfileCard, together with an applying flag and four callbacks.
 * Select forwards the profile id to onClickProfile. Rename and delete store the profile in the
 * shared MutableState holders. Apply asks the ViewModel to apply the profile by id and toasts the
 * result.
 */
package top.cydatec.android.client.ui.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import top.cydatec.android.client.data.model.GamepadProfile
import top.cydatec.android.client.ui.viewmodel.GamepadProfileViewModel

/**
 * Composable content for a single profile item in the lazy list.
 */
class ProfileItemContent(
    private val items: List<Any?>,
    private val onClickProfile: (String) -> Unit,
    private val viewModel: GamepadProfileViewModel,
    private val applySuccessText: String,
    private val applyFailText: String,
    private val context: Context,
    private val applyingProfileId: State<String?>,
    private val showRenameDialog: MutableState<top.cydatec.android.client.data.model.GamepadProfile?>,
    private val showDeleteDialog: MutableState<top.cydatec.android.client.data.model.GamepadProfile?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Every item at a rendered index must be a GamepadProfile, or this cast throws.
        val profile = items[index] as GamepadProfile
        // Reading the State here makes the row recompose when the applying id changes; a null id
        // marks no row as applying.
        val isApplying = applyingProfileId.value == profile.id

        // Each callback is remembered and recreated only when its inputs change.
        val onSelect = remember(onClickProfile, profile) {
            SelectProfileAction(
                onClickProfile = onClickProfile,
                profile = profile,
            )
        }

        val onRequestRename = remember(profile) {
            ShowRenameDialogAction(
                profile = profile,
                showRenameDialog = showRenameDialog,
            )
        }

        val onRequestDelete = remember(profile) {
            ShowDeleteDialogAction(
                profile = profile,
                showDeleteDialog = showDeleteDialog,
            )
        }

        // All five inputs are keys, so a changed text or context creates a new action instead of
        // keeping an outdated one.
        val onApply = remember(viewModel, profile, applySuccessText, applyFailText, context) {
            ApplyProfileAction(
                viewModel = viewModel,
                profile = profile,
                applySuccessText = applySuccessText,
                applyFailText = applyFailText,
                context = context,
            )
        }

        ProfileCard(
            profile,
            isApplying,
            onSelect,
            onRequestRename,
            onRequestDelete,
            onApply,
        )
    }
}
