package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.MacroProfile
import top.cydatec.android.client.data.model.MacroStep

@Composable
fun OfficialMacroProfileListItem(
    modifier: Modifier = Modifier,
    profile: MacroProfile,
    onClickDownload: (MacroProfile) -> Unit = {}
) {
    Row(
        modifier = modifier.padding(horizontal = 20.dp, vertical = 12.dp).fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the name whatever width the fixed 80x30 button and 12dp spacer leave, so
        // long names wrap to two lines and then ellipsize instead of pushing the button off the
        // row.
        Text(
            modifier = Modifier.weight(1f),
            text = profile.name,
            color = Color(0xFF282425),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.width(12.dp))
        // Clip comes before background and clickable so both the grey fill and the click ripple
        // follow the 5dp rounded corners.
        Box(
            modifier = Modifier
                .size(80.dp, 30.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(Color(0xFFF5F5F5))
                .clickable { onClickDownload(profile) },
            contentAlignment = Alignment.TopStart,
        ) {
            // Modifier.align overrides the Box's TopStart, so the label is centered.
            Text(
                modifier = Modifier.align(Alignment.Center),
                text = stringResource(R.string.text_download),
                color = Color(0xFF333333),
                fontSize = 12.sp,
            )
        }
    }
}

@Preview
@Composable
fun MacroProfileListItemPreview() {
    // The long repeated name exercises the two-line ellipsis.
    MacroProfileListItem(
        Modifier, MacroProfile(
            "asdasd", "testtesttesttestttesttesttesttesttesttest", listOf(
                MacroStep(
                    emptyList(), 20L
                )
            )
        ), false
    )
}
