/*
 * Holds a device profile's feature flags as 0/1 lists and Int flags, serializable with
 * kotlinx.serialization; the derived Boolean getters report a feature as present when its list
 * contains a 1.
 */
package top.cydatec.android.client.data.model

import kotlinx.serialization.Serializable

/**
 * Used to indicate what features are supported for the current device's profile
 */
@Serializable
data class DeviceFeature(
    // 【必须填充】灯光使用情况，
    val lamplightArray: List<Int>,

    // 【必须填充】摇杆使用情况，
    val rockerArray: List<Int>,
    
    // 【必须填充】为1表示该宏有配置无配置的为0
    val macroArray: List<Int>,

    // 【必须填充】扳机使用情况，
    val triggerArray: List<Int>,

    val isHasOta: Int,
    val isHasChangeKey: Int,

    val isHasSensor: Int,
    val motorArray: List<Int>,
    val isHasTurbo: Int,
    val isSupportStepExtension: Int,
    val isHasCanChangedList: Int
) {

    val isHasLamplight: Boolean get() = lamplightArray.contains(1)

    val isHasRock: Boolean get() = isHasLeftRock || isHasRightRock

    /**
     * The position read depends on the list size: with three or more entries index 1 is the left
     * stick, so [0,1,0] gives true; with two entries index 0 is used; an empty list gives false.
     */
    val isHasLeftRock: Boolean get() = if (rockerArray.size >= 3) {
        rockerArray[1] == 1
    } else if (rockerArray.size == 2) {
        rockerArray[0] == 1
    } else {
        rockerArray.size == 1 && rockerArray[0] == 1
    }

    /**
     * Follows the left-stick layout one index higher: [0,1,0] gives false and [1,1] gives true; a
     * single entry of 1 counts for both sticks.
     */
    val isHasRightRock: Boolean get() = if (rockerArray.size >= 3) {
        rockerArray[2] == 1
    } else if (rockerArray.size == 2) {
        rockerArray[1] == 1
    } else {
        rockerArray.size == 1 && rockerArray[0] == 1
    }

    fun isHasMotor(): Boolean = motorArray.contains(1)

    val isHasMacro: Boolean get() = macroArray.contains(1)

    val isHasTrigger: Boolean get() = triggerArray.contains(1)

}
