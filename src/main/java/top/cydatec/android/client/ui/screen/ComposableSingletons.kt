/*
 * Supplies fixed text labels for the JoyMi test screen's buttons as composable lambdas with a
 * RowScope receiver, which is the receiver type of a Material3 Button content slot. Each label is
 * a val in a nested object, so its lambda is created once, when that object is first used. Every
 * caller gets the same instance back.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared button label contents for the JoyMi test screen.
 */
object ComposableSingletons {
    /**
     * The nested object groups the labels by the screen that uses them. Internal visibility limits
     * use to this module.
     */
    internal object JoyMiTestScreenKt {
        /**
         * Each lambda only draws a Text. It never reads the RowScope receiver, so it keeps the
         * plain row layout of its slot.
         */
        internal val lambda_requestPermissions: @Composable RowScope.() -> Unit =
            @Composable { Text("Request Permissions") }
        internal val lambda_startScan: @Composable RowScope.() -> Unit =
            @Composable { Text("Start Scan") }
        internal val lambda_stopScan: @Composable RowScope.() -> Unit =
            @Composable { Text("Stop Scan") }
        internal val lambda_disconnect: @Composable RowScope.() -> Unit =
            @Composable { Text("Disconnect") }
        internal val lambda_copyLog: @Composable RowScope.() -> Unit =
            @Composable { Text("Copy Log") }
        internal val lambda_getKeyboardConfig: @Composable RowScope.() -> Unit =
            @Composable { Text("Get Keyboard Config") }
        /**
         * The "(Sample)" labels are plain strings. Nothing here links them to the data they send.
         */
        internal val lambda_setKeyboardConfigSample: @Composable RowScope.() -> Unit =
            @Composable { Text("Set Keyboard Config (Sample)") }
        internal val lambda_getMouseConfig: @Composable RowScope.() -> Unit =
            @Composable { Text("Get Mouse Config") }
        internal val lambda_setMouseConfigSample: @Composable RowScope.() -> Unit =
            @Composable { Text("Set Mouse Config (Sample)") }
        internal val lambda_getMediaKeyConfig: @Composable RowScope.() -> Unit =
            @Composable { Text("Get Media Key Config") }
        internal val lambda_setMediaKeyConfigSample: @Composable RowScope.() -> Unit =
            @Composable { Text("Set Media Key Config (Sample)") }
        internal val lambda_getTouchConfig: @Composable RowScope.() -> Unit =
            @Composable { Text("Get Touch Config") }
        internal val lambda_setTouchConfigSample: @Composable RowScope.() -> Unit =
            @Composable { Text("Set Touch Config (Sample)") }
        internal val lambda_getSleepConfig: @Composable RowScope.() -> Unit =
            @Composable { Text("Get Sleep Config") }
        /**
         * The durations in this label are display text only. No value in this object matches them.
         */
        internal val lambda_setSleepConfig: @Composable RowScope.() -> Unit =
            @Composable { Text("Set Sleep Config (15min/20min)") }
        /**
         * Like every entry above, this label has no state and no parameters.
         */
        internal val lambda_restoreFactorySettings: @Composable RowScope.() -> Unit =
            @Composable { Text("Restore Factory Settings") }
    }
}
