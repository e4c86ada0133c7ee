/*
 * Checks the product catalogue read through the repository. It covers lookups by two IDs and a
 * style, product names and the model index. It also covers key layer positions chosen by Joy-Con
 * side and by the images a device has.
 */
package top.cydatec.android.client.data.repositories

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.cydatec.android.client.data.model.DeviceInfo
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.JoyconSide

// The plain Application: these run the data layer alone, without the app's start-up.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProductRepositoryTest {
    private val repository = ProductRepository(ApplicationProvider.getApplicationContext())

    @Test
    fun productLookupPrefersTheSameStyleThenThePlainProduct() {
        assertEquals("2", repository.getProduct("2007", "100F", "2")?.style)
        // Style 9 matches nothing, so whatever comes back carries no style.
        assertNull(repository.getProduct("2007", "100f", "9")?.style)
        assertEquals("Pocket Pro2", repository.getProductName("8952", "1000", null))
        assertNull(repository.getProduct("9999", "1000", null))
        // One model name can map to several ID pairs, each written in lower case and joined by an
        // underscore.
        assertEquals(setOf("100f_200f", "1001_200f"), repository.getModelIndex()["L200F"]?.toSet())
        assertTrue(repository.getProductList().flatMap { it.products }.any { it.isJoycon })
    }

    @Test
    fun keyLayersFollowTheJoyconSideAndTheDeviceImages() {
        // The side comes from DeviceInfo, so only the right-hand keys are laid out on the front.
        val right = repository.getGamepadKeyLayerPosition(
            DeviceInfo(vid = "1013", pid = "3002", joyconSide = JoyconSide.RIGHT)
        )
        val rightFront = right.getValue(GamepadKeySide.FRONT).map { it.key }
        assertTrue(GamepadKey.R3 in rightFront)
        assertFalse(GamepadKey.L3 in rightFront)

        // 100f/2019 has no back image, so no back layer; an unknown device gets the standard layout.
        assertNull(repository.getGamepadKeyLayerPosition("2019", "100f")[GamepadKeySide.BACK])
        val standard = repository.getGamepadKeyLayerPosition("0000", "0000")
        // The fallback for unknown IDs has front, top and back, with L2 on the top.
        assertEquals(setOf(GamepadKeySide.FRONT, GamepadKeySide.TOP, GamepadKeySide.BACK), standard.keys)
        assertTrue(standard.getValue(GamepadKeySide.TOP).any { it.key == GamepadKey.L2 })
    }
}
