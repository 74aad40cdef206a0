package com.dallator.cnArcher.base.logger;

/**
 * One log destination attached to {@link LogManager}. The two-argument calls log with no throwable.
 */
public abstract class IAPPLogger {

    public abstract void debug(String tag, String msg, Throwable e);

    public abstract void info(String tag, String msg, Throwable e);

    public abstract void warning(String tag, String errorDesc, Throwable e);

    public abstract void error(String tag, String errorDesc, Throwable e);

    public void debug(String tag, String msg) {
        debug(tag, msg, null);
    }

    public void info(String tag, String msg) {
        info(tag, msg, null);
    }

    public void warning(String tag, String errorDesc) {
        warning(tag, errorDesc, null);
    }
}
