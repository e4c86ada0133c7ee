package top.cydatec.android.client.ui.overlay

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Consumes taps with a no-op handler.
internal val ScreenMappingOverlayTapHandler = PointerInputEventHandler {
    // Registering onTap makes taps get consumed here, even though its body does nothing.
    detectTapGestures(onTap = { })
}
