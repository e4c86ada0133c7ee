/*
 * Adapts an item-based span function into an index-based one: each call looks up items[index] and
 * passes it, with the span scope, to the given function.
 */
package top.cydatec.android.client.ui.overlay

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemsSpanLookup(
    private val items: List<Any>,
    private val span: Function2<LazyGridItemSpanScope, Any, GridItemSpan>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(
        p1: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span.invoke(p1, items[index])
}
