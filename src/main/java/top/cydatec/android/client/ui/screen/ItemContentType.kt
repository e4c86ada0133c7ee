/*
 * Turns a per-file content-type function into an index-based one by reading items at that index.
 */
package top.cydatec.android.client.ui.screen

import top.cydatec.android.client.data.model.AlbumFile

private class ItemContentType(
    private val contentType: (AlbumFile) -> Any?,
    private val items: List<AlbumFile>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
