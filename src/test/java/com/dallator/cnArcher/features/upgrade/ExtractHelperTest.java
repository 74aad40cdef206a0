/*
 * Reads software images the way the upgrade does, against a local image server. The test starts
 * the server with a fresh data file on the port it then reports, and points the JVM trust store at
 * the server's certificate store. It downloads the device manifest with the app's downloader and
 * finds the 16.1 release in it. It downloads that release's archive, extracts manifest.json, and
 * then extracts the image that file names for code 11-C120. The server is stopped in a finally
 * block even when an assertion fails.
 */
package com.dallator.cnArcher.features.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dallator.cnArcher.AppConfig;
import com.dallator.cnArcher.features.download.BaseSoftwareImage;
import com.dallator.cnArcher.features.download.FileDownloadCallback;
import com.dallator.cnArcher.features.download.FileDownloaderTask;
import com.dallator.cnArcher.features.download.SingleSoftwareImage;
import com.dallator.cnArcher.model.SMType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import standin.cloud.CloudServer;

/** Software images: manifest and PMP image from the image server, read as the upgrade reads them. */
@RunWith(RobolectricTestRunner.class)
public class ExtractHelperTest {

    @Test
    public void pmpImageFromManifestYieldsThePlatformImage() throws Exception {
        File dir = new File("target/standin-test");
        // Deleting the data file first keeps any data from an earlier run out of this one.
        new File(dir, "cloud-data.json").delete();
        CloudServer server = CloudServer.start(new File(dir, "cloud-data.json"), dir, 0);
        System.setProperty("javax.net.ssl.trustStore", server.trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", CloudServer.STORE_PASS);
        new File(AppConfig.APP_FOLDER_PATH).mkdirs();
        try {
            File manifest = new File(download("https://127.0.0.1:" + server.port() + "/installer/device-software.manifest"));
            List<BaseSoftwareImage> images = ExtractHelper.getURLsFromManifest(manifest, SMType.PMP);
            SingleSoftwareImage release = null;
            // If several images share version 16.1, the last one wins. The cast expects that entry
            // to be a SingleSoftwareImage.
            for (BaseSoftwareImage image : images) {
                if (image.getVersion().equals("16.1")) release = (SingleSoftwareImage) image;
            }
            assertNotNull(release);
            // For release 16.1, the manifest must give the config page system setting index 3.
            assertEquals(3, ExtractHelper.getConfigPageSystemSettingIndex(manifest, SMType.PMP, "16.1"));

            String archive = download(release.getUrl());
            // manifest.json is taken out of the archive first because the image path for code
            // 11-C120 is read from it. That path is then extracted from the same archive.
            File json = ExtractHelper.extractFileToAppFolder("manifest.json", archive);
            String imagePath = ExtractHelper.getImgFileNameFromManifest("11-C120", json);
            File image = ExtractHelper.extractFileToAppFolder(imagePath, archive);
            assertTrue(image.length() > 0);
        } finally {
            server.stop();
        }
    }

    /** Downloads as the image screens do, with the app's FileDownloaderTask; returns the file path. */
    private static String download(String url) throws InterruptedException {
        // A one-element array lets the anonymous callback hand back its outcome. On error or
        // cancel it holds a message instead of a path, which then fails the exists check below.
        String[] result = new String[1];
        new FileDownloaderTask(new FileDownloadCallback() {
            @Override public void onProgress(String filename, int progress) { }
            @Override public void onError(String filename, String error) { result[0] = "error " + error; }
            @Override public void onCancelled(String filename) { result[0] = "cancelled"; }
            @Override public void onComplete(String filename, String filepath) { result[0] = filepath; }
        }).execute(url);
        // Polls up to 1000 times with 20 ms sleeps, about 20 seconds, draining the main looper so
        // callbacks posted there can run.
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The result text is the assertion message, so a failed download reports its error.
        assertTrue(String.valueOf(result[0]), result[0] != null && new File(result[0]).exists());
        return result[0];
    }
}
