/*
 * Bundles RGB lighting settings; speed defaults to 50 when not given.
 */
package top.cydatec.android.client.data

data class MTDRGBConfiguration(
    val mode: MTDRGBMode,
    val brightness: Int,
    val red: Int,
    val green: Int,
    val blue: Int,
    val speed: Int = 50,
)
