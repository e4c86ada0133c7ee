package top.cydatec.android.client.ui.components

import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.net.toUri

/**
 * Plays the video at url as a stream, with the platform's play/pause/seek controls; playback
 * stops when the page leaves the composition.
 */
@Composable
fun StreamVideoPlayer(url: String, modifier: Modifier = Modifier) {
    AndroidView(
        factory = { context ->
            VideoView(context).apply {
                setMediaController(MediaController(context).also { it.setAnchorView(this) })
                setVideoURI(url.toUri())
                setOnPreparedListener { start() }
            }
        },
        onRelease = { it.stopPlayback() },
        modifier = modifier.fillMaxSize(),
    )
}
