/*
 * Feeds BarcodeProcessor 240x240 bitmaps of QR codes through FirebaseVisionImage and checks what
 * lands in the WorkflowModel. With the processor built with the argument 3, a code of type
 * cnArcherConf leaves the state at DETECTING and posts no list. A code of type cnArcherWO moves
 * the state to DETECTED and posts a list whose first entry carries the exact raw text. Each frame
 * goes detectInImage, then the success listener, then onSuccess, and the assertions read the model
 * state that onSuccess leaves.
 */
package com.dallator.cnArcher.features.barcode.detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dallator.cnArcher.features.barcode.camera.GraphicOverlay;
import com.dallator.cnArcher.features.barcode.models.WorkflowModel;
import com.dallator.cnArcher.features.barcode.models.WorkflowState;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BarcodeDetectionTest {

    /**
     * Draws the matrix one pixel per cell, black for set cells and white for the rest, at the same
     * 240x240 size the writer was asked for.
     */
    private static Bitmap qrFrame(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap frame = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                frame.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return frame;
    }

    private static void detect(BarcodeProcessor processor, GraphicOverlay overlay, Bitmap frame) {
        FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(frame);
        // The success listener passes the same image and overlay to onSuccess by hand. It runs
        // only if the detection Task succeeds, and a failure leaves the model untouched.
        processor.detectInImage(image).addOnSuccessListener(results -> processor.onSuccess(image, results, overlay));
    }

    @Test
    public void workOrderQrIsDetectedInWorkOrderModeAndOtherCodesAreNot() throws Exception {
        GraphicOverlay overlay = new GraphicOverlay(RuntimeEnvironment.getApplication(), null);
        WorkflowModel model = new WorkflowModel();
        // Marked live before any frame, as during a running camera session.
        model.setCameraLive(true);
        BarcodeProcessor processor = new BarcodeProcessor(overlay, model, 3);

        detect(processor, overlay, qrFrame("{\"type\":\"cnArcherConf\"}"));
        assertEquals(WorkflowState.DETECTING, model.getWorkflowState());
        // A null value shows that no barcode list was posted for the configuration code.
        assertNull(model.getDetectedBarcodeList().getValue());

        String workOrder = "{\"type\":\"cnArcherWO\",\"name\":\"Site 7\"}";
        detect(processor, overlay, qrFrame(workOrder));
        assertEquals(WorkflowState.DETECTED, model.getWorkflowState());
        // The raw value must match character for character, so the JSON reaches the model
        // unchanged.
        assertEquals(workOrder, model.getDetectedBarcodeList().getValue().get(0).getRawValue());
    }
}
