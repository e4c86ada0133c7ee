package top.cydatec.android.client.data.service

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import top.cydatec.android.client.data.model.APIMacroProfile
import top.cydatec.android.client.data.model.APIPairDeviceRequestBody
import top.cydatec.android.client.data.model.APIPairDeviceResponseBody
import top.cydatec.android.client.data.model.AppVersionInfo
import top.cydatec.android.client.data.model.FirmwareInfo

/**
 * The vendor web API, relative to RetrofitInstance's base URL. Answers come as
 * {"code": 0, "data": ...}; RetrofitInstance unwraps "data" before decoding.
 */
interface ApiService {
    /** Whether newer firmware exists for the device (vid, pid as hex strings) running version. */
    @GET("firmware/check")
    suspend fun checkDeviceFirmwareUpdate(
        @Query("vid") vid: String,
        @Query("pid") pid: String,
        @Query("version") version: String
    ): Response<FirmwareInfo>

    /** Latest app version for the platform ("android"). */
    @GET("app/version")
    suspend fun getAppVersionInfo(@Query("platform") platform: String): Response<AppVersionInfo>

    /** Pairs this phone with a PC album companion by the code from its QR code. */
    @POST("device/pair")
    suspend fun pairDevice(@Body body: APIPairDeviceRequestBody): Response<APIPairDeviceResponseBody>

    /** The official macro profiles. */
    @GET("macro/profiles")
    suspend fun getOfficialMacroProfiles(): Response<List<APIMacroProfile>>

    /** A shared macro profile by its identifier (from a QR code). */
    @GET("macro/profiles/{id}")
    suspend fun getMacroProfile(@Path("id") id: String): Response<APIMacroProfile>

    /** Uploads a macro profile so that others can fetch it by its identifier. */
    @POST("macro/profiles")
    suspend fun shareMacroProfile(@Body profile: APIMacroProfile): Response<Unit>
}
