package top.cydatec.android.client.ui.screen

import androidx.compose.ui.geometry.Offset
import org.junit.Assert.assertEquals
import org.junit.Test

class LineTurningPointTest {
    @Test
    fun turnsTowardsTheGamepadKey() {
        // Gamepad key lower on screen: the turn sits below the outline key; else (equal y too) above it.
        assertEquals(Offset(200f, 120f), getLineTurningPoint(Offset(50f, 100f), Offset(200f, 300f), 20f))
        assertEquals(Offset(200f, 80f), getLineTurningPoint(Offset(50f, 100f), Offset(200f, 100f), 20f))
    }
}
