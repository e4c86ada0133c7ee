package top.cydatec.android.client.ui.viewmodel

import org.junit.Assert.assertEquals
import org.junit.Test
import top.cydatec.android.client.data.model.DeviceInfo
import top.cydatec.android.client.data.model.DevicePlatform

class HomeDeviceIsConnectedTest {
    @Test
    fun joyMiV2AlsoNeedsItsOwnFlag() {
        // The home card shows "connected" for JoyMi V2 only once the device itself reports it; others follow the transport.
        assertEquals(false, homeDeviceIsConnected(DeviceInfo(platform = DevicePlatform.JOYMI_V2), true))
        assertEquals(true, homeDeviceIsConnected(DeviceInfo(platform = DevicePlatform.JOYMI_V2, isConnected = true), true))
        assertEquals(true, homeDeviceIsConnected(DeviceInfo(platform = DevicePlatform.ZX), true))
        assertEquals(false, homeDeviceIsConnected(null, false))
    }
}
