/*
 * Checks QRCodeScanViewModel.decodeQRCode on image files. A PNG drawn from a ZXing QR matrix must
 * give back its text. A blank PNG must give an empty string, not null.
 */
package top.cydatec.android.client.ui.viewmodel

import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class QRCodeScanViewModelTest {
    private fun decode(file: File): String? {
        val viewModel = QRCodeScanViewModel()
        viewModel.decodeQRCode(Uri.fromFile(file), ApplicationProvider.getApplicationContext())
        // Idles the main looper so results the decode posts there reach scanResult before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        return viewModel.scanResult.value
    }

    @Test
    fun aPickedImageYieldsItsQrTextAndAnImageWithoutOneYieldsNothing() {
        val text = "iine://scan?profile=3f2a-profile"
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        val qr = BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB)
        // A true matrix cell becomes a black pixel (0), every other cell a white one (0xFFFFFF).
        for (x in 0 until 200) for (y in 0 until 200) qr.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        val qrFile = File.createTempFile("qrcode", ".png").also { ImageIO.write(qr, "png", it) }
        assertEquals(text, decode(qrFile))

        // A fresh TYPE_INT_RGB image has all pixels 0, so this file is plain black with no code in
        // it.
        val blank = File.createTempFile("blank", ".png").also { ImageIO.write(BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB), "png", it) }
        assertEquals("", decode(blank))
    }
}
