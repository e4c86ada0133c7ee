// Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common), written from the project's caller: ML Kit's barcode decoder is a native Android library that cannot load on the Robolectric host, so the image's bytes are kept for the ZXing-backed BarcodeScanner stand-in.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.net.Uri;
import java.io.IOException;
import java.io.InputStream;

public final class InputImage {
    private final byte[] encoded;

    private InputImage(byte[] encoded) {
        this.encoded = encoded;
    }

    /** Reads the whole file behind uri; throws IOException when it cannot be opened. */
    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("cannot open " + uri);
            return new InputImage(in.readAllBytes());
        }
    }

    /** The image file's bytes (PNG, JPEG, ...), as read. */
    public byte[] getEncodedBytes() {
        return encoded;
    }
}
