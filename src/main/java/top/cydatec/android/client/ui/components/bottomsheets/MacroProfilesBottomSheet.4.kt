package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.MacroProfile
import top.cydatec.android.client.ui.theme.themeColor

@Composable
fun MacroProfileAdd(
    modifier: Modifier = Modifier,
    onClickAdd: () -> Unit = {}
) {
    // The click is set on the Row itself, so the whole 40dp-high, full-width strip is tappable,
    // including the padding and spacer, not just the icon or text.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .height(40.dp)
            .fillMaxWidth()
            .clickable(onClick = onClickAdd)
    ) {
        // A null contentDescription leaves the icon out of accessibility services. The text beside
        // it carries the label.
        Image(
            painter = painterResource(id = R.drawable.ic_macro_profile_add),
            contentDescription = null,
            modifier = Modifier.padding(start = 20.dp)
        )

        Spacer(modifier = Modifier.width(7.dp))

        Text(
            text = stringResource(id = R.string.text_macro_add_profile),
            color = themeColor,
            fontWeight = FontWeight.Medium,
            fontSize = 15.sp
        )
    }
}

@Composable
fun OfficialMacroProfilesList(
    modifier: Modifier = Modifier,
    profiles: List<MacroProfile> = emptyList(),
    onClickDownload: (MacroProfile) -> Unit = {}
) {
    LazyColumn(modifier = modifier) {
        // Each index from 0 until profiles.size is passed along with the whole list, so an empty
        // list renders no rows. No key is given, so rows are tracked by position.
        items(profiles.size) {
            officialMacroProfileItem(profiles, onClickDownload, it)
        }
    }
}
