/*
 * Turns a per-file key function into an index-based one; the index must be within items.
 */
package top.cydatec.android.client.ui.screen

import top.cydatec.android.client.data.model.AlbumFile

private class ItemKey(
    private val key: (AlbumFile) -> Any,
    private val items: List<AlbumFile>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
