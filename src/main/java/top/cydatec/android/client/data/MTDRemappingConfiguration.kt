/*
 * Holds a table that maps each button to a target button.
 */
package top.cydatec.android.client.data

data class MTDRemappingConfiguration(val mappings: Map<MTDButton, MTDButton>) {
    companion object {
        fun defaults(): MTDRemappingConfiguration {
            // Maps every button in `mappingOrder` to itself, so no button is remapped.
            return MTDRemappingConfiguration(MTDButton.mappingOrder.associateWith { it })
        }
    }
}
