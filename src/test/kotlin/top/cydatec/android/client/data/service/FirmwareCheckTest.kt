/*
 * Checks the firmware-update endpoint end to end. ApiService, reached through RetrofitInstance, is
 * asked about an MTD pad at version 1.2.3, and the answer from StandInServers must offer 1.2.4.
 * The image at the returned download URL must then parse as an MTD OTA image whose header matches
 * the requested vendor, product and version.
 */
package top.cydatec.android.client.data.service

import android.app.Application
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import server.StandInServers
import top.cydatec.android.client.data.MTDOTAFirmwareImage

// The check runs through ApiService directly.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FirmwareCheckTest {
    private val servers = StandInServers.start()

    @After
    fun stop() = servers.stop()

    @Test
    fun olderMtdFirmwareIsOfferedTheNewerImage() = runBlocking {
        // The MTD path sends the advertisement's vid/pid as "%04x" and the OTA version string.
        val info = RetrofitInstance.api.checkDeviceFirmwareUpdate("0553", "2001", "1.2.3").body()!!
        assertTrue(info.hasUpdate)
        assertEquals("1.2.4", info.latestVersion)
        // readBytes fetches the image from the returned URL, so an unreachable download URL fails
        // here, before any header field is compared.
        val image = MTDOTAFirmwareImage.parse(URL(info.downloadUrl).readBytes())
        // The query strings "0553" and "2001" must come back as 0x0553 and 0x2001 in the parsed
        // header, with model 1.
        assertEquals(listOf(0x0553, 0x2001, 1), listOf(image.vendorID, image.productID, image.model))
        assertEquals("1.2.4", image.versionString)
    }
}
