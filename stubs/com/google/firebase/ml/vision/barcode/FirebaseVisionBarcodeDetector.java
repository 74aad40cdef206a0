// Stand-in for com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector (Firebase ML Kit,
// not served here): hands the image's pixels to ZXing, which finds and decodes the barcodes in it.
package com.google.firebase.ml.vision.barcode;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.MultiFormatReader;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseVisionBarcodeDetector implements Closeable {

    /** Succeeds with the barcodes found (none is an empty list). */
    public Task<List<FirebaseVisionBarcode>> detectInImage(FirebaseVisionImage image) {
        Bitmap bitmap = image.getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        List<FirebaseVisionBarcode> barcodes = new ArrayList<>();
        try {
            for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(binary, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE))) {
                barcodes.add(new FirebaseVisionBarcode(result.getText()));
            }
        } catch (NotFoundException e) {
            // No barcode in this image.
        }
        return Tasks.forResult(barcodes);
    }

    @Override
    public void close() {
    }
}
