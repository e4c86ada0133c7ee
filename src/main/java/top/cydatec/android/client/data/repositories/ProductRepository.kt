package top.cydatec.android.client.data.repositories

import android.content.Context
import androidx.compose.ui.geometry.Offset
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import top.cydatec.android.client.data.model.Device
import top.cydatec.android.client.data.model.DeviceInfo
import top.cydatec.android.client.data.model.DeviceSection
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.JoyconSide
import top.cydatec.android.client.utils.FileUtils

/**
 * The product catalogue shipped with the app (assets/products.json): the sections and products of the
 * device list, the model index of the search, and where each key sits on the device images.
 */
@Singleton
class ProductRepository @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val CATALOGUE_FILE = "products.json"
        private const val DEFAULT_LAYOUT = "standard"
    }

    @Serializable
    private data class KeyPoint(val key: String, val x: Float, val y: Float)

    @Serializable
    private data class Catalogue(
        val sections: List<DeviceSection> = emptyList(),
        /** Model number ("L…") to the "vid_pid" keys of its products. */
        val models: Map<String, List<String>> = emptyMap(),
        /** Layout name to side ("front", "back", "top") to key positions, as fractions of the image. */
        @SerialName("key_layouts") val keyLayouts: Map<String, Map<String, List<KeyPoint>>> = emptyMap(),
        /** "vid_pid" (or "vid_pid_l"/"vid_pid_r" for a Joy-Con side) to a layout name. */
        @SerialName("device_layouts") val deviceLayouts: Map<String, String> = emptyMap(),
    )

    private val json = Json { ignoreUnknownKeys = true }

    // Read once; a missing or broken file gives an empty catalogue.
    private val catalogue: Catalogue by lazy {
        FileUtils.loadJSONFromAsset(context, CATALOGUE_FILE)
            ?.let { runCatching { json.decodeFromString<Catalogue>(it) }.getOrNull() }
            ?: Catalogue()
    }

    fun getProductList(): List<DeviceSection> = catalogue.sections

    fun getModelIndex(): Map<String, List<String>> = catalogue.models

    /**
     * The product with this vid and pid (or a pid it replaces), compared ignoring case. Among
     * several, the one with the same style wins, then one without style.
     */
    fun getProduct(pid: String?, vid: String?, style: String?): Device? {
        if (pid == null || vid == null) return null
        val candidates = catalogue.sections.flatMap { it.products }.filter { product ->
            product.vid.equals(vid, ignoreCase = true) &&
                (product.pid.equals(pid, ignoreCase = true) ||
                    product.replacePids?.any { it.equals(pid, ignoreCase = true) } == true)
        }
        return candidates.firstOrNull { !style.isNullOrEmpty() && it.style == style }
            ?: candidates.firstOrNull { it.style.isNullOrEmpty() }
            ?: candidates.firstOrNull()
    }

    fun getProductName(pid: String?, vid: String?, style: String?): String? =
        getProduct(pid, vid, style)?.name

    fun getGamepadKeyLayerPosition(deviceInfo: DeviceInfo?): Map<GamepadKeySide, List<GamepadKeyPosition>> =
        layerPositions(deviceInfo?.vid, deviceInfo?.pid, deviceInfo?.joyconSide)

    fun getGamepadKeyLayerPosition(pid: String, vid: String): Map<GamepadKeySide, List<GamepadKeyPosition>> =
        layerPositions(vid, pid, null)

    /**
     * A device without a layout of its own gets the standard one. Unknown sides and keys are
     * skipped.
     */
    private fun layerPositions(
        vid: String?,
        pid: String?,
        joyconSide: JoyconSide?
    ): Map<GamepadKeySide, List<GamepadKeyPosition>> {
        val deviceKey = "${vid?.lowercase()}_${pid?.lowercase()}"
        val sideKey = joyconSide?.let { "${deviceKey}_${it.value}" }
        val layoutName = sideKey?.let { catalogue.deviceLayouts[it] }
            ?: catalogue.deviceLayouts[deviceKey]
            ?: DEFAULT_LAYOUT
        val layout = catalogue.keyLayouts[layoutName] ?: return emptyMap()
        return layout.mapNotNull { (sideName, points) ->
            val side = GamepadKeySide.fromValue(sideName) ?: return@mapNotNull null
            side to points.mapNotNull { point ->
                GamepadKey.entries.firstOrNull { it.name == point.key }
                    ?.let { GamepadKeyPosition(it, Offset(point.x, point.y)) }
            }
        }.toMap()
    }
}
