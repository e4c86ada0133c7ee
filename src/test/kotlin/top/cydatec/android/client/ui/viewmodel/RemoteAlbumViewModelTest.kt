/*
 * Checks that RemoteAlbumViewModel pairs using a code from the servers started for the test. It
 * must then record the PC's ID and album address and list the album's folders. NSD goes through
 * ShadowNsdManagerForStart. The servers start with each test instance and are stopped after each
 * test.
 */
package top.cydatec.android.client.ui.viewmodel

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.StandInServers
import top.cydatec.android.client.ShadowNsdManagerForStart

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowNsdManagerForStart::class])
class RemoteAlbumViewModelTest {
    private val servers = StandInServers.start()

    @After
    fun stop() = servers.stop()

    @Test
    fun pairingWithThePcCodeFindsTheCompanionAndListsItsAlbum() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val viewModel = RemoteAlbumViewModel(context, SavedStateHandle())
        viewModel.pairDevice(context, "iine://pair_device?code=${servers.newPairingCode()}")
        // pairDevice waits 3 s before discovery; the album list then comes on OkHttp's thread.
        var waits = 0
        // Each round advances looper time by 100 ms and sleeps 20 ms of real time for the other
        // thread. At most 100 rounds give 10 s of looper time, well past the 3 s wait. Then the
        // assertions report what is missing.
        while (viewModel.uiState.value.albumFileList == null && waits++ < 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        val state = viewModel.uiState.value
        assertEquals(servers.pcID(), state.remoteDevice?.deviceID)
        assertEquals(servers.albumAddress(), state.remoteDevice?.lastConnectedURL)
        assertEquals(listOf("Captures", "Screenshots"), state.albumFileList?.files?.map { it.fileName })
    }
}
