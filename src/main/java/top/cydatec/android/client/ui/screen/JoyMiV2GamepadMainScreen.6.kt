package top.cydatec.android.client.ui.screen

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.dokar.sheets.BottomSheetState
import com.dokar.sheets.m3.BottomSheet
import com.dokar.sheets.m3.BottomSheetDefaults
import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.MacroProfile
import top.cydatec.android.client.ui.components.GamepadTabItem
import top.cydatec.android.client.ui.components.GamepadTabType
import top.cydatec.android.client.ui.components.bottomsheets.MacroProfileShareSheet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun JoyMiV2MacroProfileShareBottomSheet(
    state: BottomSheetState,
    profile: MacroProfile,
    scope: CoroutineScope
) {
    // White navigation bar with light icons to match the sheet background
    val shareSheetBehaviors = BottomSheetDefaults.dialogSheetBehaviors(
        lightNavigationBar = true,
        navigationBarColor = Color.White
    )
    // skipPeeked makes the sheet open straight to full height with no peek stop, and the empty
    // dragHandle draws no handle.
    BottomSheet(
        state = state,
        skipPeeked = true,
        backgroundColor = Color.White,
        behaviors = shareSheetBehaviors,
        dragHandle = {}
    ) {
        // Closing collapses the sheet through the caller's scope, so the collapse is launched from
        // the click callback rather than run inside it.
        MacroProfileShareSheet(
            profile = profile,
            onClose = { scope.launch { state.collapse() } }
        )
    }
}

/**
 * List order is the tab order shown, eight tabs in all; TOUCH reuses the KEY icon. Labels are
 * resolved from context when called, so call again after a locale change.
 */
fun getJoyMiV2GamepadFeatures(context: Context): List<GamepadTabItem> = listOf(
    GamepadTabItem(context.getString(R.string.text_tab_change_key), R.drawable.ic_configure_tabbar_key, GamepadTabType.KEY),
    GamepadTabItem(context.getString(R.string.text_tab_keyboard), R.drawable.ic_configure_tabbar_keyboard, GamepadTabType.KEYBOARD),
    GamepadTabItem(context.getString(R.string.text_tab_mouse), R.drawable.ic_configure_tabbar_mouse, GamepadTabType.MOUSE),
    GamepadTabItem(context.getString(R.string.text_tab_media_key), R.drawable.ic_configure_tabbar_media, GamepadTabType.FUNCTION),
    GamepadTabItem(context.getString(R.string.text_tab_touch), R.drawable.ic_configure_tabbar_key, GamepadTabType.TOUCH),
    GamepadTabItem(context.getString(R.string.text_tab_joystick), R.drawable.ic_configure_tabbar_joystick, GamepadTabType.JOYSTICK),
    GamepadTabItem(context.getString(R.string.text_tab_macro), R.drawable.ic_configure_tabbar_macro, GamepadTabType.MACRO),
    GamepadTabItem(context.getString(R.string.text_tab_other), R.drawable.ic_configure_tabbar_other, GamepadTabType.OTHERS)
)
