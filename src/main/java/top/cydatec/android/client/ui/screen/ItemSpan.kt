/*
 * Adapts a per-file span function to the index-based form that lazy grid span callbacks use,
 * passing the scope through unchanged; the index must be valid for items.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import top.cydatec.android.client.data.model.AlbumFile

private class ItemSpan(
    private val span: (LazyGridItemSpanScope, AlbumFile) -> GridItemSpan,
    private val items: List<AlbumFile>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
