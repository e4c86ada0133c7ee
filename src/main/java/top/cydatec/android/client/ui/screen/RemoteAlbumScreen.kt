/*
 * Shows a remote device's album as a two-column grid with pull-to-refresh, and opens media entries
 * in a full-screen pager browser. RemoteAlbumScreen collects the view model's UI state and filters
 * out folders (fileType 0) to build the pager's list. Grid clicks are routed by type: folders go
 * to the caller's onClickItem, while media files set currentPageIndex, open the browser and scroll
 * it. The grid shows the unfiltered files, so a page index is found by looking the file up in the
 * filtered list rather than by its grid position. Refresh, share and save are forwarded to the
 * view model from coroutines on the composition's scope, and notification permissions are
 * requested when a remote device is present.
 */
package top.cydatec.android.client.ui.screen

import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import kotlinx.coroutines.launch
import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.AlbumFile
import top.cydatec.android.client.data.model.AlbumFileList
import top.cydatec.android.client.ui.components.AppBar
import top.cydatec.android.client.ui.components.MediaBrowser
import top.cydatec.android.client.ui.components.MediaItem
import top.cydatec.android.client.ui.components.ProgressIndicator
import top.cydatec.android.client.ui.components.rememberMediaBrowserState
import top.cydatec.android.client.ui.theme.IINETheme
import top.cydatec.android.client.ui.viewmodel.RemoteAlbumViewModel
import top.cydatec.android.client.utils.PermissionUtils
import android.content.Context
import androidx.compose.runtime.MutableIntState
import top.cydatec.android.client.ui.components.MediaBrowserState
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import top.cydatec.android.client.ui.components.AlbumFileCard

@Composable
fun RemoteAlbumScreen(modifier: Modifier = Modifier,
                      navController: NavController,
                      viewModel: RemoteAlbumViewModel = hiltViewModel(),
                      onClickScan: () -> Unit = {},
                      onClickItem: (AlbumFile) -> Unit = {_ ->}) {
    // Collected with lifecycle awareness; every later read goes through state.value, so each new
    // UI state recomposes the whole screen.
    val state = viewModel.uiState.collectAsStateWithLifecycle()
    // Only media files (fileType != 0) are shown in the media browser
    val list: List<AlbumFile> = state.value.albumFileList?.files
        ?.filter { it.fileType != 0 } ?: emptyList()
    // Holds an index into the filtered list, not into the grid; it starts at 0 and survives
    // recomposition.
    val currentPageIndex = remember { mutableIntStateOf(0) }
    // Sized by the filtered list, so a folder with two images gives a browser of two pages.
    val state2 = rememberMediaBrowserState(list.size, currentPageIndex.intValue)
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val isRefreshing = state.value.isLoading
    // Remembered with scope, viewModel and context as keys so pullRefresh gets a stable callback;
    // the spinner then follows isLoading from the UI state rather than this call.
    val onRefresh: () -> Unit = remember(scope, viewModel, context) {{
        scope.launch {refreshPullState(viewModel, context)}
    }}
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isRefreshing, onRefresh = onRefresh)
    // Keyed only on initOpenFilePath, so it reruns when that path changes, not when the list
    // reloads; the position is searched in the filtered list because that is what the pager pages
    // through.
    LaunchedEffect(state.value.initOpenFilePath) {
        if (state.value.initOpenFilePath.isNotEmpty()) {
            val index = list.indexOfFirst {it.filePath == state.value.initOpenFilePath}
            currentPageIndex.intValue = index
            state2.open()
            scope.launch {scrollPagerToCurrentFromMain(state2, currentPageIndex)}
        }
    }
    // The result callback stops at an empty result or at the first denied permission;
    // hasPermission is left unchanged either way.
    val permissionsLauncher = rememberLauncherForActivityResult(contract =
        ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        if (permissions.isEmpty()) {
            return@rememberLauncherForActivityResult
        }
        for (g in permissions) {
            if (!g.value) {
                return@rememberLauncherForActivityResult
            }
        }
    }
    // Checked once on first composition and remembered, so later recompositions do not recheck it.
    val hasPermission = remember {mutableStateOf(viewModel.checkNotificationPermission(context))}
    // Reruns whenever remoteDevice changes; the request is launched only when a device is set, the
    // permission is missing and the context is a ComponentActivity.
    LaunchedEffect(state.value.remoteDevice) {
        if (state.value.remoteDevice != null) {
            val ca = context as? ComponentActivity
            if (!hasPermission.value && ca != null) {
                permissionsLauncher.launch(PermissionUtils.notificationPermissions())
            }
        }
    }
    IINETheme {
        Column(modifier.fillMaxSize().background(Color(0xFFF5F5F5))) {
            // The trailing lambda is the back action, which pops the navigation back stack; the
            // scan icon appears only when no back button is shown.
            AppBar(
                title = state.value.titleText
                    ?: stringResource(id = R.string.title_remote_album),
                containerColor = Color(0xFFF5F5F5),
                showBackButton = state.value.showBackButton,
                actions = {
                    if (!state.value.showBackButton) {
                        Box(modifier = Modifier.clickable { onClickScan() }) {
                            Image(
                                painter = painterResource(id = R.drawable.ic_profile_scan),
                                contentDescription = null,
                                modifier = Modifier.padding(15.dp)
                            )
                        }
                    }
                }
            ) { navController.popBackStack() }
            // Children stack in order: tip text, grid, then the refresh indicator on top. Pull
            // gestures on the grid drive pullRefreshState.
            Box(modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFF5F5F5))
                .pullRefresh(pullRefreshState)) {
                if (state.value.tipText.isNotEmpty()) {
                    Text(text = state.value.tipText,
                        color = Color(0xFF666666),
                        modifier = Modifier.align(Alignment.Center))
                }
                // Folders go to onClickItem, media files open in the browser
                val onItemClick: (AlbumFile) -> Unit = remember(onClickItem,
                    list, state2, scope) {{
                    if (it.fileType == 0) {
                        onClickItem(it)
                    } else {
                        // Uses AlbumFile equality to find the tapped file in the filtered list.
                        // For files [folder, imgA, imgB], tapping imgB at grid index 2 gives page
                        // 1.
                        currentPageIndex.intValue = list.indexOf(it)
                        state2.open()
                        scope.launch {scrollPagerToCurrent(state2, currentPageIndex)}
                    }
                }}
                // Receives the full file list including folders, unlike the pager.
                RemoteAlbumList(albumFileList = state.value.albumFileList, onClickItem = onItemClick)
                PullRefreshIndicator(refreshing = state.value.isLoading,
                    state = pullRefreshState,
                    modifier = Modifier.align(Alignment.TopCenter),
                    contentColor = Color(0xFFEC2333))
            }
        }
        // Maps a pager index to a MediaItem; fileType 1 becomes "image" and any other non-zero
        // type becomes "video".
        val getItem = remember(list) {{ index: Int->
            MediaItem(url = list[index].fileUrl,
                type = if (list[index].fileType == 1) "image" else "video",
                fileName = list[index].fileName)
        }}
        val onMediaItemAction: (MediaItem) -> Unit = remember(scope, viewModel, context) {{ mediaItem: MediaItem ->
            scope.launch {shareMediaItem(viewModel, context, mediaItem)}
        }}
        val onMediaItemSecondaryAction: (MediaItem) -> Unit = remember(scope, viewModel, context) {{ mediaItem: MediaItem ->
            scope.launch {saveMediaItem(viewModel, context, mediaItem)}
        }}
        // Dismissing launches close on the screen's scope, leaving currentPageIndex as it was.
        val onMediaAction: () -> Unit = remember(scope) {{ scope.launch{state2.close()} }}
        MediaBrowser(
            state = state2,
            mediaLoader = getItem,
            modifier = modifier,
            onShareMedia = onMediaItemAction,
            onSaveMedia = onMediaItemSecondaryAction,
            onDismiss = onMediaAction
        )
        // Visible only while progress is between 1 and 99 inclusive, so 0 and 100 both hide it; a
        // value of 45 shows "45%".
        ProgressIndicator(visible = state.value.mediaDownloadProgress in 1..<100,
            state = state.value.mediaDownloadProgress,
            message = "${state.value.mediaDownloadProgress}%")
    }
}

