// Stand-in for com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode (Firebase ML Kit, not
// served here): a barcode found in an image, with the text it encodes.
package com.google.firebase.ml.vision.barcode;

public class FirebaseVisionBarcode {
    private final String rawValue;

    FirebaseVisionBarcode(String rawValue) {
        this.rawValue = rawValue;
    }

    public String getRawValue() {
        return rawValue;
    }
}
