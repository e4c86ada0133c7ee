/*
 * Builds the single Retrofit ApiService the app uses, on one OkHttpClient with three application
 * interceptors. Each request first gets Accept-Language and X-Client-Id headers, then is logged,
 * then reaches the unwrap interceptor. Responses travel back the other way, so logging shows the
 * body after unwrapping. kotlinx.serialization then decodes the inner data rather than the
 * envelope. The base URL is read only when api is first accessed.
 */
package top.cydatec.android.client.data.service

import java.util.Locale

import kotlinx.serialization.json.Json

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONObject

import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object RetrofitInstance {
    private const val BASE_URL = "https://api.example/api/v2/"

    /**
     * System property that points the app at another server (e.g. a local one); read once, when
     * the client is first built. Without it the given BASE_URL is used.
     */
    const val BASE_URL_PROPERTY = "iine.api.baseUrl"

    private val interceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BODY
    }

    /**
     * Adds both headers to every request; the language is worked out again for each call, so a
     * locale change applies to the next request.
     */
    private val languageInterceptor = Interceptor { chain ->
        val request = chain.request().newBuilder()
            .header("Accept-Language", resolveLanguage())
            .header("X-Client-Id", clientId())
            .build()
        chain.proceed(request)
    }

    // Unwraps successful JSON responses of the form {"code": 0, "data": ...} to just the "data" part
    private val v2UnwrapInterceptor = Interceptor { chain ->
        val request = chain.request()
        val response = chain.proceed(request)
        val contentType = response.header("Content-Type").orEmpty()
        val isJson = contentType.startsWith("application/json")
        val body = response.body
        // Error statuses, non-JSON content types and bodiless responses are returned untouched,
        // with their body still unread.
        if (!response.isSuccessful || !isJson || body == null) {
            return@Interceptor response
        }
        // string() consumes the body, so every branch below must attach a new body built from raw,
        // because the original cannot be read twice.
        val raw = body.string()
        return@Interceptor try {
            // JSONObject throws for text that is not an object, such as a top-level array, and the
            // catch then passes raw through.
            val root = JSONObject(raw)
            // Only a zero "code" with a "data" key is unwrapped, e.g.
            // {"code":0,"data":{"id":1}} becomes {"id":1}; other envelopes pass through as the raw
            // text.
            if (root.has("code") && root.optInt("code", -1) == 0 && root.has("data")) {
                val dataJson = root.get("data").toString()
                // Rebuilt bodies always carry this media type, whatever charset or parameters the
                // server sent.
                val newBody = dataJson.toResponseBody(
                    "application/json; charset=UTF-8".toMediaType()
                )
                response.newBuilder().body(newBody).build()
            } else {
                val newBody = raw.toResponseBody(
                    "application/json; charset=UTF-8".toMediaType()
                )
                response.newBuilder().body(newBody).build()
            }
        } catch (_: Exception) {
            val newBody = raw.toResponseBody(
                "application/json; charset=UTF-8".toMediaType()
            )
            response.newBuilder().body(newBody).build()
        }
    }

    /**
     * Keys missing from the models are skipped instead of failing decoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    private val okHttpClient = OkHttpClient().newBuilder()
        .addInterceptor(languageInterceptor)
        .addInterceptor(interceptor)
        .addInterceptor(v2UnwrapInterceptor)
        .build()

    val api: ApiService by lazy {
        Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(System.getProperty(BASE_URL_PROPERTY) ?: BASE_URL)
            .addConverterFactory(
                json.asConverterFactory("application/json; charset=UTF8".toMediaType())
            )
            .build()
            .create(ApiService::class.java)
    }

    private fun resolveLanguage(): String {
        // Matches by prefix, ignoring case: zh-Hans-CN gives zh-CN, zh-Hant-HK gives zh-TW, and
        // plain zh or ja-JP falls to en-US.
        val tag = Locale.getDefault().toLanguageTag()
        return when {
            tag.startsWith("zh-CN", ignoreCase = true) ||
                tag.startsWith("zh-Hans", ignoreCase = true) -> "zh-CN"
            tag.startsWith("zh-TW", ignoreCase = true) ||
                tag.startsWith("zh-Hant", ignoreCase = true) ||
                tag.startsWith("zh-HK", ignoreCase = true) ||
                tag.startsWith("zh-MO", ignoreCase = true) -> "zh-TW"
            else -> "en-US"
        }
    }

    private fun clientId(): String {
        return "top.cydatec.android.client/1.9.9 (android)"
    }
}
