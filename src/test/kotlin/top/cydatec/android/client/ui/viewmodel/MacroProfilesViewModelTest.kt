/*
 * Checks MacroProfilesViewModel against an in-memory Room database: downloading an official
 * profile, then renaming the selected profile. The body runs inside runBlocking. Each assertion
 * reads uiState right after the call with no looper idling or waiting, so the state must already
 * be updated when each call returns.
 */
package top.cydatec.android.client.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.cydatec.android.client.data.database.AppDatabase
import top.cydatec.android.client.data.model.MacroProfile
import top.cydatec.android.client.data.model.MacroStep

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MacroProfilesViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    // An official profile lands in the local library as a copy under its own identifier, and a
    // rename of the selected profile shows in the selection.
    @Test
    fun downloadedOfficialProfileIsALocalCopyAndTheSelectionFollowsARename() = runBlocking {
        val database = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        val viewModel = MacroProfilesViewModel(database.macroProfileDao())
        val official = MacroProfile("OFFICIAL-1", "Combo", listOf(MacroStep(listOf(1), 100)))

        viewModel.downloadOfficialProfile(official)
        // single() throws unless the download left exactly one profile in the list.
        val copy = viewModel.uiState.value.profiles.single()
        assertNotEquals("OFFICIAL-1", copy.identifier)
        assertEquals(official.macroSteps, copy.macroSteps)

        viewModel.selectProfile(copy)
        // The rename is a new data-class instance. The selection must show its name even though
        // the selected object passed in still holds "Combo".
        viewModel.updateProfile(copy.copy(name = "Renamed"))
        assertEquals("Renamed", viewModel.uiState.value.selectedProfile?.name)
        database.close()
    }
}
