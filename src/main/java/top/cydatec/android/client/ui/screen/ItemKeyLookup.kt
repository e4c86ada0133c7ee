package top.cydatec.android.client.ui.screen

/**
 * Resolves list item keys on demand.
 */
class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Returns the stable key for the item at the given list index.
     *
     * @param index index of the target item.
     * @return stable key object.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
