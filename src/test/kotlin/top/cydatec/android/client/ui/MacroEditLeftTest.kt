package top.cydatec.android.client.ui

import android.app.Application
import android.content.Intent
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The app from its launcher activity with the ZX connected (a class of its own: the connection managers are process-wide). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h800dp")
class MacroEditLeftTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun tap(vararg texts: String) = texts.forEach {
        until { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText(it)[0].performClick() // the first where several show (Download: the first profile's)
    }

    // Macro tab: a profile used and left without Apply is written as the screen leaves, so re-entry reads it back.
    // As in the start: the windows compose on the main thread (the sheet's download toasts where its coroutine resumes).
    @OptIn(InternalComposeUiApi::class)
    @Test
    fun profileUsedAndLeftIsReadBackOnReentry() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val servers = connectZX(context)
        WindowRecomposerPolicy.withFactory(WindowRecomposerFactory.LifecycleAware) { ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use { scenario ->
            compose.mainClock.advanceTimeBy(2000) // past the splash
            tap("Agree", "Customize controller", "Macro", "M2 macro", "Custom", "Official profiles", "Download", "My profiles", "A-B-A combo", "Use")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            tap("Customize controller", "Macro", "M2 macro")
            until { compose.onAllNodesWithText("A-B-A combo", substring = true).fetchSemanticsNodes().isNotEmpty() }
        } }
        servers.stop()
    }
}
