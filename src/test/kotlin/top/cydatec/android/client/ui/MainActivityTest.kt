/*
 * Launches MainActivity against StandInServers and checks the privacy dialog, navigation into
 * settings, opening a screen from a route extra, and the activity's view-model factory. Each test
 * gets fresh servers from startServers and stops them in stopServers. launch builds the intent and
 * moves past the splash before it returns the scenario, so each test begins on the first real
 * screen and closes it with use.
 */
package top.cydatec.android.client.ui

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.jiguang.api.utils.JCollectionAuth
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import server.StandInServers
import top.cydatec.android.client.ui.viewmodel.GMacroModeViewModel
import top.cydatec.android.client.ui.viewmodel.HomeViewModel

/** The app from its launcher activity (IINEApp, the Hilt component, MainScreen), against the stand-in servers. */
@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var servers: StandInServers

    @Before
    fun startServers() {
        servers = StandInServers.start()
    }

    @After
    fun stopServers() {
        servers.stop()
    }

    /**
     * With a route, the intent becomes ACTION_VIEW and carries the route as the "route" extra.
     * With null, it is a plain launch, as from the launcher.
     */
    private fun launch(route: String? = null): ActivityScenario<MainActivity> {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        route?.let { intent.setAction(Intent.ACTION_VIEW).putExtra("route", it) }
        return ActivityScenario.launch<MainActivity>(intent).also {
            compose.mainClock.advanceTimeBy(2000) // past the splash
            // waitForIdle lets the composition settle after the clock jump, so the first assertion
            // sees the screen that follows the splash.
            compose.waitForIdle()
        }
    }

    @Test
    fun agreeingToThePrivacyTermsHidesTheDialogAndAllowsCollection() {
        // Collection is revoked first, so the dialog must show whatever an earlier run stored, and
        // the later isAuthorized check proves the Agree click changed it.
        JCollectionAuth.setAuth(ApplicationProvider.getApplicationContext(), false)
        launch().use {
            compose.onNodeWithText("Disagree").assertExists()
            assertFalse(JCollectionAuth.isAuthorized())
            compose.onNodeWithText("Agree").performClick()
            // No node with Disagree remaining means the dialog has closed.
            compose.onAllNodesWithText("Disagree").assertCountEquals(0)
            assertTrue(JCollectionAuth.isAuthorized())
        }
    }

    @Test
    fun settingsThenAboutShowsTheAppVersion() {
        launch().use {
            compose.onNodeWithText("Agree").performClick()
            compose.onNodeWithText("Settings").performClick()
            compose.onNodeWithText("About").performClick()
            // substring matching lets the version line hold other text around v1.9.9.
            compose.onNodeWithText("v1.9.9", substring = true).assertExists()
        }
    }

    @Test
    fun aRouteExtraOpensThatScreen() {
        launch(route = "settings").use {
            compose.onNodeWithText("Settings").assertExists()
            compose.onNodeWithText("Feedback").assertExists()
        }
    }

    @Test
    fun theActivityHandsOutHiltViewModelsFromItsComponent() {
        launch().use { scenario ->
            scenario.onActivity { activity ->
                // The default factory is Hilt's: it builds view models with injected constructors.
                val provider = ViewModelProvider(activity)
                // Getting the same instance twice shows the provider caches view models for the
                // activity. HomeViewModel is only fetched, so that line fails only if building it
                // throws.
                assertSame(provider[GMacroModeViewModel::class.java], provider[GMacroModeViewModel::class.java])
                provider[HomeViewModel::class.java]
            }
        }
    }
}
