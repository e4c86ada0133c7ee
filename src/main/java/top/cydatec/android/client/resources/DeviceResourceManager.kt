/*
 * Maps a controller's identity to the set of drawable resources used to display it. The DeviceInfo
 * overload only unpacks vid, pid, style and joyconSide and passes them to the four-argument
 * overload. That overload matches exact string pairs in one `when` and builds a DeviceImageInfo
 * for the matched pair, sometimes varied by style or side. Any pair it does not know gets a shared
 * fallback set. The object holds no state, so calls can happen in any order and from any caller.
 */
package top.cydatec.android.client.resources

import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.DeviceInfo
import top.cydatec.android.client.data.model.JoyconSide

/**
 * 设备资源管理器
 *
 * 根据 VID、PID、style 和侧别返回对应的设备图片资源。
 */
object DeviceResourceManager {

    /**
     * 从 DeviceInfo 获取图片资源信息
     */
    fun getDeviceImage(deviceInfo: DeviceInfo?): DeviceImageInfo {
        // Safe calls make a null deviceInfo produce four nulls. A null vid never equals any
        // literal below, so a null deviceInfo always resolves to the default `else` branch rather
        // than throwing.
        val vid = deviceInfo?.vid
        val pid = deviceInfo?.pid
        val style = deviceInfo?.style
        val joyconSide = deviceInfo?.joyconSide
        return getDeviceImage(vid, pid, style, joyconSide)
    }

