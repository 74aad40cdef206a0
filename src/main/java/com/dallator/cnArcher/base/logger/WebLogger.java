/*
 * Acts only on error calls, handing the tag, description and throwable to the private
 * sendErrorLogToWeb; its debug, info and warning overrides have empty bodies.
 */
package com.dallator.cnArcher.base.logger;

class WebLogger extends IAPPLogger {

    @Override
    public void debug(String tag, String msg, Throwable e) {
    }

    @Override
    public void error(String tag, String errorDesc, Throwable e) {
        sendErrorLogToWeb(tag, errorDesc, e);
    }

    @Override
    public void info(String tag, String msg, Throwable e) {
    }

    @Override
    public void warning(String tag, String errorDesc, Throwable e) {
    }

    private void sendErrorLogToWeb(String tag, String errorDesc, Throwable e) {
    }
}
