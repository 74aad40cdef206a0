package com.dallator.cnArcher.utils;

import com.dallator.cnArcher.CambiumApplication;

/**
 * Resolves resources from the application context, for code that holds no context of its own.
 */
public class ResourceUtil {

    public static String getString(int id) {
        return CambiumApplication.getAppContext().getString(id);
    }
}
