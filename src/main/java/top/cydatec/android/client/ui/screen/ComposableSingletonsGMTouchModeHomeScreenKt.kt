/*
 * Holds reusable composable lambdas as properties of one object, each created once when the object
 * is first accessed and then passed as slot content (titles, button labels, icons and images) to
 * the home screen composables. Lambdas typed with a RowScope receiver can only go to slots that
 * call them inside a Row, while the plain ones fit any composable slot. Most entries are a single
 * Text or Icon. Two entries wrap larger pieces: one shows the touch config list section, and
 * another renders the config panel with sample profiles and no-op callbacks.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.GMTouchMappingProfile

internal object GMTouchModeHomeScreenSingletons {
    /**
     * Draws nothing, so a caller can fill a required composable slot with empty content.
     */
    val `lambda$1023464166`: @Composable () -> Unit = {
    }

    /**
     * Stretches the touch config list section to full width with 16dp side padding and 10dp
     * vertical padding.
     */
    val `lambda$1802230397`: @Composable () -> Unit = {
        TouchConfigListSection(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)
        )
    }

    /**
     * The content property is read only when this lambda runs, after the object has finished
     * initializing, so referring to lambda$1833039477, declared further down, never sees an
     * uninitialized value. The grey background is applied before the padding, so it also covers
     * the 16dp inset.
     */
    val `lambda$-1231687782`: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.fillMaxWidth().background(Color(0xFFF5F5F5)).padding(16.dp),
            content = `lambda$1833039477`
        )
    }

    val `lambda$-339863030`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.text_go_to_settings))
    }

    val `lambda$868776082`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.text_usage_access_permission_message),
            color = Color(0xFF555555),
            fontSize = 14.sp
        )
    }

    /**
     * Cancel label. The same Text is repeated in several separate lambdas, so editing one changes
     * only the slot that uses that instance.
     */
    val `lambda$1046706462`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.text_cancel))
    }

    /**
     * contentDescription is null, so accessibility services treat this icon as decorative. The
     * same holds for every Icon in this object.
     */
    val `lambda$-1910085006`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = null,
            tint = Color(0xFF333333)
        )
    }

    val `lambda$-969899345`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Delete,
            contentDescription = null,
            tint = Color(0xFFEC2333)
        )
    }

    val `lambda$-123771137`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.text_delete_config))
    }

    val `lambda$1292316521`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.text_rename_config))
    }

    val `lambda$1987322054`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Edit,
            contentDescription = null
        )
    }

    val `lambda$-795424330`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.text_select_game))
    }

    val `lambda$-1612261082`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.text_search_app))
    }

    val `lambda$-1491984815`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.text_usage_access_permission_title))
    }

    val `lambda$86691468`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.text_cancel))
    }

    val `lambda$1714726503`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.text_cancel))
    }

    val `lambda$559632736`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.text_launch_game),
            color = Color(0xFFEC2333)
        )
    }

    val `lambda$1342845487`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.text_cancel))
    }

    /**
     * A second empty slot, separate from lambda$1023464166, so either one can be changed without
     * affecting the other.
     */
    val `lambda$-910886225`: @Composable () -> Unit = {
    }

    /**
     * The receiving Row places the icon and label side by side, and both use the same dark tint
     * value.
     */
    val `lambda$-1227483267`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = null,
            tint = Color(0xFF333333)
        )
        Text(
            text = stringResource(R.string.text_add_config),
            color = Color(0xFF333333),
            fontSize = 15.sp
        )
    }

    val `lambda$419904100`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.text_cancel))
    }

    val `lambda$1499392011`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.SportsEsports,
            contentDescription = null
        )
    }

    /**
     * Uses the same red value as the delete and launch labels, so a colour change has to be made
     * in each of them.
     */
    val `lambda$1155110668`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.text_unbind_game),
            color = Color(0xFFEC2333)
        )
    }

    val `lambda$-1550432530`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.text_rebind_game))
    }

    val `lambda$1144681618`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.text_delete_config),
            color = Color(0xFFEC2333)
        )
    }

    /**
     * White semibold text, so its contrast depends on the background that the enclosing slot
     * provides.
     */
    val `lambda$-2104072588`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.text_grant_permission),
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    val `lambda$1768037670`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.text_delete_config),
            color = Color(0xFFEC2333)
        )
    }

    /**
     * Unlike the icons above, this image takes its content description from a string resource, so
     * screen readers announce it.
     */
    val `lambda$1137939613`: @Composable RowScope.() -> Unit = {
        Image(
            painter = painterResource(id = R.drawable.ic_customer_service),
            contentDescription = stringResource(R.string.text_customer_service)
        )
    }

    val `lambda$-2035371048`: @Composable RowScope.() -> Unit = {
        Image(
            painter = painterResource(id = R.drawable.ic_home_more),
            contentDescription = null
        )
    }

    /**
     * Two of the three profiles have an empty package string and true as the last argument, while
     * the other pairs the long package with false. The long name string is passed again as the
     * third ConfigListPanel argument, so it matches an entry in the list. All six callbacks are
     * empty, so interacting with this panel changes nothing.
     */
    val `lambda$1833039477`: @Composable () -> Unit = {
        // Sample profiles, including one with an overlong name and package
        val configList = listOf(
            GMTouchMappingProfile(
                "\u9ed8\u8ba4\u914d\u7f6e",
                "",
                emptyList(),
                true
            ),
            GMTouchMappingProfile(
                "\u8fd9\u662f\u4e00\u4e2a\u540d\u79f0\u5f88\u957f\u7684\u914d\u7f6e\uff0c\u7528\u6765\u68c0\u67e5\u5217\u8868\u9879\u662f\u5426\u7a33\u5b9a\u663e\u793a",
                "com.example.a.game.with.an.extraordinarily.long.application.name",
                emptyList(),
                false
            ),
            GMTouchMappingProfile(
                "赛车",
                "",
                emptyList(),
                true
            )
        )
        ConfigListPanel(
            Modifier.background(color = Color(0xFFF5F5F5)),
            configList,
            "\u8fd9\u662f\u4e00\u4e2a\u540d\u79f0\u5f88\u957f\u7684\u914d\u7f6e\uff0c\u7528\u6765\u68c0\u67e5\u5217\u8868\u9879\u662f\u5426\u7a33\u5b9a\u663e\u793a",
            {},
            {},
            {},
            {},
            {},
            {}
        )
    }
}
