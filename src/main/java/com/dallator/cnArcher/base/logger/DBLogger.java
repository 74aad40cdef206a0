package com.dallator.cnArcher.base.logger;

/**
 * The store registers no log table and nothing reads one back, so, like WebLogger's debug, info
 * and warning, every entry is discarded here.
 */
class DBLogger extends IAPPLogger {

    @Override
    public void debug(String tag, String msg, Throwable e) {
    }

    @Override
    public void info(String tag, String msg, Throwable e) {
    }

    @Override
    public void warning(String tag, String errorDesc, Throwable e) {
    }

    @Override
    public void error(String tag, String errorDesc, Throwable e) {
    }
}
