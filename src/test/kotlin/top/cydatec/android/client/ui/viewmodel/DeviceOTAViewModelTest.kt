package top.cydatec.android.client.ui.viewmodel

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import top.cydatec.android.client.ui.connectZX
import top.cydatec.android.client.ui.until

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class DeviceOTAViewModelTest {
    // ZX firmware upgrade: when the offered firmware can't be downloaded (the vendor server is gone), the
    // update ends with an error instead of showing progress for good.
    @Test
    fun failedDownloadEndsTheUpdate() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val servers = connectZX(context)
        val model = DeviceOTAViewModel()
        until { model.uiState.value.hasUpdate }
        servers.stop()

        model.startOTAUpdate(context)
        until { !model.uiState.value.isUpdating }
        assertEquals("固件下载失败", model.uiState.value.updateError)
    }
}
