// Stand-in for the public library com.dokar.sheets.m3 (io.github.dokar3:sheets-m3, not served here): BottomSheet hands on to material3's ModalBottomSheet, shown while its BottomSheetState is expanded.
package com.dokar.sheets.m3

import android.app.Activity
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.core.view.WindowCompat
import com.dokar.sheets.BottomSheetState
import com.dokar.sheets.SheetBehaviors

object BottomSheetDefaults {
    // material3 draws the sheet edge to edge, so the navigation bar shows the sheet's own background;
    // navigationBarColor is kept for the callers, who pass that same color.
    fun dialogSheetBehaviors(
        navigationBarColor: Color = Color.Unspecified,
        lightNavigationBar: Boolean = false,
    ): SheetBehaviors = SheetBehaviors(navigationBarColor, lightNavigationBar)
}

@Composable
fun BottomSheet(
    state: BottomSheetState,
    modifier: Modifier = Modifier,
    skipPeeked: Boolean = false,
    backgroundColor: Color = MaterialTheme.colorScheme.surfaceContainerLow,
    behaviors: SheetBehaviors = BottomSheetDefaults.dialogSheetBehaviors(),
    dragHandle: @Composable () -> Unit = { androidx.compose.material3.BottomSheetDefaults.DragHandle() },
    content: @Composable () -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = skipPeeked)
    // The sheet stays composed after collapse() until material3 has animated it out.
    LaunchedEffect(state.expanded) {
        if (state.expanded) {
            state.visible = true
        } else if (state.visible) {
            sheetState.hide()
            state.visible = false
        }
    }
    DisposableEffect(state) {
        onDispose { state.visible = false }
    }
    if (!state.visible) return
    // The sheet's dialog window keeps the status bar icons of the screen below it.
    val view = LocalView.current
    val lightStatusBar = (view.context as? Activity)?.window
        ?.let { WindowCompat.getInsetsController(it, view).isAppearanceLightStatusBars } ?: false
    ModalBottomSheet(
        onDismissRequest = {
            state.visible = false
            state.expanded = false
        },
        modifier = modifier,
        sheetState = sheetState,
        containerColor = backgroundColor,
        dragHandle = dragHandle,
        properties = ModalBottomSheetProperties(
            isAppearanceLightStatusBars = lightStatusBar,
            isAppearanceLightNavigationBars = behaviors.lightNavigationBar,
            securePolicy = SecureFlagPolicy.Inherit,
            shouldDismissOnBackPress = true,
            shouldDismissOnClickOutside = true,
        ),
    ) {
        content()
    }
}