    /**
     * 根据 VID/PID/style/joyconSide 获取图片资源信息
     */
    fun getDeviceImage(
        vid: String?,
        pid: String?,
        style: String?,
        joyconSide: JoyconSide? = null
    ): DeviceImageInfo {
        // Branches are tested top to bottom and the first true one wins. Matching is exact and
        // case-sensitive: vid "100F" would not match "100f" and falls to the default. Every
        // vid/pid pair below is distinct, so reordering branches changes nothing today. A newly
        // added duplicate pair would be shadowed by the earlier one.
        return when {
            // JoyCon 系列
            vid == "1013" && pid == "3002" -> // JoyCon
                if (joyconSide == JoyconSide.RIGHT) {
                    // Only JoyconSide.RIGHT selects the "_r_" images. LEFT, null (the default
                    // parameter value) and any other side all take the "_l_" branch. Both branches
                    // share the same small image and use the front image again as top.
                    DeviceImageInfo(
                        R.drawable.gamepad_1013_3002_r_front,
                        R.drawable.gamepad_1013_3002_small,
                        top = R.drawable.gamepad_1013_3002_r_front,
                        light = R.drawable.gamepad_1013_3002_r_light,
                        noLight = R.drawable.gamepad_1013_3002_r_nolight,
                        showShadow = false
                    )
                } else {
                    // Both sides pass showShadow = false, so side changes only the images, never
                    // the shadow.
                    DeviceImageInfo(
                        R.drawable.gamepad_1013_3002_l_front,
                        R.drawable.gamepad_1013_3002_small,
                        top = R.drawable.gamepad_1013_3002_l_front,
                        light = R.drawable.gamepad_1013_3002_l_light,
                        noLight = R.drawable.gamepad_1013_3002_l_nolight,
                        showShadow = false
                    )
                }

            // This branch passes all six images positionally, following the same resource order as
            // the default branch: front, small, back, top, light, nolight. Arguments that are left
            // out take DeviceImageInfo's own defaults.
            vid == "100f" && pid == "2008" -> DeviceImageInfo(
                R.drawable.gamepad_100f_2008_front,
                R.drawable.gamepad_100f_2008_small,
                R.drawable.gamepad_100f_2008_back,
                R.drawable.gamepad_100f_2008_top,
                R.drawable.gamepad_100f_2008_light,
                R.drawable.gamepad_100f_2008_nolight
            )

            // Pid "200f" under vid "100f" reuses every 100f_2008 resource, so pids 2008 and 200f
            // display identically. Changing one set of assets changes both.
            vid == "100f" && pid == "200f" -> DeviceImageInfo(
                R.drawable.gamepad_100f_2008_front,
                R.drawable.gamepad_100f_2008_small,
                R.drawable.gamepad_100f_2008_back,
                R.drawable.gamepad_100f_2008_top,
                R.drawable.gamepad_100f_2008_light,
                R.drawable.gamepad_100f_2008_nolight
            )

            // Same pid as the previous branch, but vid "1001" gets its own 1001_200f assets. Both
            // halves of the pair must match.
            vid == "1001" && pid == "200f" -> DeviceImageInfo(
                R.drawable.gamepad_1001_200f_front,
                R.drawable.gamepad_1001_200f_small,
                R.drawable.gamepad_1001_200f_back,
                R.drawable.gamepad_1001_200f_top,
                R.drawable.gamepad_1001_200f_light,
                R.drawable.gamepad_1001_200f_nolight
            )

            // Style is compared as a string: "1", "2" and "3" pick variant images. Null, empty or
            // any other value takes the generic set. In the numbered variants, light is the shared
            // 100f_2007_light and the noLight slot gets that style's front image. For example,
            // style "2" yields front = noLight = gamepad_100f_2007_2_front.
            vid == "100f" && pid == "2007" -> when (style) {
                "3" -> DeviceImageInfo(
                    R.drawable.gamepad_100f_2007_3_front,
                    R.drawable.gamepad_100f_2007_small,
                    R.drawable.gamepad_100f_2007_3_back,
                    R.drawable.gamepad_100f_2007_3_top,
                    R.drawable.gamepad_100f_2007_light,
                    R.drawable.gamepad_100f_2007_3_front
                )

                "2" -> DeviceImageInfo(
                    R.drawable.gamepad_100f_2007_2_front,
                    R.drawable.gamepad_100f_2007_small,
                    R.drawable.gamepad_100f_2007_2_back,
                    R.drawable.gamepad_100f_2007_2_top,
                    R.drawable.gamepad_100f_2007_light,
                    R.drawable.gamepad_100f_2007_2_front
                )

                "1" -> DeviceImageInfo(
                    R.drawable.gamepad_100f_2007_1_front,
                    R.drawable.gamepad_100f_2007_small,
                    R.drawable.gamepad_100f_2007_1_back,
                    R.drawable.gamepad_100f_2007_1_top,
                    R.drawable.gamepad_100f_2007_light,
                    R.drawable.gamepad_100f_2007_1_front
                )

                else -> DeviceImageInfo(
                    R.drawable.gamepad_100f_2007_front,
                    R.drawable.gamepad_100f_2007_small,
                    R.drawable.gamepad_100f_2007_back,
                    R.drawable.gamepad_100f_2007_top,
                    R.drawable.gamepad_100f_2007_light,
                    R.drawable.gamepad_100f_2007_nolight
                )
            }

            // Only style "1" has a variant here, and it follows the same pattern as the 100f/2007
            // variants, with the variant front image reused as noLight. Style "2", "3" or null all
            // get the generic 1002_2016 set. That generic set is also the source of most of the
            // default branch's images.
            vid == "1002" && pid == "2016" -> when (style) {
                "1" -> DeviceImageInfo(
                    R.drawable.gamepad_1002_2016_1_front,
                    R.drawable.gamepad_1002_2016_small,
                    R.drawable.gamepad_1002_2016_1_back,
                    R.drawable.gamepad_1002_2016_1_top,
                    R.drawable.gamepad_1002_2016_light,
                    R.drawable.gamepad_1002_2016_1_front
                )
                else -> DeviceImageInfo(
                    R.drawable.gamepad_1002_2016_front,
                    R.drawable.gamepad_1002_2016_small,
                    R.drawable.gamepad_1002_2016_back,
                    R.drawable.gamepad_1002_2016_top,
                    R.drawable.gamepad_1002_2016_light,
                    R.drawable.gamepad_1002_2016_nolight
                )
            }

            vid == "1002" && pid == "2011" -> DeviceImageInfo(
                R.drawable.gamepad_1002_2011_front,
                R.drawable.gamepad_1002_2011_small,
                R.drawable.gamepad_1002_2011_back,
                R.drawable.gamepad_1002_2011_top,
                R.drawable.gamepad_1002_2011_light,
                R.drawable.gamepad_1002_2011_nolight
            )

            // Only four images are passed, so light and noLight take DeviceImageInfo's defaults.
            // showShadow is also left at its default, unlike the 2023 and 2027 entries below.
            vid == "1002" && pid == "2001" -> DeviceImageInfo(
                R.drawable.gamepad_1002_2001_front,
                R.drawable.gamepad_1002_2001_small,
                R.drawable.gamepad_1002_2001_back,
                R.drawable.gamepad_1002_2001_top
            )

            // Only the front and small images are set, plus showShadow = false.
            vid == "1002" && pid == "2023" -> DeviceImageInfo(
                R.drawable.gamepad_1002_2023_front,
                R.drawable.gamepad_1002_2023_small,
                showShadow = false
            )

            // Only the front and small images are set, plus showShadow = false.
            vid == "1002" && pid == "2027" -> DeviceImageInfo(
                R.drawable.gamepad_1002_2027_front,
                R.drawable.gamepad_1002_2027_small,
                showShadow = false
            )

            // 100f VID 设备
            vid == "100f" && pid == "2002" -> DeviceImageInfo(
                R.drawable.gamepad_100f_2002_front,
                R.drawable.gamepad_100f_2002_small,
                R.drawable.gamepad_100f_2002_back,
                R.drawable.gamepad_100f_2002_top,
                R.drawable.gamepad_100f_2002_light,
                R.drawable.gamepad_100f_2002_nolight
            )

            // Pid 2012 and pid 6060 below build identical objects from the 100f_2012 images.
            vid == "100f" && pid == "2012" -> DeviceImageInfo(
                R.drawable.gamepad_100f_2012_front,
                R.drawable.gamepad_100f_2012_small,
                R.drawable.gamepad_100f_2012_back,
                R.drawable.gamepad_100f_2012_top
            )
            // This entry reuses the 100f_2012 images rather than having assets of its own.
            vid == "100f" && pid == "6060" -> DeviceImageInfo(
                R.drawable.gamepad_100f_2012_front,
                R.drawable.gamepad_100f_2012_small,
                R.drawable.gamepad_100f_2012_back,
                R.drawable.gamepad_100f_2012_top
            )

            // The front image is passed again as noLight, so only the light image differs between
            // the two light states. Top is not set.
            vid == "100f" && pid == "2013" -> DeviceImageInfo(
                R.drawable.gamepad_100f_2013_front,
                R.drawable.gamepad_100f_2013_small,
                R.drawable.gamepad_100f_2013_back,
                light = R.drawable.gamepad_100f_2013_light,
                noLight = R.drawable.gamepad_100f_2013_front
            )

            // Only front, small and the two light-state images are set, plus showShadow = false.
            vid == "100f" && pid == "200b" -> DeviceImageInfo(
                R.drawable.gamepad_100f_200b_front,
                R.drawable.gamepad_100f_200b_small,
                light = R.drawable.gamepad_100f_200b_light,
                noLight = R.drawable.gamepad_100f_200b_nolight,
                showShadow = false
            )

            // This entry has the full six-image set, using the same positional order as the
            // 100f/2008 entry.
            vid == "100f" && pid == "2015" -> DeviceImageInfo(
                R.drawable.gamepad_100f_2015_front,
                R.drawable.gamepad_100f_2015_small,
                R.drawable.gamepad_100f_2015_back,
                R.drawable.gamepad_100f_2015_top,
                R.drawable.gamepad_100f_2015_light,
                R.drawable.gamepad_100f_2015_nolight
            )

            // Both the light and noLight slots receive the front image. As a result, this device
            // shows the same picture whatever the light state.
            vid == "100f" && pid == "2016" -> DeviceImageInfo(
                R.drawable.gamepad_100f_2016_front,
                R.drawable.gamepad_100f_2016_small,
                R.drawable.gamepad_100f_2016_back,
                R.drawable.gamepad_100f_2016_top,
                R.drawable.gamepad_100f_2016_front,
                R.drawable.gamepad_100f_2016_front
            )

            // The named `top` skips the back slot, which keeps its default. No light image is
            // given, so only noLight (again the front image) is set.
            vid == "100f" && pid == "2019" -> DeviceImageInfo(
                R.drawable.gamepad_100f_2019_front,
                R.drawable.gamepad_100f_2019_small,
                top = R.drawable.gamepad_100f_2019_top,
                noLight = R.drawable.gamepad_100f_2019_front,
            )

            // Here a back image is given but no top. showShadow = false turns the shadow off for
            // this device.
            vid == "100f" && pid == "2027" -> DeviceImageInfo(
                R.drawable.gamepad_100f_2027_front,
                R.drawable.gamepad_100f_2027_small,
                R.drawable.gamepad_100f_2027_back,
                light = R.drawable.gamepad_100f_2027_light,
                noLight = R.drawable.gamepad_100f_2027_nolight,
                showShadow = false
            )

            // 1002 VID 设备
            vid == "1002" && pid == "2022" -> DeviceImageInfo(
                R.drawable.gamepad_1002_2022_front,
                R.drawable.gamepad_1002_2022_small,
                R.drawable.gamepad_1002_2022_back,
                top = R.drawable.gamepad_1002_2022_top,
                noLight = R.drawable.gamepad_1002_2022_front,
            )

            // 1013 VID 设备
            vid == "1013" && pid == "2021" -> DeviceImageInfo(
                R.drawable.gamepad_1013_2021_front,
                R.drawable.gamepad_1013_2021_small,
                R.drawable.gamepad_1013_2021_back,
                top = R.drawable.gamepad_1013_2021_top,
                noLight = R.drawable.gamepad_1013_2021_front,
            )

          
            // The vid is the same as the JoyCon pair at the top, but pid 2002 has no side
            // handling; joyconSide is ignored for every branch except 1013/3002.
            vid == "1013" && pid == "2002" -> DeviceImageInfo(
                R.drawable.gamepad_1013_2002_front,
                R.drawable.gamepad_1013_2002_small,
                R.drawable.gamepad_1013_2002_back,
                R.drawable.gamepad_1013_2002_top,
                R.drawable.gamepad_1013_2002_light,
                R.drawable.gamepad_1013_2002_nolight
            )

            // 1000 VID 设备
            vid == "1000" && pid == "2000" -> DeviceImageInfo(
                R.drawable.gamepad_1000_2000_front,
                R.drawable.gamepad_1000_2000_small,
                showShadow = false
            )

            // Only the front and small images are set, plus showShadow = false.
            vid == "1000" && pid == "2001" -> DeviceImageInfo(
                R.drawable.gamepad_1000_2001_front,
                R.drawable.gamepad_1000_2001_small,
                showShadow = false
            )

            // Three positional images (front, small, back) are passed, so top, light and noLight
            // keep their defaults.
            vid == "1000" && pid == "8952" -> DeviceImageInfo(
                R.drawable.gamepad_1000_8952_front,
                R.drawable.gamepad_1000_8952_small,
                R.drawable.gamepad_1000_8952_back,
                showShadow = false
            )

            vid == "1000" && pid == "8888" -> DeviceImageInfo(
                R.drawable.gamepad_1000_8888_front,
                R.drawable.gamepad_1000_8888_small,
                R.drawable.gamepad_1000_8888_top,
                R.drawable.gamepad_1000_8888_top,
                showShadow = false,
            )

            // 默认图片
            else -> DeviceImageInfo(
                front = R.drawable.gamepad_default,
                small = R.drawable.gamepad_1002_2016_small,
                back = R.drawable.gamepad_1002_2016_back,
                top = R.drawable.gamepad_1002_2016_top,
                light = R.drawable.gamepad_1002_2016_light,
                noLight = R.drawable.gamepad_1002_2016_nolight
            )
        }
    }
}
