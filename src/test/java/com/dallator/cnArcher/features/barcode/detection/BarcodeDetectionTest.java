package com.dallator.cnArcher.features.barcode.detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The detector BarcodeProcessor uses (it can't compile yet: its camera and model classes are missing). */
@RunWith(RobolectricTestRunner.class)
public class BarcodeDetectionTest {

    private static List<FirebaseVisionBarcode> detect(Bitmap bitmap) {
        List<FirebaseVisionBarcode> found = new ArrayList<>();
        FirebaseVision.getInstance().getVisionBarcodeDetector()
                .detectInImage(FirebaseVisionImage.fromBitmap(bitmap))
                .addOnSuccessListener(found::addAll);
        return found;
    }

    @Test
    public void qrCodeInFrameYieldsItsRawValueAndBlankFrameNothing() throws Exception {
        String text = "{\"type\":\"cnArcherWO\",\"name\":\"Site 7\"}";
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap frame = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                frame.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        List<FirebaseVisionBarcode> found = detect(frame);
        assertEquals(1, found.size());
        assertEquals(text, found.get(0).getRawValue());

        frame.eraseColor(Color.WHITE);
        assertTrue(detect(frame).isEmpty());
    }
}
