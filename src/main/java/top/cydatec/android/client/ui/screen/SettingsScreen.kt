/*
 * Renders a settings page with a top bar whose back action goes up the navigation stack, four
 * tappable rows that pass their taps to callbacks from the caller, and a decorative image pushed
 * to the bottom-right corner. Each row is a SettingListItem that shows its title and a chevron
 * icon. The chevron is built in code by rememberArrowForwardIos and cached across recompositions.
 * All four row callbacks default to no-ops, so only a NavController is required, which the preview
 * supplies from its own context.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import top.cydatec.android.client.R
import top.cydatec.android.client.ui.components.AppBar
import top.cydatec.android.client.ui.theme.IINETheme

@Composable
fun SettingsScreen(
    modifier: Modifier = Modifier,
    navController: NavController,
    onClickUserAgreement: () -> Unit = {},
    onClickPrivacyPolicy: () -> Unit = {},
    onClickFeedback: () -> Unit = {},
    onClickAbout: () -> Unit = {},
) {
    // Applying the theme inside the screen means the preview gets it without wrapping the call
    // itself.
    IINETheme {
        Column(
            modifier = modifier
                .fillMaxSize()
                .background(Color(0xFFF5F5F5)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Back calls navController.navigateUp(), so leaving the screen depends on the back
            // stack rather than on a callback.
            AppBar(
                title = stringResource(R.string.text_title_settings),
                onBack = {
                    navController.navigateUp()
                },
            )
            // This Column gets its bounded height from the outer fillMaxSize Column, which lets
            // the weighted Spacer below have a finite amount of space to fill.
            Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                SettingListItem(
                    title = stringResource(R.string.text_user_agreement),
                    action = onClickUserAgreement,
                )
                SettingListItem(
                    title = stringResource(R.string.text_privacy_policy),
                    action = onClickPrivacyPolicy,
                )
                SettingListItem(
                    title = stringResource(R.string.text_feedback),
                    action = onClickFeedback,
                )
                SettingListItem(
                    title = stringResource(R.string.text_about_us),
                    action = onClickAbout,
                )
                // The weight makes the spacer take all the height left after the four rows, which
                // pushes the image to the bottom.
                Spacer(modifier = Modifier.weight(1f))
                // align(Alignment.End) overrides the Column's Start alignment for this child only,
                // and the null contentDescription marks the image as decorative.
                Image(modifier = Modifier.align(Alignment.End), painter = painterResource(R.drawable.img_setting_hand), contentDescription = null)
            }
        }
    }
}

@Composable
fun SettingListItem(
    modifier: Modifier = Modifier,
    title: String,
    action: () -> Unit = {},
) {
    // The whole row, not just its text, is the touch target, and each tap calls the action the
    // caller passed in.
    Box(
        modifier = modifier.clickable(
            onClick = { action.invoke() },
        ).background(
            color = Color.White,
        ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Every row is a fixed 50dp high with 20dp of horizontal inset, whatever the title length.
        Row(
            modifier = modifier.padding(horizontal = 20.dp).height(50.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                fontSize = 15.sp,
                color = Color(0xFF333333),
            )
            // The weighted spacer takes the width left after the title, so the chevron sits at the
            // end edge.
            Spacer(modifier = Modifier.weight(1f))
            // Each row makes its own call, and remember caches the vector per call site, so each
            // row builds its icon once.
            Image(
                imageVector = rememberArrowForwardIos(),
                contentDescription = null,
            )
        }
    }
}

// Forward chevron icon, built once and kept across recompositions.
@Composable
fun rememberArrowForwardIos(): ImageVector {
    // remember has no keys, so the vector is built on first composition and reused for as long as
    // this call site stays in the composition.
    return remember {
        // Path coordinates are in a 40×40 viewport that is scaled down to 15dp.
        val builder = ImageVector.Builder(
            name = "arrow_forward_ios",
            defaultWidth = 15.dp,
            defaultHeight = 15.dp,
            viewportWidth = 40f,
            viewportHeight = 40f,
        )
        val fill: Brush = SolidColor(Color(0xFF7D7D7D))
        val pathBuilder = PathBuilder()
        // Traces the closed outline of a right-pointing chevron with rounded ends. For example,
        // the inner corner falls at 11.75 + 12.792 = 24.542 across and 32.708 − 12.75 = 19.958
        // down, about half the 40-unit height.
        pathBuilder.moveTo(11.75f, 35.125f)
        pathBuilder.quadToRelative(-0.5f, -0.5f, -0.5f, -1.208f)
        pathBuilder.quadToRelative(0f, -0.709f, 0.5f, -1.209f)
        pathBuilder.lineToRelative(12.792f, -12.75f)
        pathBuilder.lineTo(11.75f, 7.167f)
        pathBuilder.quadToRelative(-0.5f, -0.5f, -0.5f, -1.188f)
        pathBuilder.quadToRelative(0f, -0.687f, 0.5f, -1.229f)
        pathBuilder.quadToRelative(0.5f, -0.5f, 1.208f, -0.521f)
        pathBuilder.quadToRelative(0.709f, -0.021f, 1.209f, 0.521f)
        pathBuilder.lineToRelative(14.291f, 14.292f)
        pathBuilder.quadToRelative(0.209f, 0.208f, 0.313f, 0.416f)
        pathBuilder.quadToRelative(0.104f, 0.209f, 0.104f, 0.5f)
        pathBuilder.quadToRelative(0f, 0.25f, -0.104f, 0.48f)
        pathBuilder.quadToRelative(-0.104f, 0.229f, -0.313f, 0.437f)
        pathBuilder.lineTo(14.167f, 35.167f)
        pathBuilder.quadToRelative(-0.5f, 0.5f, -1.209f, 0.479f)
        pathBuilder.quadToRelative(-0.708f, -0.021f, -1.208f, -0.521f)
        pathBuilder.close()
        // The outline is filled with NonZero and has no stroke, so the stroke width, cap, join and
        // miter values have no effect.
        builder.addPath(
            pathData = pathBuilder.nodes,
            pathFillType = PathFillType.NonZero,
            name = "",
            fill = fill,
            fillAlpha = 1f,
            stroke = null,
            strokeAlpha = 1f,
            strokeLineWidth = 1f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Miter,
            strokeLineMiter = 1f,
        )
        builder.build()
    }
}

@Preview
@Composable
fun SettingsScreenPreview() {
    // The NavController is created here with no graph set, which is only enough to satisfy the
    // parameter so the screen can render.
    SettingsScreen(
        navController = NavController(context = LocalContext.current),
    )
}
