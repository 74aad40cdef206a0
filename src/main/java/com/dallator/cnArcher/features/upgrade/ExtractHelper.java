/*
 * Static helpers for software bundles and manifests stored on the device. They pull a single named
 * entry out of a gzip-compressed tar into AppConfig.APP_FOLDER_PATH, read text files into JSON,
 * and read image file names, download URLs and a config index from a JSON manifest. Each manifest
 * method parses the whole file again on every call; no state is kept between calls.
 */
package com.dallator.cnArcher.features.upgrade;

import android.media.MediaScannerConnection;

import com.dallator.cnArcher.AppConfig;
import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.base.logger.Log;
import com.dallator.cnArcher.features.download.BaseSoftwareImage;
import com.dallator.cnArcher.features.download.MultiSoftImage;
import com.dallator.cnArcher.features.download.SingleSoftwareImage;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.ComparableVersion;
import com.dallator.cnArcher.utils.InstallerLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtractHelper {

    private static final String TAG = ExtractHelper.class.getSimpleName();

    /**
     * The name is resolved relative to the app folder only.
     */
    public static boolean fileExists(String filename) {
        File f = new File(AppConfig.APP_FOLDER_PATH, filename);
        return f.exists();
    }

    /**
     * Extracts a specific file from within a Tar archive, to the App's file directory
     *
     * @param filename The name of the file to extract
     * @param tarGzPath The Path of the Tar archive to extract from
     * @return The File path if the extraction was successful, null if not
     * @throws IOException In case the operation fails
     */
    public static File extractFileToAppFolder(String filename, String tarGzPath)
            throws IOException {

        // The stream chain is file, then gzip decompression, then tar entries; try-with-resources
        // closes all of them, including when an exception is thrown.
        try (FileInputStream fileIn = new FileInputStream(tarGzPath);
             TarArchiveInputStream tarIn = new TarArchiveInputStream(
                new GzipCompressorInputStream(
                        fileIn))) {

        TarArchiveEntry entry = tarIn.getNextTarEntry();
        File target = null;
        // Entries are scanned in order and the first exact name match is extracted; if no entry
        // matches, null is returned.
        while (entry != null) {
            Log.v(TAG, "File: " + entry.getName());
            if (entry.getName().equals(filename)) {
                Log.v(TAG, "Extracting file: " + entry.getName());
                String name;
                // Only the last path segment is kept, so an entry named "dir/a.img" is written as
                // "a.img" in the app folder, replacing any file already there.
                if (filename.contains("/")) {
                    String[] split = filename.split("/");
                    name = split[split.length - 1];
                } else {
                    name = filename;
                }
                target = new File(AppConfig.APP_FOLDER_PATH, name);

                try (FileOutputStream fileOut = new FileOutputStream(target)) {
                    // The tar stream yields only the current entry's bytes, so the copy stops at
                    // the end of this entry.
                    IOUtils.copy(tarIn, fileOut);
                }
                // Registers the extracted file with the media scanner, without a completion
                // callback.
                MediaScannerConnection.scanFile(CambiumApplication.getAppContext(),
                                  new String[]{target.toString()}, null, null);
                break;
            }
            entry = tarIn.getNextTarEntry();
        }
        return target;
        }
    }

    public static JSONObject getJsonFromFile(File file) throws JSONException, IOException {
        return new JSONObject(getStringFromFile(file));
    }

    /**
     * Lines are joined without separators, so "a" and "b" on two lines become "ab"; JSON text
     * still parses because its line breaks are whitespace.
     */
    public static String getStringFromFile(File file) throws IOException {
        StringBuilder buf = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) buf.append(line);
        }
        return buf.toString();
    }

    /**
     * Reads version.BuildOfficial and version.Release. An unofficial build is only logged, while a
     * Release that ComparableVersion orders below "15.2" throws IllegalArgumentException. The
     * result is images.<fileKey>.file, and a missing key throws JSONException.
     */
    static String getImgFileNameFromManifest(String fileKey, File manifest)
            throws JSONException, IllegalArgumentException, IOException {
        JSONObject obj = getJsonFromFile(manifest);
        JSONObject version = obj.getJSONObject("version");
        boolean isOfficialBuild = version.getBoolean("BuildOfficial");
        String strVersion = version.getString("Release");
        if (!isOfficialBuild) {
            InstallerLog.e(TAG, "Downloaded build is not official.");
        }

        ComparableVersion downloadedVersion = new ComparableVersion(strVersion);
        ComparableVersion minimumVersion= new ComparableVersion("15.2");
        if (downloadedVersion.compareTo(minimumVersion) < 0) {
            throw new IllegalArgumentException("Downloaded image contains version " +
                    downloadedVersion + " which is below required version: " + minimumVersion);
        }

        return obj.getJSONObject("images")
                  .getJSONObject(fileKey)
                  .getString("file");
    }


    /**
     * Each key under type.<type>.versions produces one image. For PMP, imagePath is a string and
     * becomes a SingleSoftwareImage; for ePMP, imagePath is an object of variant to path and
     * becomes a MultiSoftImage. Other types add nothing. Paths are joined to
     * CLOUD_DEVICE_IMAGE_URL by plain concatenation, so base "B" and path "/x" give "B/x".
     */
    public static ArrayList<BaseSoftwareImage> getURLsFromManifest(File manifest, SMType type)
            throws IOException, JSONException {
        ArrayList<BaseSoftwareImage> urls = new ArrayList<>();

        JSONObject obj = getJsonFromFile(manifest);

        JSONObject versions = obj.getJSONObject("type").getJSONObject(type.toString()).getJSONObject("versions");
        String basedUrl = obj.getString("CLOUD_DEVICE_IMAGE_URL");
        Iterator<String> iterator = versions.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONObject family = versions.getJSONObject(key);
            switch (type) {
                case PMP:
                    String path1 = basedUrl + family.getString("imagePath");
                    urls.add(new SingleSoftwareImage(type.toString(),key, path1));
                    break;
                case ePMP:
                    MultiSoftImage msi = new MultiSoftImage(type.toString(),key);
                    JSONObject subFamily = family.getJSONObject("imagePath");
                    Iterator<String> subiter = subFamily.keys();
                    while (subiter.hasNext()) {
                        String key2 = subiter.next();
                        String path2 = basedUrl + subFamily.getString(key2);
                        msi.addImage(key2, path2);
                    }
                    urls.add(msi);
                    break;
            }
        }
        return urls;
    }


    /**
     * Returns -1 when the version key is not present, and for any type other than PMP, because
     * only the PMP case reads config.PageSystemSettings.
     */
    public static int getConfigPageSystemSettingIndex(File manifest, SMType type, String version)
            throws IOException, JSONException {
        int pageSystemSetting = -1;

        JSONObject obj = getJsonFromFile(manifest);
        JSONObject versions = obj.getJSONObject("type").getJSONObject(type.toString()).getJSONObject("versions");
        Iterator<String> iterator = versions.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key.equals(version)) {
                JSONObject versionObj = versions.getJSONObject(key);
                switch (type) {
                    case PMP:
                        pageSystemSetting = versionObj.getJSONObject("config").getInt("PageSystemSettings");
                        break;
                }

                // The search stops only once a value other than -1 has been read, so a stored -1
                // lets the loop continue.
                if (pageSystemSetting != -1) {
                    break;
                }
            }
        }
        return pageSystemSetting;
    }
}
