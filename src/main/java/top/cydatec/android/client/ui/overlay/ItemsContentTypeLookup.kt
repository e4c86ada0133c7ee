/*
 * Maps an index to a content type by applying the given function to items[index]; out-of-range
 * indexes throw.
 */
package top.cydatec.android.client.ui.overlay

private class ItemsContentTypeLookup(
    private val items: List<Any>,
    private val contentType: Function1<Any, Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        val contentType = contentType.invoke(items[index])
        return contentType
    }
}
