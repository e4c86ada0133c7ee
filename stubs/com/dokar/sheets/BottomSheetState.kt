// Stand-in for the public library com.dokar.sheets (io.github.dokar3:sheets, not served here): the sheet state the project's callers use; m3.BottomSheet shows the sheet while it is expanded.
package com.dokar.sheets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.flow.first

@Stable
class BottomSheetState {
    internal var expanded by mutableStateOf(false)

    // True while m3.BottomSheet shows the sheet, until its hide animation has ended.
    internal var visible by mutableStateOf(false)

    suspend fun expand() {
        expanded = true
    }

    // Returns once the sheet has left the screen.
    suspend fun collapse() {
        expanded = false
        snapshotFlow { visible }.first { !it }
    }
}

@Composable
fun rememberBottomSheetState(): BottomSheetState = remember { BottomSheetState() }

class SheetBehaviors internal constructor(
    val navigationBarColor: Color,
    val lightNavigationBar: Boolean,
)
