/*
 * Tracks whether a media browser is open as Compose state, next to a pager whose current page it
 * exposes and whose suspending scroll must run in a coroutine.
 */
package top.cydatec.android.client.ui.components

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.mutableStateOf

class MediaBrowserState(
	val pagerState: PagerState,
	initialIsOpen: Boolean = false
) {
	/**
	 * Reading isOpen from a composable makes it recompose when open() or close() changes this
	 * value.
	 */
	private var isOpenState = mutableStateOf(initialIsOpen)
	val isOpen: Boolean get() = isOpenState.value
	val currentPage: Int get() = pagerState.currentPage
	
	private fun setOpen(value: Boolean) {
		isOpenState.value = value
	}
	
	fun open() = setOpen(true)
	fun close() = setOpen(false)
	
	suspend fun scrollToPage(page: Int) {
		pagerState.scrollToPage(page)
	}
}
