package top.cydatec.android.client.ui.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
) : (LazyItemScope, Int, androidx.compose.runtime.Composer, Int) -> Unit {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: androidx.compose.runtime.Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // The low two bits carry itemScope's state from the caller. When both are zero the state
        // is unknown, so ask the composer and mark changed (0b0100) or same (0b0010).
        var dirty = if (changed and 0b0110 == 0) {
            changed or if (composer.changed(itemScope)) 0b0100 else 0b0010
        } else {
            changed
        }
        // Same two-bit check for index, in the slot above.
        if (changed and 0b00110000 == 0) {
            dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
        }
        // Skips the body when the bits mark both inputs unchanged; skipping keeps the previous
        // output.
        if (composer.shouldExecute(dirty and 0b10010011 != 0b10010010, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // Unchecked cast: items must hold only GamepadProfile or this throws
            // ClassCastException, and index must be in range.
            val profile = items[index] as GamepadProfile
            composer.startReplaceGroup(818113386)
            sourceInformation(
                composer,
                "CN(profile)*111@4678L30,112@4749L30,113@4820L30,114@4898L340,108@4506L758:JoyMiConfigManageScreen.kt#1pspy8",
            )
            // Compares ids, so only the matching row shows the applying state; a null id matches
            // no row.
            val isApplying = applyingProfileId.value == profile.id

            // Each callback is remembered and recreated only when its inputs change.
            sourceInformationMarkerStart(composer, -1359077791, "CC(remember):JoyMiConfigManageScreen.kt#9igjgp")
            // Remembered slots are read back in call order, so these four blocks must keep this
            // sequence or each would read another's value.
            val selectInvalid = composer.changed(onClickProfile) or composer.changed(profile)
            var rememberedSelect = composer.rememberedValue()
            if (selectInvalid || rememberedSelect == Composer.Empty) {
                rememberedSelect = SelectProfileAction(
                    onClickProfile = onClickProfile,
                    profile = profile,
                )
                composer.updateRememberedValue(rememberedSelect)
            }
            @Suppress("UNCHECKED_CAST")
            val onSelect = rememberedSelect as () -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, -1359075519, "CC(remember):JoyMiConfigManageScreen.kt#9igjgp")
            // Only the profile is checked, so this action keeps the dialog state it was built with
            // until the profile changes.
            val renameInvalid = composer.changed(profile)
            var rememberedRename = composer.rememberedValue()
            if (renameInvalid || rememberedRename == Composer.Empty) {
                rememberedRename = ShowRenameDialogAction(
                    profile = profile,
                    showRenameDialog = showRenameDialog,
                )
                composer.updateRememberedValue(rememberedRename)
            }
            @Suppress("UNCHECKED_CAST")
            val onRequestRename = rememberedRename as () -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, -1359073247, "CC(remember):JoyMiConfigManageScreen.kt#9igjgp")
            // As with rename, only a profile change rebuilds this action.
            val deleteInvalid = composer.changed(profile)
            var rememberedDelete = composer.rememberedValue()
            if (deleteInvalid || rememberedDelete == Composer.Empty) {
                rememberedDelete = ShowDeleteDialogAction(
                    profile = profile,
                    showDeleteDialog = showDeleteDialog,
                )
                composer.updateRememberedValue(rememberedDelete)
            }
            @Suppress("UNCHECKED_CAST")
            val onRequestDelete = rememberedDelete as () -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, -1359070441, "CC(remember):JoyMiConfigManageScreen.kt#9igjgp")
            // Instances are compared by identity, while the profile and texts are compared by
            // equality. Any change rebuilds the action with current values.
            val applyInvalid = composer.changedInstance(viewModel) or composer.changed(profile) or
                composer.changed(applySuccessText) or composer.changed(applyFailText) or
                composer.changedInstance(context)
            var rememberedApply = composer.rememberedValue()
            if (applyInvalid || rememberedApply == Composer.Empty) {
                rememberedApply = ApplyProfileAction(
                    viewModel = viewModel,
                    profile = profile,
                    applySuccessText = applySuccessText,
                    applyFailText = applyFailText,
                    context = context,
                )
                composer.updateRememberedValue(rememberedApply)
            }
            @Suppress("UNCHECKED_CAST")
            val onApply = rememberedApply as () -> Unit
            sourceInformationMarkerEnd(composer)

            // The trailing 0 passes no change info, so ProfileCard checks each argument itself.
            ProfileCard(
                profile,
                isApplying,
                onSelect,
                onRequestRename,
                onRequestDelete,
                onApply,
                composer,
                0,
            )
            // Must pair with startReplaceGroup above and close before the trace ends.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
