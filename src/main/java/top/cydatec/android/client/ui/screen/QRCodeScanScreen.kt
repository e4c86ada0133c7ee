/*
 * Lets the user pick an image with the system content picker, passes its URI to the shared scan
 * view model for decoding, and then leaves the page. The picker opens by itself when the page is
 * entered, and the centred button opens it again. If the image can't be read, the error is logged
 * and a null scan result is stored before the page returns.
 */
package top.cydatec.android.client.ui.screen

import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import top.cydatec.android.client.R
import top.cydatec.android.client.ui.components.AppBar
import top.cydatec.android.client.ui.viewmodel.QRCodeScanViewModel
import java.io.IOException

/**
 * 二维码扫描页：从相册选一张图片，交给 [QRCodeScanViewModel] 识别，然后返回上一页。
 * 识别结果由共享的 qrCodeViewModel.scanResult 交给调用方。
 */
@Composable
fun QRCodeScanScreen(
    navController: NavController,
    qrCodeViewModel: QRCodeScanViewModel
) {
    val context = LocalContext.current
    val pickImageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        // No image chosen: stay on this page, so the user can pick again or go back.
        if (uri != null) {
            try {
                qrCodeViewModel.decodeQRCode(uri, context)
            } catch (e: IOException) {
                Log.w("QRCodeScanScreen", "Failed to read image", e)
                // The page closes after a failure too, so storing null gives the caller, who reads
                // the shared scan result, a defined outcome.
                qrCodeViewModel.setScanResult(null)
            }
            // Returns to the previous page both for a decoded image and for an unreadable one.
            navController.navigateUp()
        }
    }
    // The picker opens once when the page is entered.
    LaunchedEffect(Unit) { pickImageLauncher.launch("image/*") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        // Back leaves the page without touching the shared scan result.
        AppBar(title = stringResource(R.string.text_scan_qrcode), onBack = { navController.navigateUp() })
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // After a cancelled pick the user stays here, and this button is how they reopen the
            // picker.
            Button(onClick = { pickImageLauncher.launch("image/*") }) {
                Text(text = stringResource(R.string.text_scan))
            }
        }
    }
}
