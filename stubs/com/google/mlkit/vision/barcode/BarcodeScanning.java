// Stand-in for ML Kit's BarcodeScanning (com.google.mlkit.vision.barcode), written from the project's caller: hands out the ZXing-backed BarcodeScanner stand-in.
package com.google.mlkit.vision.barcode;

public final class BarcodeScanning {
    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient() {
        return new BarcodeScanner();
    }
}