@Composable
fun RemoteAlbumList(modifier: Modifier = Modifier,
                    albumFileList: AlbumFileList? = null,
                    onClickItem: (AlbumFile) -> Unit = {}) {
    // A null list renders an empty grid.
    val mediaList = albumFileList?.files ?: emptyList()
    LazyVerticalGrid(columns = GridCells.Fixed(2),
        modifier = modifier.fillMaxSize()) {
        // Built each time the grid content runs, so clicks always use the current list and
        // callback.
        val itemContent = AlbumItemContent(mediaList, onClickItem)
        items(mediaList.size) { index -> itemContent(this, index) }
    }
}

@Preview
@Composable
fun RemoteAlbumScreenPreview() {
    // Builds the view model directly with the preview context and an empty SavedStateHandle
    // instead of through Hilt.
    RemoteAlbumScreen(modifier = Modifier,
        navController = NavController(LocalContext.current),
        viewModel = RemoteAlbumViewModel(LocalContext.current,
            remember { SavedStateHandle() }))
}

/**
 * Only starts the reload; progress is reported back through isLoading in the UI state.
 */
private fun refreshPullState(viewModel: RemoteAlbumViewModel, context: Context) {
    viewModel.refreshCurrentPath(context)
}

/**
 * Used by the initial-open effect after the browser has been opened with the stored index.
 */
private suspend fun scrollPagerToCurrentFromMain(
    mediaBrowserState: MediaBrowserState,
    currentPageIndex: MutableIntState
) {
    mediaBrowserState.scrollToPage(currentPageIndex.intValue)
}

/**
 * Used by the grid click path; it reads the index when the coroutine runs, after onItemClick has
 * stored it.
 */
private suspend fun scrollPagerToCurrent(
    mediaBrowserState: MediaBrowserState,
    currentPageIndex: MutableIntState
) {
    mediaBrowserState.scrollToPage(currentPageIndex.intValue)
}

/**
 * Passes only the URL and file name on; the media type is not forwarded.
 */
private fun shareMediaItem(viewModel: RemoteAlbumViewModel, context: Context, item: MediaItem) {
    viewModel.shareMedia(
        context = context,
        url = item.url,
        fileName = item.fileName
    )
}

/**
 * Like shareMediaItem, but saves the file to the device album through the view model.
 */
private fun saveMediaItem(viewModel: RemoteAlbumViewModel, context: Context, item: MediaItem) {
    viewModel.saveToAlbum(
        context = context,
        url = item.url,
        fileName = item.fileName
    )
}

/**
 * Renders one grid cell as a 200dp-tall AlbumFileCard; tapping it passes that AlbumFile, folder or
 * media, to onClickItem.
 */
private class AlbumItemContent(
    private val items: List<AlbumFile>,
    private val onClickItem: (AlbumFile) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index comes from items(mediaList.size), so it stays within the list the grid was
        // built from.
        val file = items[index]
        AlbumFileCard(
            modifier = Modifier
                .height(200.dp)
                .clickable { onClickItem(file) },
            file = file
        )
    }
}
