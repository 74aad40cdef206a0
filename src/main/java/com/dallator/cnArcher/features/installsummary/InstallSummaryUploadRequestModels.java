/*
 * Holds the request body used to ask for upload URLs. It has one entry for the JSON summary and up
 * to four image entries, each pairing a content type with a file name; image slots that are never
 * set stay null.
 */
package com.dallator.cnArcher.features.installsummary;

public class InstallSummaryUploadRequestModels {

    public static class UploadModel {
        private String contentType;
        private String filename;

        public UploadModel(String contentType, String filename) {
            this.contentType = contentType;
            this.filename = filename;
        }

        public String getFilename() {
            return filename;
        }
    }

    /**
     * Images are set in order, so a null slot is followed only by null slots.
     */
    private UploadModel json, image1, image2, image3, image4;

    public UploadModel getJson() {
        return json;
    }

    public void setJson(UploadModel json) {
        this.json = json;
    }

    void setImage1(UploadModel image1) {
        this.image1 = image1;
    }

    void setImage2(UploadModel image2) {
        this.image2 = image2;
    }

    void setImage3(UploadModel image3) {
        this.image3 = image3;
    }

    void setImage4(UploadModel image4) {
        this.image4 = image4;
    }
}
