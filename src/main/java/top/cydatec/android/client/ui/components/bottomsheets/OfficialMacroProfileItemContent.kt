package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import top.cydatec.android.client.data.model.MacroProfile

/** Item content of the official macro profiles lazy list: one row per profile. */
class OfficialMacroProfileItemContent(
    private val items: List<MacroProfile>,
    private val onClickDownload: (MacroProfile) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items; the lazy list's item count has to equal items.size, or this
        // lookup throws.
        val item = items[index]
        OfficialMacroProfileListItem(
            profile = item,
            onClickDownload = onClickDownload
        )
    }
}
