package top.cydatec.android.client.ui.screen

import android.content.Context
import top.cydatec.android.client.ui.components.MediaItem
import top.cydatec.android.client.ui.viewmodel.RemoteAlbumViewModel

private fun saveMediaItem(viewModel: RemoteAlbumViewModel, context: Context, item: MediaItem) {
    // Only the item's url and fileName are passed; other fields are ignored.
    viewModel.saveToAlbum(
        context = context,
        url = item.url,
        fileName = item.fileName
    )
}
