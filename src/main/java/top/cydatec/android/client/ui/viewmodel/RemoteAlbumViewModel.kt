/*
 * Drives a remote photo album screen. It finds a paired computer on the local Wi-Fi through
 * network service discovery, saves the address that computer advertises, and fetches album
 * listings from it over HTTP, publishing all results through one StateFlow of RemoteAlbumUIState.
 * The paired device is kept as JSON under the "LastPairedRemoteDevice" preference key: pairing
 * writes it, discovery fills in its name and URL, list requests read the URL, and a 401 reply
 * overwrites it with null. The root screen must find the device before it can list albums, while
 * screens opened with an initial path or file skip discovery and use the saved URL directly.
 */
package top.cydatec.android.client.ui.viewmodel

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.jpush.android.api.JPushInterface
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import top.cydatec.android.client.R
import top.cydatec.android.client.data.PreferencesManager
import top.cydatec.android.client.data.model.AlbumFileList
import top.cydatec.android.client.data.model.APIPairDeviceRequestBody
import top.cydatec.android.client.data.model.RemoteDevice
import top.cydatec.android.client.data.service.ApiService
import top.cydatec.android.client.data.service.RetrofitInstance
import top.cydatec.android.client.utils.DeviceUtils
import top.cydatec.android.client.utils.MediaShareManager
import top.cydatec.android.client.utils.NsdHelper

/**
 * Hilt-injected view model. The navigation arguments initPath and openFilePath, read from
 * SavedStateHandle, decide which start-up branch init takes; when both are empty it is the root
 * screen.
 */
