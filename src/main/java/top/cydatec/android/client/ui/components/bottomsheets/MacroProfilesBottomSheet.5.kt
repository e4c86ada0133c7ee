package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.MacroProfile

// A single row of the macro profile list: selection icon, name and the
// share / rename / delete buttons.
@Composable
fun MacroProfileListItem(
    modifier: Modifier = Modifier,
    profile: MacroProfile,
    isSelected: Boolean = false,
    onClickRename: (MacroProfile) -> Unit = {},
    onClickDelete: (MacroProfile) -> Unit = {},
    onClickShare: (MacroProfile) -> Unit = {},
) {
    // The caller's modifier is applied before the padding, so its size or click area includes the
    // 20dp/10dp padding.
    Column(
        modifier = modifier
            .padding(horizontal = 20.dp, vertical = 10.dp)
            .fillMaxWidth()
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(
                    id = if (isSelected) R.drawable.ic_list_checked_icon else R.drawable.ic_list_unchecked_icon
                ),
                contentDescription = null,
            )

            Spacer(modifier = Modifier.width(7.dp))

            // A long profile name is cut to one line with an ellipsis, so the row keeps a fixed
            // height.
            Text(
                text = profile.name,
                color = Color(0xFF282425),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

        Spacer(modifier = Modifier.height(10.dp))

        // offset only moves where this row is drawn, not its measured bounds, so the 24dp shift is
        // not reserved in layout and wide content can draw past the right edge.
        Row(
            modifier = Modifier.offset(x = 24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // clip comes before background and clickable so both the fill and the press ripple
            // stay inside the rounded corners; reordering would give square edges.
            Box(
                modifier = Modifier
                    .size(80.dp, 30.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(Color(0xFFF5F5F5))
                    .clickable { onClickShare(profile) }
            ) {
                Text(
                    text = stringResource(R.string.text_share),
                    modifier = Modifier.align(Alignment.Center),
                    fontSize = 12.sp,
                    color = Color(0xFF333333)
                )
            }

            Spacer(modifier = Modifier.width(10.dp))

            Box(
                modifier = Modifier
                    .size(80.dp, 30.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(Color(0xFFF5F5F5))
                    .clickable { onClickRename(profile) }
            ) {
                Text(
                    text = stringResource(R.string.text_macro_rename),
                    modifier = Modifier.align(Alignment.Center),
                    fontSize = 12.sp,
                    color = Color(0xFF333333)
                )
            }

            Spacer(modifier = Modifier.width(10.dp))

            // Square 30dp, matching the 30dp height of the share and rename buttons so the row
            // lines up.
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(Color(0xFFF5F5F5))
                    .clickable { onClickDelete(profile) }
            ) {
                Image(
                    painter = painterResource(id = R.drawable.ic_macro_profile_delete),
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.Center)
                )
            }
        }
    }
}
