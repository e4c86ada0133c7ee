/*
 * Builds the main screen's two tabs from string and drawable resources and exposes them, with the
 * current selection, as a read-only StateFlow. The init block fills the tab list and selects the
 * first tab, after which updateSelectedTabItem changes only the selection. The view model also
 * watches the saved-state "scanResult" key through a forever observer that onCleared removes.
 */
package top.cydatec.android.client.ui.viewmodel

import android.content.Context
import androidx.lifecycle.Observer
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import top.cydatec.android.client.R
import top.cydatec.android.client.ui.components.MainTabItem
import top.cydatec.android.client.ui.components.MainTabType

@HiltViewModel
class MainTabViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    savedStateHandle: SavedStateHandle
) :
    ViewModel() {
    /**
     * Only this view model writes the mutable flow; collectors see it through uiState.
     */
    private val _uiState = MutableStateFlow(MainTabUIState())
    val uiState: StateFlow<MainTabUIState> = _uiState.asStateFlow()

    /**
     * LiveData tied to the "scanResult" key, so values written to that key in this handle reach
     * the observer.
     */
    private val scanResultLiveData = savedStateHandle.getLiveData<String>("scanResult")

    /**
     * Ignores null, which it gets while the key is unset, and only prints non-null values without
     * changing any state.
     */
    private val scanResultObserver = Observer<String?> {
        if (it != null) {
            println("savedStateHandle.getLiveData: $it")
        }
    }

    init {
        // observeForever has no lifecycle owner, so the observer stays registered until onCleared
        // removes it.
        scanResultLiveData.observeForever(scanResultObserver)

        // 定义 Tab 项
        val tabItems = listOf(
            MainTabItem(
                title = context.getString(R.string.text_tab_device_management),
                imageId = R.drawable.tab_device,
                selectedImageId = R.drawable.tab_device_selected,
                tab = MainTabType.DEVICE_MANAGER
            ),
            MainTabItem(
                title = context.getString(R.string.text_tab_album),
                imageId = R.drawable.tab_album,
                selectedImageId = R.drawable.tab_album_selected,
                tab = MainTabType.REMOTE_ALBUM
            ),
        )
        // The list always has two entries, so first() cannot throw and selects the device
        // management tab.
        _uiState.update {
            it.copy(
                tabItems = tabItems,
                selectedTabItem = tabItems.first()
            )
        }
    }

    /**
     * The item is not checked against tabItems.
     */
    fun updateSelectedTabItem(item: MainTabItem) {
        _uiState.update {
            it.copy(
                selectedTabItem = item
            )
        }
    }

    /**
     * Removing the observer before clearing stops the LiveData from keeping it after the view
     * model is gone.
     */
    override fun onCleared() {
        scanResultLiveData.removeObserver(scanResultObserver)
        super.onCleared()
    }
}
