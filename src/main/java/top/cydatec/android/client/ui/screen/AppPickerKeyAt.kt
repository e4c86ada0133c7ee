/*
 * Maps a list index to the key of the app at that position in items.
 */
package top.cydatec.android.client.ui.screen

internal class AppPickerKeyAt(
    private val key: (InstalledAppInfo) -> Any,
    private val items: List<InstalledAppInfo>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
