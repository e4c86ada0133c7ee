/*
 * Keeps one bitmap and an int id in process-wide mutable singleton fields.
 */
package top.cydatec.android.client.ui.components

import android.graphics.Bitmap

object GamepadSettingBackgroundBlurImageCache {
    var image: Bitmap? = null
    var imageId = 0
}
