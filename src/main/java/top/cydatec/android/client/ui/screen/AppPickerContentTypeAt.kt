/*
 * Maps a list index to the content type of the app at that position in items.
 */
package top.cydatec.android.client.ui.screen

internal class AppPickerContentTypeAt(
    private val contentType: (InstalledAppInfo) -> Any?,
    private val items: List<InstalledAppInfo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
