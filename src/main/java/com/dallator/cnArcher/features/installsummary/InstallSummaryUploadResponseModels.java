/*
 * Holds the reply to the upload-URL request and turns it into what the upload stage needs. From it
 * come the JSON upload URL, an array of the image URLs present, and a confirm model that lists
 * every returned file name together with data.eTime.
 */
package com.dallator.cnArcher.features.installsummary;

import java.util.ArrayList;

public class InstallSummaryUploadResponseModels {

    String sTime;
    Data data;

    String getJsonUrl() {
        return data.json.url;
    }

    /**
     * Absent slots are skipped but slot order is kept, so two returned images give a two-element
     * array with image1's URL first.
     */
    String[] getImageUrls() {
        ArrayList<String> imageURIs = new ArrayList<>();
        if (data.image1 != null) {
            imageURIs.add(data.image1.url);
        }
        if (data.image2 != null) {
            imageURIs.add(data.image2.url);
        }
        if (data.image3 != null) {
            imageURIs.add(data.image3.url);
        }
        if (data.image4 != null) {
            imageURIs.add(data.image4.url);
        }

        return imageURIs.toArray(new String[imageURIs.size()]);
    }

    /**
     * The JSON file name always comes first and image names follow in slot order; a JSON plus two
     * images gives three names.
     */
    InstallSummaryConfirmModel getConfirmModel() {
        ArrayList<String> fileNames = new ArrayList<>();
        fileNames.add(data.json.filename);
        if (data.image1 != null) {
            fileNames.add(data.image1.filename);
        }
        if (data.image2 != null) {
            fileNames.add(data.image2.filename);
        }
        if (data.image3 != null) {
            fileNames.add(data.image3.filename);
        }
        if (data.image4 != null) {
            fileNames.add(data.image4.filename);
        }

        return new InstallSummaryConfirmModel(fileNames.toArray(new String[fileNames.size()]), data.eTime);
    }

    /**
     * Filled from the response body; any image slot or eTime that the reply leaves out stays null.
     */
    class Data {
        URI json;
        URI image1 = null;
        URI image2 = null;
        URI image3 = null;
        URI image4 = null;
        String eTime = null;
    }

    class URI {
        String contentType;
        String filename;
        String url;
    }
}
