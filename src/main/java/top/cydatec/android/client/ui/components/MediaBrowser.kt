/*
 * Shows a full-screen black overlay that pages horizontally through media items, with close, save
 * and share buttons on top. Images appear in a zoomable view and videos in a stream player.
 * rememberMediaBrowserState builds a pager state and wraps it once in a MediaBrowserState.
 * MediaBrowser draws nothing unless that state reports it is open, and it fetches each page's item
 * lazily through mediaLoader. The zoom flag reported by images turns off swiping, so pinch and pan
 * gestures do not change the page.
 */
package top.cydatec.android.client.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import top.cydatec.android.client.R

@Composable
fun rememberMediaBrowserState(
    pageCount: Int,
    initialPage: Int = 0,
): MediaBrowserState {
    // The pager state is remembered across recompositions, so initialPage only takes effect the
    // first time it is created.
    val pagerState = rememberPagerState(
        initialPage = initialPage,
        pageCount = { pageCount }
    )
    // 读取当前页，使此处在翻页时重组
    pagerState.currentPage
    // The remember call has no keys, so the wrapper is built only once and keeps this first
    // pagerState instance for as long as it stays in the composition.
    return remember { MediaBrowserState(pagerState = pagerState) }
}

/**
 * 沉浸式媒体浏览器
 *
 * @param state MediaBrowserState 实例
 * @param mediaLoader 根据索引返回对应的媒体项
 * @param modifier Modifier
 * @param onShareMedia 用户点击分享时回调
 * @param onSaveMedia 用户点击保存时回调
 * @param onDismiss 用户按返回键关闭浏览器时回调
 */
@ExperimentalFoundationApi
@Composable
fun MediaBrowser(
    state: MediaBrowserState,
    mediaLoader: (index: Int) -> MediaItem,
    modifier: Modifier = Modifier,
    onShareMedia: (MediaItem) -> Unit = {},
    onSaveMedia: (MediaItem) -> Unit = {},
    onDismiss: () -> Unit = {},
) {
    // Returning here leaves the zoomed slot below out of the composition, so that value is
    // discarded while closed and a reopened browser starts unzoomed.
    if (!state.isOpen) return

    // 媒体缩放状态
    var zoomed by remember { mutableStateOf(false) }

    // The check above already returned when the browser is closed, so this handler is active
    // whenever it is shown. The back key closes the state first and then calls onDismiss.
    BackHandler(enabled = state.isOpen) {
        state.close()
        onDismiss()
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)

    ) {

        // One zoomed flag is shared by all pages and set by whichever image last reported a
        // change. While it is true, swipes go to that image's pan instead of turning the page.
        HorizontalPager(
            state = state.pagerState,
            modifier = Modifier.fillMaxSize(),
            userScrollEnabled = !zoomed
        ) { page ->

            val media = mediaLoader.invoke(page)

            // An item whose type is neither "image" nor "video" produces an empty black page, as
            // the preview's blank item does.
            when (media.type) {

                "image" -> {
                    ZoomableImage(
                        dataUrl = media.url,
                        onZoomStatus = { status ->
                            zoomed = status
                        }
                    )
                }

                "video" -> {
                    StreamVideoPlayer(media.url)
                }

            }
        }

        // 顶部关闭按钮
        Box(
            modifier = Modifier
                .padding(
                    start = 20.dp,
                    top = 60.dp
                )
                .size(40.dp)
                .clickable {
                    // This button only closes the state. Unlike the back key, it does not call
                    // onDismiss.
                    state.close()
                }
        ) {
            Image(
                painter = painterResource(R.drawable.ic_setting_sheet_close),
                contentDescription = null,
                colorFilter = ColorFilter.tint(Color.White)
            )
        }

        // 右下角功能区
        Row(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .navigationBarsPadding()
                .padding(
                    end = 20.dp,
                    bottom = 80.dp
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Image(
                painter = painterResource(R.drawable.ic_album_download),
                contentDescription = null,
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(color = Color.DarkGray)
                    .clickable {
                        // The item is fetched again at click time using state.currentPage, so the
                        // callback gets whichever page is current when tapped. Share below works
                        // the same way.
                        onSaveMedia(mediaLoader.invoke(state.currentPage))
                    },
                contentScale = ContentScale.Inside,
                colorFilter = ColorFilter.tint(Color.White)
            )

            Spacer(modifier = Modifier.width(10.dp))

            Image(
                painter = painterResource(R.drawable.ic_album_share),
                contentDescription = null,
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(color = Color.DarkGray)
                    .clickable {
                        onShareMedia(mediaLoader.invoke(state.currentPage))
                    },
                contentScale = ContentScale.Inside,
                colorFilter = ColorFilter.tint(Color.White)
            )
        }

    }
}

/**
 * The preview opens a one-page state with a blank item, so only the black backdrop and the overlay
 * buttons render.
 */
@ExperimentalFoundationApi
@Preview
@Composable
fun MediaBrowserPreview() {
    val state = rememberMediaBrowserState(1)
    state.open()
    MediaBrowser(
        state = state,
        mediaLoader = { MediaItem("", "", "") }
    )
}
