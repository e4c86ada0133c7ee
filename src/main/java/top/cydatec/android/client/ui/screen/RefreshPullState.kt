package top.cydatec.android.client.ui.screen

import android.content.Context
import top.cydatec.android.client.ui.viewmodel.RemoteAlbumViewModel

private fun refreshPullState(viewModel: RemoteAlbumViewModel, context: Context) {
    // Reloads whatever path the view model currently holds; no path is passed here.
    viewModel.refreshCurrentPath(context)
}
