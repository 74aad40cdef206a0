/*
 * Forwards debug, info, warning and error messages to the application logger, first shortening
 * each tag to its last dot-separated segment.
 */
package com.dallator.cnArcher.utils;

import com.dallator.cnArcher.CambiumApplication;

public class InstallerLog {
    public static void d(String tag, String message) {
        CambiumApplication.getAppLogger().debug(getLogTag(tag), message);
    }

    public static void i(String tag, String message) {
        CambiumApplication.getAppLogger().info(getLogTag(tag), message);
    }

    public static void w(String tag, String message) {
        CambiumApplication.getAppLogger().warning(getLogTag(tag), message);
    }

    public static void e(String tag, String message) {
        CambiumApplication.getAppLogger().error(getLogTag(tag), message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        CambiumApplication.getAppLogger().error(getLogTag(tag), message, throwable);
    }

    public static void e(String tag, Throwable throwable) {
        CambiumApplication.getAppLogger().error(getLogTag(tag), throwable);
    }

    /**
     * Example: "com.x.Foo" becomes "Foo". A tag with no dot comes back whole, and a tag made only
     * of dots splits into an empty array and is also returned unchanged. A null tag throws.
     */
    private static String getLogTag(String tag) {
        String[] packages = tag.split("\\.");
        if (packages.length > 0) {
            return packages[packages.length - 1];
        }

        return tag;
    }
}
