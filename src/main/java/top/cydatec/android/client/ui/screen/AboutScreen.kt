/*
 * Renders an About page in Jetpack Compose: a top bar whose back action returns to the previous
 * destination, a logo block with the app name and version, a website row, and a footer line pinned
 * to the bottom. The caller supplies what the website row and footer taps do through lambdas, so
 * the screen navigates on its own only when going back. LogoContent reads the version name from
 * the current Context. A preview draws the screen with a NavController built from the preview
 * context.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import top.cydatec.android.client.R
import top.cydatec.android.client.ui.components.AppBar
import top.cydatec.android.client.utils.getAppVersionName

/**
 * Both click callbacks default to empty lambdas, so the screen can be shown with only a
 * NavController, as the preview does.
 */
@Composable
fun AboutScreen(
    navController: NavController,
    modifier: Modifier = Modifier,
    onClickWebsite: () -> Unit = {},
    onClickICP: () -> Unit = {}
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFFF5F5F5))
    ) {
        // navigateUp pops the back stack to the screen that opened this one.
        AppBar(
            title = stringResource(R.string.text_about_us),
            showBackButton = true,
            onBack = { navController.navigateUp() }
        )
        Column(
            modifier = Modifier
        ) {
            LogoContent()
            SettingListItem(
                title = stringResource(R.string.text_official_website),
                action = onClickWebsite
            )
            // A weighted spacer takes the leftover height of the inner column, which pushes the
            // footer text to the bottom edge.
            Spacer(modifier = Modifier.weight(1f))
            // The clickable comes after both paddings, so taps register only on the text area, not
            // on the bottom gap or the navigation bar inset.
            Text(
                text = "ICP备案号： 粤ICP备2024171982号-1A",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 10.dp)
                    .navigationBarsPadding()
                    .clickable { onClickICP() },
                color = Color(0xFF999999),
                textAlign = TextAlign.Center,
                fontSize = 13.sp
            )
        }
    }
}

@Composable
fun LogoContent(modifier: Modifier = Modifier) {
    // The Context is needed for the getAppVersionName extension call below.
    val context = LocalContext.current
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = modifier
                .align(Alignment.Center)
                .padding(vertical = 30.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A null contentDescription makes screen readers skip the logo as decoration.
            Image(
                painter = painterResource(id = R.drawable.ic_iine_logo),
                contentDescription = null,
                modifier = Modifier
                    .size(100.dp)
                    .clip(RoundedCornerShape(20.dp))
            )
            Spacer(modifier = Modifier.height(16.dp))
            // The parts are joined with spaces, and the version name gets a "v" prefix; for a
            // version name of 1.2.0, the line ends in "v1.2.0".
            Text(
                text = "${stringResource(R.string.app_name)} ${stringResource(id = R.string.text_version_number)} v${context.getAppVersionName()}",
                color = Color(0xFF333333),
                fontSize = 13.sp
            )
        }
    }
}


@Preview
@Composable
fun AboutScreenPreview() {
    val context = LocalContext.current
    // Only the NavController is passed, so the preview uses the empty default click handlers.
    AboutScreen(navController = NavController(context))
}
