package top.cydatec.android.client.ui.screen

import top.cydatec.android.client.ui.viewmodel.HomeViewModel

/**
 * Usable wherever an (Int) -> Unit callback is expected; mode forwarded unchanged.
 */
private class JoyMiV2ModeSwitcher(
    private val viewModel: HomeViewModel
) : (Int) -> Unit {
    override fun invoke(mode: Int) {
        viewModel.switchJoyMiV2Mode(mode)
    }
}
