/*
 * Checks that MTDGamepadSettingsViewModel sends the OFF RGB mode when the light brightness is
 * zero. A SimulatedMTDGamepad is linked in through MTDSimulatorLink, and MTDManager connects to
 * it. The view model then loads the light data, is given brightness 0 and applies it. Afterwards
 * the mode is read back from MTDManager. Every wait drives Robolectric's main looper by hand.
 */
package top.cydatec.android.client.ui.viewmodel

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sim.mtd.SimulatedMTDGamepad
import top.cydatec.android.client.data.MTDManager
import top.cydatec.android.client.data.MTDRGBMode
import top.cydatec.android.client.data.MTDSimulatorLink
import top.cydatec.android.client.data.model.Device
import top.cydatec.android.client.data.repositories.ProductRepository

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class MTDGamepadSettingsViewModelTest {
    /**
     * MTDManager is used without an instance, so its connection would outlive this test unless it
     * is dropped here.
     */
    @After
    fun disconnect() = MTDManager.disconnectDevice()

    // MTD RGB: a brightness of zero is applied as the device's OFF mode, whatever mode is selected.
    @Test
    fun zeroBrightnessIsAppliedAsLightsOff() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        MTDSimulatorLink.install(context, SimulatedMTDGamepad())
        val device = Device(name = "MTD Pro", image = "", desc = "", vid = "0553", pid = "2001", platform = "mtd")
        MTDManager.scanAndConnectDevice(context, device, scanFinished = {}, scanFailed = {})
        val looper = shadowOf(Looper.getMainLooper())
        // Runs what the connect posted to the main looper before the view model is built.
        looper.idle()

        val viewModel = MTDGamepadSettingsViewModel(ProductRepository(context))
        // Advances looper time in 10 ms steps with no upper bound, so the test never ends if light
        // data never arrives.
        while (viewModel.lightUIState.value.lightData == null) looper.idleFor(java.time.Duration.ofMillis(10))
        viewModel.updateLightBrightnessValue(0)
        val job = viewModel.applyLightSettings()
        while (!job.isCompleted) looper.idleFor(java.time.Duration.ofMillis(10))

        assertEquals(MTDRGBMode.OFF, runBlocking { MTDManager.getRGB() }.mode)
    }
}
