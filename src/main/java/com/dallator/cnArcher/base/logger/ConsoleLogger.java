/*
 * Passes each entry, with its throwable, to android.util.Log at the matching level. String.valueOf
 * turns a null message into the text "null", so the message handed to the system log is never
 * null.
 */
package com.dallator.cnArcher.base.logger;

/**
 * Writes each entry to the Android system log.
 */
class ConsoleLogger extends IAPPLogger {

    @Override
    public void debug(String tag, String msg, Throwable e) {
        android.util.Log.d(tag, String.valueOf(msg), e);
    }

    @Override
    public void info(String tag, String msg, Throwable e) {
        android.util.Log.i(tag, String.valueOf(msg), e);
    }

    @Override
    public void warning(String tag, String errorDesc, Throwable e) {
        android.util.Log.w(tag, String.valueOf(errorDesc), e);
    }

    @Override
    public void error(String tag, String errorDesc, Throwable e) {
        android.util.Log.e(tag, String.valueOf(errorDesc), e);
    }
}
