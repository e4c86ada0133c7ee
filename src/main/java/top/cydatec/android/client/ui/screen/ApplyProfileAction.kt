package top.cydatec.android.client.ui.screen

import android.content.Context
import top.cydatec.android.client.data.model.GamepadProfile
import top.cydatec.android.client.ui.viewmodel.GamepadProfileViewModel

/**
 * Callback that applies this saved profile to the device.
 *
 * The ViewModel's success/failure result is shown as a toast.
 */
internal class ApplyProfileAction(
    private val viewModel: GamepadProfileViewModel,
    private val profile: GamepadProfile,
    private val applySuccessText: String,
    private val applyFailText: String,
    private val context: Context,
) : () -> Unit {
    /**
     * Only the id goes to the ViewModel. The toast callback captures the context and both texts,
     * so they stay referenced until the ViewModel reports a result.
     */
    override fun invoke() {
        viewModel.applyProfileToDevice(
            profile.id,
            ApplyResultToast(
                applySuccessText = applySuccessText,
                applyFailText = applyFailText,
                context = context,
            ),
        )
    }
}
