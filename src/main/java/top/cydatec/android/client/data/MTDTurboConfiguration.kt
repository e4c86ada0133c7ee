/*
 * Combines one shared turbo level with a turbo mode for each button.
 */
package top.cydatec.android.client.data

data class MTDTurboConfiguration(
    val level: MTDTurboLevel,
    val buttonModes: Map<MTDButton, MTDTurboMode>,
)
