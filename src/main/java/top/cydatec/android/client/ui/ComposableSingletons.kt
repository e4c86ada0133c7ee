/*
 * Holds two composable lambdas: the second wraps the first in IINETheme, and the first shows
 * SplashScreen until its onTimeout callback fires, then MainScreen with a new navigation
 * controller.
 */
package top.cydatec.android.client.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.navigation.compose.rememberNavController

import top.cydatec.android.client.ui.screen.MainScreen
import top.cydatec.android.client.ui.screen.SplashScreen
import top.cydatec.android.client.ui.theme.IINETheme

object ComposableSingletons {

    object MainActivityKt {

        internal val lambda_1 = @Composable {
            // rememberSaveable keeps this flag across configuration changes, so rotating after the
            // timeout does not bring the splash back.
            var showLandingScreen by rememberSaveable { mutableStateOf(true) }
            if (showLandingScreen) {
                SplashScreen(onTimeout = { showLandingScreen = false })
            } else {
                MainScreen(rememberNavController())
            }
        }

        internal val lambda_2 = @Composable {
            IINETheme(content = lambda_1)
        }
    }
}
