/*
 * Shows a bottom sheet that turns the given macro profile's identifier into a QR code and offers
 * to share or save it as an image. The QR bitmap is built once per composition and feeds both the
 * on-screen image and the two buttons, so what is shown is what gets shared or saved. Sharing runs
 * in a coroutine scope tied to the composition, while saving is called directly from the click.
 * Closing is left to the caller through the close callback.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import kotlinx.coroutines.launch
import qrcode.QRCode
import qrcode.color.Colors
import qrcode.color.DefaultColorFunction
import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.MacroProfile
import top.cydatec.android.client.ui.viewmodel.MacroProfilesViewModel

@Composable
fun MacroProfileShareSheet(
    modifier: Modifier = Modifier,
    currentProfile: MacroProfile? = null,
    viewModel: MacroProfilesViewModel = hiltViewModel(),
    onClickClose: () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val qrCode = "iine://scan?profile=${currentProfile?.identifier}"
    // The cast holds only where the QR library renders to an Android Bitmap; any other image type
    // throws ClassCastException. Its light squares are white, not the library's transparent default: the
    // shared JPEG has no transparency, and they would turn as black as the dark ones.
    val qrBitmap = QRCode(qrCode, colorFn = DefaultColorFunction(Colors.BLACK, Colors.WHITE)).render().nativeImage() as Bitmap
    // This converted image is used both for display and, converted back with asAndroidBitmap, as
    // the source for the share and save actions, so all three use the same pixels.
    val imageBitmap = qrBitmap.asImageBitmap()
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
            .background(Color.White)
            .padding(bottom = 20.dp)
            .navigationBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The title bar supplies the close control and forwards its tap to onClickClose; this
        // sheet keeps no open or closed state of its own.
        BottomSheetTitleBar(title = stringResource(R.string.text_macro_share_title), onClose = onClickClose)
        Spacer(modifier = Modifier.height(35.dp))
        Image(
            bitmap = imageBitmap,
            contentDescription = null,
            modifier = Modifier.size(300.dp)
        )
        Spacer(modifier = Modifier.height(16.dp))
        // Capping the row at 300dp matches the QR image's width, so the two buttons line up under
        // its edges.
        Row(
            verticalAlignment = Alignment.Top,
            modifier = Modifier
                .widthIn(max = 300.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(80.dp, 30.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(Color(0xFFF5F5F5))
                    .clickable(
                        onClick = {
                            scope.launch {
                                // The share call is a suspend call, so it runs in the remembered
                                // scope, which is cancelled if the sheet leaves composition before
                                // sharing finishes. The file name is built from the profile name,
                                // with a .jpg extension.
                                viewModel.shareBitmap(context, imageBitmap.asAndroidBitmap(), "${currentProfile?.name}.jpg")
                            }
                        }
                    )
            ) {
                Text(
                    text = stringResource(R.string.text_share),
                    modifier = Modifier.align(Alignment.Center),
                    color = Color(0xFF333333),
                    fontSize = 12.sp,
                )
            }
            // The weighted spacer takes all leftover row width, pushing the share button to the
            // left edge and the save button to the right.
            Spacer(modifier = Modifier.weight(1f))
            // Unlike sharing, saving is called directly on the click without a coroutine, and it
            // names the file with a .png extension.
            Box(
                modifier = Modifier
                    .size(80.dp, 30.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(Color(0xFFF5F5F5))
                    .clickable(
                        onClick = {
                            viewModel.saveBitmapToGallery(imageBitmap.asAndroidBitmap(), context, "${currentProfile?.name}.png")
                        }
                    )
            ) {
                Text(
                    text = stringResource(R.string.text_save),
                    modifier = Modifier.align(Alignment.Center),
                    color = Color(0xFF333333),
                    fontSize = 12.sp,
                )
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
    }
}

@Preview
@Composable
fun MacroProfileShareSheetPreview() {
    // The preview relies on the default null profile and the default view model from
    // hiltViewModel.
    MacroProfileShareSheet()
}
