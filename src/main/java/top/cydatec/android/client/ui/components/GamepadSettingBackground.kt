package top.cydatec.android.client.ui.components

import android.content.Context
import android.graphics.Bitmap
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.core.graphics.scale

/**
 * Blurred picture of the gamepad drawn behind a settings screen, over the whole screen (its white
 * labels and buttons are read on it), a little lighter than the picture itself so that the sharp
 * picture drawn on it still shows. The blur is made once per image (scaled down and back up, which
 * works on every API level) and kept in GamepadSettingBackgroundBlurImageCache. A screen with no
 * picture (null imageId) gets a plain dark fill instead, so that its white labels still read.
 */
@Composable
fun GamepadSettingBackground(
    modifier: Modifier = Modifier,
    @DrawableRes imageId: Int?,
) {
    if (imageId == null) return Box(modifier.fillMaxSize().background(Color(0xFF222222)))
    val context = LocalContext.current
    val image = remember(imageId) { blurredGamepadImage(context, imageId) } ?: return
    Image(
        bitmap = image.asImageBitmap(),
        contentDescription = null,
        modifier = modifier
            .fillMaxSize()
            .alpha(0.9f),
        contentScale = ContentScale.Crop,
    )
}

private fun blurredGamepadImage(context: Context, @DrawableRes imageId: Int): Bitmap? {
    val cache = GamepadSettingBackgroundBlurImageCache
    cache.image?.takeIf { cache.imageId == imageId }?.let { return it }
    val source = ContextCompat.getDrawable(context, imageId)?.toBitmap() ?: return null
    val small = source.scale((source.width / 16).coerceAtLeast(1), (source.height / 16).coerceAtLeast(1))
    val blurred = small.scale(source.width, source.height)
    cache.image = blurred
    cache.imageId = imageId
    return blurred
}
