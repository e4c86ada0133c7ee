/*
 * Holds the macro profile list shown to the user in one state flow, fed from a local DAO and a
 * remote API. Every local insert, update or delete reloads the whole list. Each reload keeps the
 * selected profile only while a row with its identifier still exists. Remote calls catch
 * exceptions, log them, and either return null or leave the state as it was. Two helpers write a
 * bitmap out: one to a cache file shared through a chooser, one to the picture gallery.
 */
package top.cydatec.android.client.ui.viewmodel

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.cydatec.android.client.data.dao.MacroProfileDao
import top.cydatec.android.client.data.model.MacroProfile
import top.cydatec.android.client.data.service.ApiService
import top.cydatec.android.client.data.service.RetrofitInstance

/**
 * Local macro profile library (Room) plus the official profiles and shared profiles of the vendor API.
 */
@HiltViewModel
class MacroProfilesViewModel @Inject constructor(
    private val macroProfileDao: MacroProfileDao
) : ViewModel() {

    companion object {
        private const val TAG = "MacroProfilesViewModel"
    }

    /**
     * Taken from the shared RetrofitInstance rather than injected.
     */
    private val apiService: ApiService = RetrofitInstance.api

    private val _uiState = MutableStateFlow(MacroProfilesUIState())
    val uiState: StateFlow<MacroProfilesUIState> = _uiState.asStateFlow()

    /**
     * The first load runs on creation, so uiState fills with the stored profiles without any
     * caller asking.
     */
    init {
        viewModelScope.launch { loadProfiles() }
    }

    suspend fun loadProfiles() {
        val profiles = macroProfileDao.getAll()
        _uiState.update { state ->
            // The selection follows its row, so a rename shows at once; a deleted one is cleared.
            state.copy(
                profiles = profiles,
                selectedProfile = state.selectedProfile?.let { selected ->
                    profiles.firstOrNull { it.identifier == selected.identifier }
                }
            )
        }
    }

    fun selectProfile(profile: MacroProfile) {
        _uiState.update { it.copy(selectedProfile = profile) }
    }

    /**
     * Suspends until the DAO write finishes, then reloads, so uiState already shows the change
     * when this returns.
     */
    suspend fun insertProfile(profile: MacroProfile) {
        macroProfileDao.insert(profile)
        loadProfiles()
    }

    suspend fun updateProfile(profile: MacroProfile) {
        macroProfileDao.update(profile)
        loadProfiles()
    }

    suspend fun deleteProfile(profile: MacroProfile) {
        macroProfileDao.delete(profile)
        loadProfiles()
    }

    fun loadOfficialProfiles() {
        viewModelScope.launch {
            try {
                val response = apiService.getOfficialMacroProfiles()
                val profiles = response.body()
                // A successful response with a null body is treated as a failure and only its code
                // is logged; the previous official list stays.
                if (response.isSuccessful && profiles != null) {
                    _uiState.update { it.copy(officialProfiles = profiles.map { p -> p.toMacroProfile() }) }
                } else {
                    Log.e(TAG, "Failed to load official profiles: ${response.code()}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error loading official profiles", e)
            }
        }
    }

    /** Stores a copy of an official profile in the local library. */
    suspend fun downloadOfficialProfile(profile: MacroProfile) {
        // A fresh upper-case UUID is used as the identifier, so each download is stored under its
        // own identifier rather than the official one's.
        insertProfile(profile.copy(identifier = java.util.UUID.randomUUID().toString().uppercase()))
    }

    /** Fetches a shared profile by its identifier (read from a QR code); null when the server has none. */
    suspend fun getProfile(profileId: String): MacroProfile? {
        return try {
            val response = apiService.getMacroProfile(profileId)
            // A non-2xx response and a 2xx response with no body both give null.
            if (response.isSuccessful) response.body()?.toMacroProfile() else null
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching profile $profileId", e)
            null
        }
    }

    /** Uploads a profile so that others can import it by its identifier; null on failure. */
    suspend fun shareProfile(profile: MacroProfile): MacroProfile? {
        return try {
            val response = apiService.shareMacroProfile(profile.toAPIMacroProfile())
            // On success the given profile is returned unchanged; the response body is not read.
            if (response.isSuccessful) profile else null
        } catch (e: Exception) {
            Log.e(TAG, "Error sharing profile ${profile.identifier}", e)
            null
        }
    }

    suspend fun shareBitmap(context: Context, bitmap: Bitmap, fileName: String) {
        val file = withContext(Dispatchers.IO) {
            // The file is written on the IO dispatcher. The share folder under the cache directory
            // is created if missing, and a file with the same name is overwritten.
            val dir = File(context.cacheDir, "share").apply { mkdirs() }
            File(dir, fileName).apply {
                // Saved as JPEG at quality 100 here, while the gallery save uses PNG; the intent
                // type below must match this format.
                outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            }
        }
        // The authority is packageName.fileprovider, so a FileProvider must be declared under that
        // name with this cache folder among its paths.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/jpeg"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK lets the chooser start from a non-activity context.
        context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun saveBitmapToGallery(bitmap: Bitmap, context: Context, fileName: String) {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
        val resolver = context.contentResolver
        // If the media store returns no row, the method returns without writing anything.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return
        // PNG ignores the quality argument, so the image is written lossless; a null stream writes
        // nothing.
        resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
