/*
 * Decodes a QR code from an image file with ML Kit and publishes the text through scanResult.
 * decodeQRCode loads the image from the uri and runs the barcode scanner asynchronously. Both
 * success and failure pass their outcome to setScanResult from the task listeners.
 */
package top.cydatec.android.client.ui.viewmodel

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class QRCodeScanViewModel @Inject constructor(
) : ViewModel() {
    private val _scanResult = MutableLiveData<String>()
    val scanResult: LiveData<String> = _scanResult

    fun decodeQRCode(uri: Uri, context: Context) {
        val image = InputImage.fromFilePath(context, uri)
        val scanner = BarcodeScanning.getClient()
        scanner.process(image)
            .addOnSuccessListener { barcodes ->
                Log.i("QRCodeScanViewModel", "barcodes: $barcodes")
                // Takes the first barcode whose raw value is not blank; if there is none, null is
                // passed on.
                val firstValue = barcodes.firstOrNull { it.rawValue.isNullOrBlank() == false }
                setScanResult(firstValue?.rawValue)
            }
            .addOnFailureListener {
                Log.i("QRCodeScanViewModel", "error: $it")
                setScanResult(null)
            }
            .addOnCompleteListener { scanner.close() }
    }

    fun setScanResult(result: String?) {
        // A null result becomes an empty string, so observers see the same value for no code found
        // and for a failed scan.
        _scanResult.value = result ?: ""
    }
}
