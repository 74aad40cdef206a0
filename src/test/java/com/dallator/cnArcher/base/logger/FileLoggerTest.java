/*
 * Checks that InstallerLog.e appends the message and the exception to the app log file at
 * AppConfig's folder and name. It also checks that FileLogger.writeDataInFile writes the given
 * text to a file and returns a Uri whose path can be read back.
 */
package com.dallator.cnArcher.base.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;

import com.dallator.cnArcher.AppConfig;
import com.dallator.cnArcher.utils.InstallerLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileLoggerTest {

    @Test
    public void appLogLandsInTheBugReportFileAndAttachmentsAreWritten() throws Exception {
        // External storage is marked mounted before logging, as the log is read from the app
        // folder path afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        InstallerLog.e("com.dallator.cnArcher.SomeScreen", "link lost", new IllegalStateException("timeout"));

        File log = new File(AppConfig.APP_FOLDER_PATH, AppConfig.APP_LOG_FILE);
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The tag keeps only the part after the last dot: "com.dallator.cnArcher.SomeScreen" is
        // logged as "E/SomeScreen".
        assertTrue(text, text.contains("E/SomeScreen: link lost"));
        // The exception's class and its message "timeout" must both appear in the file.
        assertTrue(text, text.contains("IllegalStateException: timeout"));

        Uri uri = new FileLogger().writeDataInFile("{\"a\":1}", AppConfig.INSTALL_SUMMARY_JSON_FILE);
        assertEquals("{\"a\":1}", new String(Files.readAllBytes(new File(uri.getPath()).toPath()), StandardCharsets.UTF_8));
    }
}
