/*
 * Supplies fixed content slots for a device configuration management screen. These include a
 * lazy-list section header and empty-state item, dialog button labels, menu texts and icons, and
 * the body of a config entry card. Each slot is a lambda created once on this object, so callers
 * can pass the same instance on every recomposition. None takes arguments, so each one's output
 * depends only on string resources, drawables and the theme colour. Each receiver type matches
 * where the slot can be placed: LazyItemScope for list items, RowScope for button content,
 * ColumnScope for card content.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.cydatec.android.client.R
import top.cydatec.android.client.ui.theme.themeColor

// Composable lambdas without captured state, shared by the config management screen.
object JoyMiConfigManageScreenSingletons {
    /**
     * The LazyItemScope receiver lets this be handed straight to a lazy list's item content. The
     * title string is resolved at composition, so it follows the current locale.
     */
    internal val sectionHeaderItem: @Composable (LazyItemScope.() -> Unit) = {
        SectionHeader(title = stringResource(id = R.string.text_device_config))
    }
    /**
     * The fixed grey tint does not change with themeColor.
     */
    internal val addConfigIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = stringResource(id = R.string.text_create_config),
            tint = Color(0xFF666666)
        )
    }
    internal val emptyHintItem: @Composable (LazyItemScope.() -> Unit) = {
        EmptyProfilesHint()
    }
    /**
     * Red text marks this confirm label apart from cancelButtonText, which keeps the default
     * colour. confirmTextButton is the untinted variant.
     */
    internal val confirmButtonText: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(id = R.string.text_confirm),
            color = Color(0xFFE53935)
        )
    }
    internal val cancelButtonText: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(id = R.string.text_cancel))
    }
    /**
     * Same string as deleteTintedText, but in the default text colour.
     */
    internal val deleteConfigText: @Composable (() -> Unit) = {
        Text(stringResource(id = R.string.text_delete_config))
    }
    /**
     * Lays out leading icon, text column and trailing chevron. On a 360dp-wide row, 16dp padding
     * on each side leaves 328dp. Taking away 28 + 12 + 20 = 60dp of fixed items leaves 268dp for
     * the text column.
     */
    internal val configCardContent: @Composable (ColumnScope.() -> Unit) = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null contentDescription marks the icon as decorative for accessibility services.
            // Its tint follows themeColor.
            Icon(
                painter = painterResource(id = R.drawable.ic_gamecontroller),
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = themeColor
            )
            
            Spacer(modifier = Modifier.width(12.dp))
            
            // weight(1f) gives the column all leftover width, which pushes the chevron to the
            // trailing edge. It is available here because the column sits in the Row's RowScope.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(id = R.string.text_device_config),
                    color = Color(0xFF333333),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium
                )
                // A 2dp gap separates the title from the smaller grey description below it.
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = stringResource(id = R.string.text_device_config_desc),
                    color = Color(0xFF999999),
                    fontSize = 12.sp
                )
            }
            
            // The auto-mirrored arrow flips in right-to-left layouts, so it always points toward
            // the trailing edge.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color(0xFFCCCCCC)
            )
        }
    }
    internal val moreVertIcon: @Composable (() -> Unit) = {
        Icon(Icons.Default.MoreVert, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color(0xFF999999))
    }
    internal val applyToDeviceText: @Composable (() -> Unit) = {
        Text(stringResource(id = R.string.text_apply_to_device))
    }
    internal val keyIcon: @Composable (() -> Unit) = {
        Icon(
            painter = painterResource(id = R.drawable.ic_configure_tabbar_key),
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
    internal val renameText: @Composable (() -> Unit) = {
        Text(stringResource(id = R.string.text_rename_config))
    }
    internal val editIcon: @Composable (() -> Unit) = {
        Icon(Icons.Default.Edit, contentDescription = null, modifier = Modifier.size(18.dp))
    }
    /**
     * Shares its string with deleteConfigText but is tinted the same red as deleteIcon.
     */
    internal val deleteTintedText: @Composable (() -> Unit) = {
        Text(text = stringResource(id = R.string.text_delete_config), color = Color(0xFFE53935))
    }
    internal val deleteIcon: @Composable (() -> Unit) = {
        Icon(Icons.Default.Delete, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color(0xFFE53935))
    }
    internal val configNameText: @Composable (() -> Unit) = { Text(stringResource(id = R.string.text_config_name)) }
    /**
     * Same label as confirmButtonText, but without the red colour.
     */
    internal val confirmTextButton: @Composable (RowScope.() -> Unit) = { Text(stringResource(id = R.string.text_confirm)) }
    internal val cancelTextButton: @Composable (RowScope.() -> Unit) = { Text(stringResource(id = R.string.text_cancel)) }
}
