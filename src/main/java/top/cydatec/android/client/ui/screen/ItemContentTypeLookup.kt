package top.cydatec.android.client.ui.screen

/**
 * Resolves list item content types on demand.
 */
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Returns content type for the item at the provided list index.
     *
     * @param index target item index.
     * @return content type object or null when unspecified.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
