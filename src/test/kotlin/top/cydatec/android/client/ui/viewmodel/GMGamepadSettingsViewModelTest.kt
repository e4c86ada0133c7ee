/*
 * Checks that a key remap made in GMGamepadSettingsViewModel survives a round trip through the
 * simulated GMACRO pad. newViewModel builds the model over a new in-memory database and waits for
 * its key list to load. The test rebinds the first key to the second key's value, applies, and
 * waits for isKeyChanged to clear. It then reads the binding back through a second model. tearDown
 * disconnects BLERxManager and idles, so no link carries over into the next test.
 */
package top.cydatec.android.client.ui.viewmodel

import android.app.Application
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.quavetro.platform.manager.BLERxManager
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import top.cydatec.android.client.data.GMacroSimulatorLink
import top.cydatec.android.client.data.database.AppDatabase
import top.cydatec.android.client.data.repositories.GMacroProfileRepository
import top.cydatec.android.client.data.repositories.ProductRepository

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GMGamepadSettingsViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val looper = shadowOf(Looper.getMainLooper())

    @After
    fun tearDown() {
        BLERxManager.getInstance().disconnect()
        looper.idle()
    }

    private fun newViewModel(): GMGamepadSettingsViewModel {
        val dao = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build().macroProfileDao()
        val viewModel = GMGamepadSettingsViewModel(ProductRepository(context), dao, GMacroProfileRepository())
        var waited = 0
        // At most 500 idles of 10 ms. The list stays empty until the model's key load has arrived.
        while (viewModel.keyUIState.value.keyChangeList.isEmpty() && waited++ < 500) looper.idleFor(Duration.ofMillis(10))
        return viewModel
    }

    // GMACRO key remap (D1): a changed key is written to the gamepad on apply and read back by a fresh load.
    @Test
    fun appliedKeyRemapIsReadBack() {
        GMacroSimulatorLink.connect(context)

        val viewModel = newViewModel()
        // Only the key identifiers are taken from the pairs. The first key is rebound to the
        // second's identifier.
        val (first, second) = viewModel.keyUIState.value.keyChangeList.map { it.first }.take(2)
        viewModel.updateKeyBindingValue(first, second)
        looper.idle()
        // The pending change must show before apply, or applyKeySettings would have nothing to
        // write.
        assertTrue(viewModel.keyUIState.value.isKeyChanged)
        viewModel.applyKeySettings()
        var waited = 0
        // The loop treats isKeyChanged turning false as the sign that apply has finished.
        while (viewModel.keyUIState.value.isKeyChanged && waited++ < 500) looper.idleFor(Duration.ofMillis(10))

        // A new model over a new in-memory database, so the value read back cannot come from the
        // first model's state or its database.
        val reloaded = newViewModel().keyUIState.value.keyChangeList
        assertEquals(second, reloaded.first { it.first == first }.second)
    }
}
