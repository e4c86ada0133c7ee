// Stand-in for ML Kit's BarcodeScanner (com.google.mlkit.vision.barcode), written from the project's caller: ML Kit's native decoder cannot load on the Robolectric host, so the image is decoded with javax.imageio and its QR code read by ZXing.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.List;
import javax.imageio.ImageIO;

public final class BarcodeScanner {
    BarcodeScanner() {
    }

    /** Finds the image's QR code: a list of one, an empty list when there is none, a failed task when the image can't be read. */
    public Task<List<Barcode>> process(InputImage image) {
        try {
            BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image.getEncodedBytes()));
            if (picture == null) return Tasks.forException(new IllegalArgumentException("not an image"));
            int width = picture.getWidth();
            int height = picture.getHeight();
            int[] pixels = picture.getRGB(0, 0, width, height, null, 0, width);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            return Tasks.forResult(Collections.singletonList(new Barcode(new QRCodeReader().decode(bitmap).getText())));
        } catch (NotFoundException e) {
            return Tasks.forResult(Collections.emptyList());
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** Holds no native detector, so there is nothing to release. */
    public void close() {
    }
}
