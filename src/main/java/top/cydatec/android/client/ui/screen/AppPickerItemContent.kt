/*
 * Draws one row of a lazy app list for the index it is given: the app icon, its label and its
 * package name, with the whole row clickable to select that app. The row looks up items[index] and
 * wraps onSelect and that app in a select action that is remembered per pair. It compares the
 * app's package name with currentPackageName to show the current choice in bold red.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class AppPickerItemContent(
    private val items: List<InstalledAppInfo>,
    private val onSelect: (InstalledAppInfo) -> Unit,
    private val currentPackageName: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within the bounds of items, or the list lookup throws.
        val app = items[index]
        // Keyed on both onSelect and app, so recomposition reuses the same click action until
        // either changes, and a different app at this index gets a new one.
        val selectApp = remember(onSelect, app) {
            AppPickerSelectAction(onSelect, app)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = selectApp)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                bitmap = app.icon,
                contentDescription = null,
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(8.dp)),
            )
            // weight(1f) gives the text column the width left after the 40 dp icon and the 10 dp
            // spacing.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Exact string match only: the app whose package equals currentPackageName gets
                // SemiBold red text, and every other app gets Normal dark gray.
                val selected = app.packageName == currentPackageName
                Text(
                    text = app.label,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    color = if (selected) Color(0xFFEC2333) else Color(0xFF333333),
                )
                Text(
                    text = app.packageName,
                    fontSize = 12.sp,
                    color = Color(0xFF888888),
                )
            }
        }
    }
}
