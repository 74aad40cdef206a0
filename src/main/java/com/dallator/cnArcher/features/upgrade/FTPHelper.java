/*
 * Sends a local file to a device over FTP on port 21, logging in with credentials from PMPUtils
 * and returning the result of storeFile. A rejected login throws PMPLoginException, and each
 * method's finally block disconnects if the client is still connected, whichever way the method
 * exits. uploadSWImg switches to passive mode and binary type before sending; uploadFile leaves
 * the client's defaults and can store under a different remote name.
 */
package com.dallator.cnArcher.features.upgrade;

import android.text.TextUtils;

import com.dallator.cnArcher.features.login.PMPLoginException;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.PMPUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * Helper for uploading files to the device over FTP.
 */

public class FTPHelper {

    private static final int FTP_PORT = 21;
    /**
     * A 10 MB transfer buffer is applied in both upload methods through setBufferSize.
     */
    private static final int BUFFER_SIZE = 1024 * 1024 * 10; // 10 MB

    public static final String TAG = FTPHelper.class.getSimpleName();

    /**
     * Uploads a software image file to the device
     *
     * @param ipAddress The device address
     * @param imgFile   The software image file to upload
     * @return true if the file was stored
     */
    public static boolean uploadSWImg(String ipAddress, File imgFile) throws IOException, PMPLoginException {
        FTPClient ftpClient = new FTPClient();

        try {
            ftpClient.connect(ipAddress, FTP_PORT);
            boolean isLoginSuccess =  ftpClient.login(PMPUtils.getPMPUsername(), PMPUtils.getPMPPassword());
            if (!isLoginSuccess) {
                throw new PMPLoginException();
            }
            // In passive mode the client opens the data connection to the server.
            ftpClient.enterLocalPassiveMode();
            // binary transfer
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            // send upgrade file
            InstallerLog.d(TAG, "Uploading file: " + imgFile.getName());

            ftpClient.setBufferSize(BUFFER_SIZE);

            boolean result;
            try (FileInputStream inputStream = new FileInputStream(imgFile)) {
                // Stores the file under its local name in the server's current working directory;
                // a false result means the server did not accept it.
                result = ftpClient.storeFile(imgFile.getName(), inputStream);
            }

            // On success the session is logged out and disconnected here; the finally block still
            // covers exceptions thrown anywhere above.
            ftpClient.logout();
            ftpClient.disconnect();
            return result;
        } finally {
            if (ftpClient.isConnected()) {
                ftpClient.disconnect();
            }
        }
    }

    public static boolean uploadFile(String ipAddress, File file, String targetFileName) throws IOException, PMPLoginException {
        FTPClient ftpClient = new FTPClient();

        try {
            ftpClient.connect(ipAddress, FTP_PORT);
            boolean isLoginSuccess = ftpClient.login(PMPUtils.getPMPUsername(), PMPUtils.getPMPPassword());
            if (!isLoginSuccess) {
                throw new PMPLoginException();
            }

            // send upgrade file
            InstallerLog.d(TAG, "Uploading file: " + file.getName());

            ftpClient.setBufferSize(BUFFER_SIZE);

            boolean result;
            try (FileInputStream inputStream = new FileInputStream(file)) {
                // A null or empty targetFileName falls back to the local file's name.
                result = ftpClient.storeFile(TextUtils.isEmpty(targetFileName) ? file.getName() : targetFileName,
                        inputStream);
            }

            ftpClient.logout();
            ftpClient.disconnect();
            return result;
        } finally {
            if (ftpClient.isConnected()) {
                ftpClient.disconnect();
            }
        }
    }

}
