/*
 * Formats each entry as one line (timestamp, one-letter level, tag and message), followed by the
 * throwable's stack trace when one is given. Every entry opens, appends to and closes the file,
 * and any failure is reported to the system log instead of reaching the caller. writeDataInFile
 * uses the same folder but overwrites its file and throws on failure.
 */
package com.dallator.cnArcher.base.logger;

import android.net.Uri;
import android.util.Log;

import com.dallator.cnArcher.AppConfig;
import com.dallator.cnArcher.utils.StorageUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends entries to the app's log file (cnArcher/cnArcher_logs.txt on external storage), the file
 * the bug report attaches, while the storage is writable.
 */
public class FileLogger extends IAPPLogger {

    /**
     * SimpleDateFormat is not thread-safe, which is why formatting is wrapped in synchronized
     * (TIME_FORMAT).
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private static File getAppFolder() {
        return new File(AppConfig.APP_FOLDER_PATH);
    }

    @Override
    public void debug(String tag, String msg, Throwable e) {
        log("D", tag, msg, e);
    }

    @Override
    public void info(String tag, String msg, Throwable e) {
        log("I", tag, msg, e);
    }

    @Override
    public void warning(String tag, String errorDesc, Throwable e) {
        log("W", tag, errorDesc, e);
    }

    @Override
    public void error(String tag, String errorDesc, Throwable e) {
        log("E", tag, errorDesc, e);
    }

    private void log(String level, String tag, String msg, Throwable e) {
        try {
            // When external storage isn't writable, the entry is dropped without any message.
            if (!StorageUtil.isExternalStorageWritable()) {
                return;
            }
            File folder = getAppFolder();
            if (!folder.exists() && !folder.mkdirs()) {
                return;
            }
            // Locking on the class keeps lines from different threads and FileLogger instances
            // from interleaving in the shared file.
            synchronized (FileLogger.class) {
                // Passing true opens the file in append mode, and try-with-resources closes it
                // again after each entry.
                try (PrintWriter out = new PrintWriter(new FileWriter(new File(folder, AppConfig.APP_LOG_FILE), true))) {
                    String time;
                    synchronized (TIME_FORMAT) {
                        time = TIME_FORMAT.format(new Date());
                    }
                    out.println(time + " " + level + "/" + tag + ": " + msg);
                    if (e != null) {
                        e.printStackTrace(out);
                    }
                }
            }
        } catch (Exception ex) {
            // The failure goes straight to android.util.Log, so it doesn't pass back through this
            // logger.
            Log.w("FileLogger", "Unable to write the log file", ex);
        }
    }

    /**
     * Writes data to a file of the given name in the app's folder, replacing any earlier one.
     *
     * @return the file's Uri, to attach it to a mail.
     */
    public Uri writeDataInFile(String data, String fileName) throws IOException {
        File folder = getAppFolder();
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("Unable to create " + folder);
        }
        File file = new File(folder, fileName);
        // Passing false truncates any earlier file of this name before writing.
        try (Writer out = new FileWriter(file, false)) {
            out.write(data);
        }
        return Uri.fromFile(file);
    }
}
