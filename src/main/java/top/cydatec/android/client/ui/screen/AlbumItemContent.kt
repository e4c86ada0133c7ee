package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import top.cydatec.android.client.data.model.AlbumFile
import top.cydatec.android.client.ui.components.AlbumFileCard

private class AlbumItemContent(
    private val items: List<AlbumFile>,
    private val onClickItem: (AlbumFile) -> Unit
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // file is read once here, so the click reports the item this card was drawn for.
        val file = items[index]
        // Every card gets the same fixed 200 dp height, whatever the file.
        AlbumFileCard(
            modifier = Modifier
                .height(200.dp)
                .clickable { onClickItem(file) },
            file = file
        )
    }
}