@HiltViewModel
class RemoteAlbumViewModel @Inject constructor(
    @ApplicationContext context: Context,
    private val savedStateHandle: SavedStateHandle
): ViewModel() {
    /**
     * A var because the openFilePath branch replaces it with the file's parent folder, and
     * refreshCurrentPath later reloads that folder.
     */
    private var initPath: String = savedStateHandle["initPath"] ?: ""
    private val openFilePath: String = savedStateHandle["openFilePath"] ?: ""
    /**
     * Used only for the pairing call; album listings go through okHttpClient below, aimed at
     * whatever address discovery found.
     */
    private val apiService: ApiService = RetrofitInstance.api
    private val mediaShareManager = MediaShareManager()

    private val _uiState = MutableStateFlow(value = RemoteAlbumUIState())
    val uiState: StateFlow<RemoteAlbumUIState> = _uiState.asStateFlow()

    /**
     * Logs full request and response bodies of the album calls.
     */
    private val interceptor: HttpLoggingInterceptor =
        HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BODY
            // The Authorization header carries the device credential
            redactHeader("Authorization")
        }
    private val okHttpClient: OkHttpClient =
        OkHttpClient().newBuilder().addInterceptor(interceptor).build()

    /**
     * Assigned only inside discoverRemoteDevice; isDiscovering guards every stopDiscovery call so
     * an unassigned helper is never touched.
     */
    private lateinit var nsdHelper: NsdHelper
    private var isDiscovering = false

    init {
        viewModelScope.launch {
            if (initPath.isNotEmpty()) {
                // The last path segment becomes the title, e.g. "/pictures/trip" gives "trip".
                val albumName = initPath.split("/").last()
                val pref = PreferencesManager(context = context)
                val remoteDeviceString = pref.preferences?.getString("LastPairedRemoteDevice", null)
                val remoteDevice: RemoteDevice? =
                    remoteDeviceString?.let { pref.json.decodeFromString<RemoteDevice?>(it) }
                // With nothing saved, or a device whose URL was never discovered, baseUrl is empty
                // and the request URL built in getRemoteAlbumList has no host part.
                val baseUrl = remoteDevice?.lastConnectedURL ?: ""
                _uiState.update {
                    it.copy(showBackButton = true, titleText = albumName)
                }
                getRemoteAlbumList(context = context, baseUrl = baseUrl, path = initPath)
            } else if (openFilePath.isNotEmpty()) {
                // For "/pictures/trip/a.jpg" the title is "trip" and initPath becomes
                // "/pictures/trip". The full file path is passed on as openFile so the UI can open
                // it once the list arrives.
                val albumName = openFilePath.split("/").dropLast(1).last()
                initPath = openFilePath.split("/").dropLast(1).joinToString("/")
                val pref = PreferencesManager(context = context)
                val remoteDeviceString = pref.preferences?.getString("LastPairedRemoteDevice", null)
                val remoteDevice: RemoteDevice? =
                    remoteDeviceString?.let { pref.json.decodeFromString<RemoteDevice?>(it) }
                val baseUrl = remoteDevice?.lastConnectedURL ?: ""
                _uiState.update {
                    it.copy(showBackButton = true, titleText = albumName)
                }
                getRemoteAlbumList(
                    context = context, baseUrl = baseUrl, path = initPath, openFile = openFilePath
                )
            } else {
                val connectivityManager =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val network: Network? = connectivityManager.activeNetwork
                val capabilities: NetworkCapabilities? =
                    connectivityManager.getNetworkCapabilities(network)
                // Discovery is attempted only on a Wi-Fi transport; any other active network, or
                // none at all, just shows the Wi-Fi tip.
                if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                    val pref = PreferencesManager(context = context)
                    val remoteDeviceString =
                        pref.preferences?.getString("LastPairedRemoteDevice", null)
                    val remoteDevice: RemoteDevice? =
                        remoteDeviceString?.let { pref.json.decodeFromString<RemoteDevice?>(it) }
                    if (remoteDevice != null) {
                        // A saved device with an empty ID neither starts discovery nor changes the
                        // tip.
                        if (remoteDevice.deviceID.isNotEmpty()) {
                            _uiState.update {
                                it.copy(tipText = context.getString(R.string.text_paired_device_searching))
                            }
                            discoverRemoteDevice(context = context)
                        }
                    } else {
                        // No saved device, so the user is prompted to pair a computer first.
                        _uiState.update {
                            it.copy(tipText = context.getString(R.string.text_pair_pc_tip))
                        }
                    }
                } else {
                    _uiState.update {
                        it.copy(tipText = context.getString(R.string.text_wifi_lan_tip))
                    }
                }
            }
        }
    }

    /**
     * collect suspends until the download flow completes, so sharing starts only after the last
     * progress value. The file is then rebuilt from cacheDir and fileName. Any failure is only
     * logged, and mediaDownloadProgress keeps its last value.
     */
    fun shareMedia(context: Context, url: String, fileName: String) {
        viewModelScope.launch {
            try {
                mediaShareManager.downloadFileWithProgress(
                    context = context,
                    url = url,
                    fileName = fileName
                ).collect { progress ->
                    _uiState.update {
                        it.copy(mediaDownloadProgress = progress)
                    }
                }
                val mimeType = mediaShareManager.getMimeType(fileName)
                val file = File(context.cacheDir, fileName)
                mediaShareManager.shareFile(context, file, mimeType)
            } catch (e: Exception) {
                Log.e("RemoteAlbumViewModel", "Error sharing media: ${e.message}", e)
            }
        }
    }

    /**
     * Same download-then-act sequence as shareMedia, but the cached file is written into the
     * gallery and a toast confirms success.
     */
    fun saveToAlbum(context: Context, url: String, fileName: String) {
        viewModelScope.launch {
            try {
                mediaShareManager.downloadFileWithProgress(
                    context = context,
                    url = url,
                    fileName = fileName
                ).collect { progress ->
                    _uiState.update {
                        it.copy(mediaDownloadProgress = progress)
                    }
                }
                val mimeType = mediaShareManager.getMimeType(fileName)
                val file = File(context.cacheDir, fileName)
                mediaShareManager.saveMediaToGallery(context, file, mimeType)
                // Toasts must be shown on the main thread, so the message is posted through a new
                // scope on Dispatchers.Main.
                CoroutineScope(Dispatchers.Main).launch {
                    Toast.makeText(context, context.getString(R.string.text_save_to_album_success), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Log.e("RemoteAlbumViewModel", "Error saving to album: ${e.message}", e)
            }
        }
    }

    /**
     * Reloads initPath after a one-second wait. On the root screen initPath is "", so the request
     * carries an empty path parameter, whereas discovery passes null and sends no parameter.
     */
    fun refreshCurrentPath(context: Context) {
        val pref = PreferencesManager(context = context)
        val remoteDeviceString = pref.preferences?.getString("LastPairedRemoteDevice", null)
        val remoteDevice: RemoteDevice? =
            remoteDeviceString?.let { pref.json.decodeFromString<RemoteDevice?>(it) }
        val baseUrl = remoteDevice?.lastConnectedURL ?: ""
        getRemoteAlbumList(context = context, baseUrl = baseUrl, path = initPath, delay = true)
    }

    fun pairDevice(context: Context, url: String) {
        // If the URL does not match the pairing pattern, the code is "" and the request is still
        // sent.
        val code = extractCodeFromUrl(url = url) ?: ""
        val deviceID = DeviceUtils(context = context).getDeviceID()
        val deviceName = DeviceUtils(context = context).getDeviceName()
        // The push registration ID is sent along with the device identity in the pairing body.
        val registrationID = JPushInterface.getRegistrationID(context)
        val requestBody = APIPairDeviceRequestBody(
            code = code,
            deviceID = deviceID,
            deviceName = deviceName,
            registrationID = registrationID
        )
        viewModelScope.launch {
            try {
                val response = apiService.pairDevice(body = requestBody)
                if (response.isSuccessful) {
                    // A missing body or pcID ends the coroutine without changing the state.
                    val pcID = response.body()?.pcID ?: return@launch
                    // The device is stored with an empty name and no URL; the discovery callback
                    // fills both in once the computer is found.
                    val remoteDevice =
                        RemoteDevice(name = "", deviceID = pcID, lastConnectedURL = null)
                    val pref = PreferencesManager(context = context)
                    val remoteDeviceString = pref.json.encodeToString<RemoteDevice?>(remoteDevice)
                    val editor = pref.preferences?.edit()
                    editor?.putString("LastPairedRemoteDevice", remoteDeviceString)
                    editor?.apply()
                    _uiState.update {
                        it.copy(tipText = context.getString(R.string.text_paired_device_searching))
                    }
                    // Waits three seconds after storing the pairing before starting discovery.
                    delay(3000)
                    discoverRemoteDevice(context = context)
                }
            } catch (e: Exception) {
                Log.e("RemoteAlbum", "pairDevice: ${e.message}", e)
            }
        }
    }

    private fun extractCodeFromUrl(url: String): String? {
        val pattern = "^iine://pair_device\\?code=([a-zA-Z0-9\\-]+)\$"
        val regex = Regex(pattern)
        val matchResult = regex.find(url)
        return matchResult?.groupValues?.get(1)
    }

    private fun discoverRemoteDevice(context: Context) {
        viewModelScope.launch {
            // Stops the previous helper before the field is replaced, otherwise its discovery
            // would keep running with no reference left to stop it.
            stopRunningDiscovery()
            nsdHelper = NsdHelper(context = context)
            nsdHelper.discoverServices()
            isDiscovering = true
            // Called for each resolved service. TXT attributes arrive as byte arrays and are
            // decoded as UTF-8; a missing key becomes "".
            nsdHelper.setServiceInfoCallback { serviceInfo ->
                val requestURL =
                    (serviceInfo.attributes["requestURL"] as ByteArray?)?.toString(Charsets.UTF_8)
                        ?: ""
                val deviceName =
                    (serviceInfo.attributes["deviceName"] as ByteArray?)?.toString(Charsets.UTF_8)
                        ?: ""
                val deviceID =
                    (serviceInfo.attributes["deviceID"] as ByteArray?)?.toString(Charsets.UTF_8)
                        ?: ""
                // 查找本地配对过的设备
                val pref = PreferencesManager(context = context)
                val remoteDeviceString = pref.preferences?.getString("LastPairedRemoteDevice", null)
                val remoteDevice: RemoteDevice? =
                    remoteDeviceString?.let { pref.json.decodeFromString<RemoteDevice?>(it) }
                // Only a service whose deviceID equals the saved one is accepted. Any other
                // service is ignored and discovery keeps running.
                if (remoteDevice != null && remoteDevice.deviceID == deviceID) {
                    remoteDevice.name = deviceName
                    remoteDevice.lastConnectedURL = requestURL
                    // 更新 Base URL 到 SharedPreference
                    val pref = PreferencesManager(context = context)
                    val remoteDeviceString = pref.json.encodeToString<RemoteDevice?>(remoteDevice)
                    val editor = pref.preferences?.edit()
                    editor?.putString("LastPairedRemoteDevice", remoteDeviceString)
                    editor?.apply()

                    _uiState.update {
                        it.copy(remoteDevice = remoteDevice, tipText = "")
                    }

                    // A null path adds no path query parameter, so the root album list is
                    // requested.
                    getRemoteAlbumList(context = context, baseUrl = requestURL, path = null)

                    // 停止网络服务发现
                    stopDiscovery()
                }
            }
        }
    }

    /**
     * Launches on viewModelScope so the discovery callback can stop discovery without calling the
     * helper directly.
     */
    private fun stopDiscovery() {
        viewModelScope.launch {
            stopRunningDiscovery()
        }
    }

    /** Stops the helper's discovery if one is running; a new helper or a cleared model must not leave it going. */
    private fun stopRunningDiscovery() {
        if (isDiscovering) {
            nsdHelper.stopDiscovery()
            isDiscovering = false
        }
    }

    /**
     * Stops discovery synchronously, because viewModelScope is cancelled while the model is
     * cleared and a launched stop might never run.
     */
    override fun onCleared() {
        stopRunningDiscovery()
        super.onCleared()
    }

    /**
     * Sets isLoading, optionally waits one second, then sends an authenticated GET and returns
     * right away. The result arrives later in the OkHttp callback, which stores the list together
     * with openFile, or clears the pairing on 401; every path ends with isLoading false.
     */
    @OptIn(ExperimentalEncodingApi::class)
    fun getRemoteAlbumList(
        context: Context,
        baseUrl: String,
        path: String?,
        delay: Boolean = false,
        openFile: String = ""
    ) {
        viewModelScope.launch {
            _uiState.update {
                it.copy(isLoading = true)
            }

            if (delay) {
                kotlinx.coroutines.delay(1000)
            }

            try {
                val deviceID = DeviceUtils(context = context).getDeviceID()
                // The credential is the Base64 of the device ID alone, with no user:password pair;
                // for example, ID "abc" is sent as "Basic YWJj".
                val encodedID: String = deviceID.encodeToByteArray().let {
                    Base64.encode(it)
                }
                val baseRequestURL = ("http://" + baseUrl + "/api/file/get_albums").toHttpUrl().newBuilder()
                if (path != null) {
                    baseRequestURL.addQueryParameter("path", path)
                }
                val request = Request.Builder().url(baseRequestURL.build())
                    .addHeader("Authorization", "Basic $encodedID").build()
                // enqueue returns immediately and runs the callbacks on an OkHttp background
                // thread; StateFlow.update is safe to call from there.
                okHttpClient.newCall(request)
                    .enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            _uiState.update {
                                it.copy(isLoading = false)
                            }
                        }

                        override fun onResponse(call: Call, response: Response) {
                            if (response.isSuccessful) {
                                try {
                                    // string() reads the whole body and closes it. A parse failure
                                    // is logged and leaves the previous list in place.
                                    val data = response.body?.string()?.let {
                                        Json.decodeFromString<AlbumFileList>(it)
                                    }
                                    _uiState.update {
                                        it.copy(albumFileList = data, initOpenFilePath = openFile)
                                    }
                                } catch (e: Exception) {
                                    Log.e("RemoteAlbum", "getRemoteAlbumList: ${e.message}", e)
                                }
                            } else {
                                response.close()
                                // A 401 means the computer no longer accepts this device. The
                                // stored pairing is overwritten with JSON null, so later reads
                                // yield no device and the screen asks the user to pair again.
                                if (response.code == 401) {
                                    val pref = PreferencesManager(context = context)
                                    val remoteDeviceString = pref.json.encodeToString<RemoteDevice?>(null)
                                    val editor = pref.preferences?.edit()
                                    editor?.putString("LastPairedRemoteDevice", remoteDeviceString)
                                    editor?.apply()
                                    _uiState.update {
                                        it.copy(remoteDevice = null, tipText = context.getString(R.string.text_pair_pc_tip))
                                    }
                                }
                            }
                            _uiState.update {
                                it.copy(isLoading = false)
                            }
                        }
                    })
            } catch (e: Exception) {
                Log.e("RemoteAlbum", "getRemoteAlbumList: ${e.message}", e)
                _uiState.update {
                    it.copy(isLoading = false)
                }
            }
        }
    }

    fun checkNotificationPermission(context: Context): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). On older
        // versions notifications need no runtime grant, so true is returned.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }
}
