package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableIntState
import top.cydatec.android.client.ui.components.MediaBrowserState

private suspend fun scrollPagerToCurrent(
    mediaBrowserState: MediaBrowserState,
    currentPageIndex: MutableIntState
) {
    // Reads currentPageIndex once, so later changes do not redirect this scroll.
    mediaBrowserState.scrollToPage(currentPageIndex.intValue)
}
