package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableIntState
import top.cydatec.android.client.ui.components.MediaBrowserState

private suspend fun scrollPagerToCurrentFromMain(
    mediaBrowserState: MediaBrowserState,
    currentPageIndex: MutableIntState
) {
    // The index is read once at call time, then the pager scrolls there.
    mediaBrowserState.scrollToPage(currentPageIndex.intValue)
}
