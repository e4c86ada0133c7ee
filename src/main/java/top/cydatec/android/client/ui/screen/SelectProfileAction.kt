package top.cydatec.android.client.ui.screen

import top.cydatec.android.client.data.model.GamepadProfile

/**
 * Callback that selects a profile when the card is clicked.
 */
internal class SelectProfileAction(
    private val onClickProfile: (String) -> Unit,
    private val profile: GamepadProfile,
) : () -> Unit {
    /**
     * Passes only the profile's id, never the profile object itself.
     */
    override fun invoke() {
        onClickProfile(profile.id)
    }
}
