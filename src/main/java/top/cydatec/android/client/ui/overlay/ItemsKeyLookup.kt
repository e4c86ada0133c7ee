/*
 * Maps an index to a key by applying the given function to items[index].
 */
package top.cydatec.android.client.ui.overlay

private class ItemsKeyLookup(
    private val items: List<Any>,
    private val key: Function1<Any, Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        val key = key.invoke(items[index])
        return key
    }
}
