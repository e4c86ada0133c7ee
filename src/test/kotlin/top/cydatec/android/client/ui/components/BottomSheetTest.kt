/*
 * Checks the dokar BottomSheet under the app theme. A button opens the sheet through its state,
 * and the sheet's own button collapses it and then records an event. The events list shows whether
 * the code after collapse() ran, and how often. The rule chain registers ComponentActivity with
 * the package manager before the compose rule starts it, because under the plain Application
 * config nothing else declares it.
 */
package top.cydatec.android.client.ui.components

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dokar.sheets.rememberBottomSheetState
import com.dokar.sheets.m3.BottomSheet
import com.dokar.sheets.m3.BottomSheetDefaults
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import top.cydatec.android.client.ui.theme.IINETheme

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class BottomSheetTest {
    /**
     * Not a rule on its own: it runs inside rules, so the activity is registered before this rule
     * launches it.
     */
    private val compose = createComposeRule()

    // The app's manifest has no ComponentActivity, which the compose rule starts to host content.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Application>()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }).around(compose)

    // A screen opens its sheet with expand() and closes it with collapse(), as the gamepad main
    // screens do; what follows collapse() runs only once the sheet is gone.
    @Test
    fun sheetExpandsAndCollapsesThroughItsState() {
        // Filled only by the coroutine, after collapse() returns, so its contents show whether
        // that continuation ran and how often.
        val events = mutableListOf<String>()
        compose.setContent {
            IINETheme {
                // Remembered inside setContent, so one state lives as long as this composition and
                // both buttons act on the same sheet.
                val state = rememberBottomSheetState()
                val scope = rememberCoroutineScope()
                Box(Modifier.fillMaxSize()) {
                    // expand() is a suspending call, so it runs in the composition's coroutine
                    // scope instead of directly in the click handler.
                    Button(onClick = { scope.launch { state.expand() } }) { Text("Record") }
                }
                BottomSheet(
                    state = state,
                    skipPeeked = true,
                    backgroundColor = Color.White,
                    behaviors = BottomSheetDefaults.dialogSheetBehaviors(lightNavigationBar = true, navigationBarColor = Color.White),
                    dragHandle = {},
                ) {
                    Button(onClick = {
                        scope.launch {
                            state.collapse()
                            events += "collapsed"
                        }
                    }) { Text("Done") }
                }
            }
        }
        // While the sheet is collapsed its content is not shown, so Done cannot be found before
        // the first expand.
        compose.onNodeWithText("Done").assertDoesNotExist()

        compose.onNodeWithText("Record").performClick()
        compose.onNodeWithText("Done").assertExists()

        compose.onNodeWithText("Done").performClick()
        // waitForIdle lets the collapse and the launched coroutine finish before the sheet's
        // absence and the events are checked.
        compose.waitForIdle()
        compose.onNodeWithText("Done").assertDoesNotExist()
        // Exactly one entry means the code after collapse() ran once, and it ran only once the
        // sheet had gone.
        assertEquals(listOf("collapsed"), events)
    }
}
