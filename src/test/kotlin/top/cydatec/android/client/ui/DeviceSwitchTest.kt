/*
 * Drives the app from MainActivity with a ZX pad already connected through connectZX. It picks a
 * different product in the device catalogue, then waits until BleManager reports no connection, so
 * switching devices must close the old Bluetooth link.
 */
package top.cydatec.android.client.ui

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import top.cydatec.android.client.data.BleManager

/** The app from its launcher activity with a gamepad connected (a class of its own: the connection managers are process-wide). */
@RunWith(AndroidJUnit4::class)
class DeviceSwitchTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun anotherDevicePickedInTheCatalogueDropsTheOldLink() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val servers = connectZX(context)
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use {
            // The main clock is advanced by hand, so the splash delay passes without real waiting
            // and the privacy dialog is up for the next tap.
            compose.mainClock.advanceTimeBy(2000) // past the splash
            compose.onNodeWithText("Agree").performClick()
            compose.onNodeWithText("Switch device").performClick()
            // Pocket Pro2 may sit below the visible part of the catalogue, so the scrollable list
            // is scrolled to it before the click.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("Pocket Pro2"))
            compose.onNodeWithText("Pocket Pro2").performClick()
            // The disconnect completes off the test thread, so until polls for it in real time
            // instead of asserting at once.
            until { !BleManager.isConnected }
        }
        // Stopped only after use has closed the scenario, so the app never loses its servers while
        // the activity is still running.
        servers.stop()
    }
}
