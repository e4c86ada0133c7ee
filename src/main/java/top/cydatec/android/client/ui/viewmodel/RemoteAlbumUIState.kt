/*
 * Holds the remote album screen's state: device and file list, tip and optional title, loading
 * flag, media download progress and a file path to open initially.
 */
package top.cydatec.android.client.ui.viewmodel

import top.cydatec.android.client.data.model.AlbumFileList
import top.cydatec.android.client.data.model.RemoteDevice

data class RemoteAlbumUIState(
    var showBackButton: Boolean = false,

    var remoteDevice: RemoteDevice? = null,
    var albumFileList: AlbumFileList? = null,

    var tipText: String = "",
    var titleText: String? = null,
    var isLoading: Boolean = false,
    var mediaDownloadProgress:Int = 0,

    var initOpenFilePath:String = ""
)
