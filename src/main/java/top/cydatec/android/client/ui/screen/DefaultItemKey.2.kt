/*
 * Maps any item to a null key, ignoring the item itself.
 */
package top.cydatec.android.client.ui.screen

private object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
