/*
 * Fans log calls out to a set of IAPPLogger instances keyed by bit-flag type constants, and also
 * serves as the OkHttp logging sink. getInstance builds the single instance once, attaching the
 * loggers chosen by bits of its argument, and attachLogger can add more later. Each info, warning,
 * debug or error call goes to every attached logger and does nothing when none are attached. HTTP
 * log lines pass through log, which cuts off everything from "password" on before forwarding the
 * line as info.
 */
package com.dallator.cnArcher.base.logger;

import java.util.HashMap;
import java.util.Map;

import okhttp3.logging.HttpLoggingInterceptor;

public class LogManager implements HttpLoggingInterceptor.Logger{
    /**
     * Each type is a distinct power of two, so several can be combined into one int mask; for
     * example, TYPE_FILE | TYPE_DB is 10.
     */
    public static final int TYPE_FILE = 2;
    public static final int TYPE_WEB = 4;
    public static final int TYPE_DB = 8;
    public static final int TYPE_CONSOLE = 16;

    /**
     * Keyed by type constant, so each type holds at most one logger.
     */
    private Map<Integer, IAPPLogger> map = new HashMap<>();
    private static volatile LogManager instance;
    private LogManager(int loggers){
        // Bits 1, 2 and 3 match the values 2, 4 and 8. Bit 4 (TYPE_CONSOLE) is not read here, so a
        // console logger is only added through attachLogger. With a mask of 10, bits 1 and 3 are
        // set, and the file and DB loggers are attached.
        if(isBitSet(loggers, 1)){
            attachLogger(TYPE_FILE);
        }
        if(isBitSet(loggers, 2)){
            attachLogger(TYPE_WEB);
        }
        if(isBitSet(loggers, 3)){
            attachLogger(TYPE_DB);
        }
    }
    private boolean isBitSet(int n, int k){
        return ((n >> k ) & 1) == 1;
    }
    public void attachLogger(int type){
        // A type that is already attached keeps its logger; a value that matches no constant falls
        // through the switch and adds nothing.
        if(map.get(type) != null) return;
        switch (type){
            case TYPE_FILE:
                map.put(type, new FileLogger());
                break;
            case TYPE_WEB:
                map.put(type, new WebLogger());
                break;
            case TYPE_DB:
                map.put(type, new DBLogger());
                break;
            case TYPE_CONSOLE:
                map.put(type, new ConsoleLogger());
                break;
        }
    }
    public void attachLogger(int... types){
        for(int type : types){
            attachLogger(type);
        }
    }
    /**
     * The mask only counts on the first call; later calls return the existing instance and ignore
     * their argument. The volatile field and the second null check inside the lock keep concurrent
     * first calls from building two instances.
     */
    public static LogManager getInstance(int loggers){
        if(instance == null){
            synchronized (LogManager.class){
                if(instance == null){
                    instance = new LogManager(loggers);
                }
            }
        }
        return instance;
    }
    public boolean hasLoggers(){
        return !(map == null || map.isEmpty());
    }
    public void info(String tag, String msg){
        if(!hasLoggers()){
            return;
        }
        for(IAPPLogger logger : map.values()){
            logger.info(tag, msg);
        }
    }
    public void warning(String tag, String errorDesc){
        if(!hasLoggers()){
            return;
        }
        for(IAPPLogger logger : map.values()){
            logger.warning(tag, errorDesc);
        }
    }
    public void warning(String tag, Throwable e){
        // An empty description is passed so that this overload reaches the three-argument path.
        warning(tag, "", e);
    }
    public void warning(String tag, String errorDesc, Throwable e){
        if(!hasLoggers()){
            return;
        }
        for(IAPPLogger logger : map.values()){
            logger.warning(tag, errorDesc, e);
        }
    }
    public void debug(String tag, String msg){
        if(!hasLoggers()){
            return;
        }
        for(IAPPLogger logger : map.values()){
            logger.debug(tag, msg);
        }
    }
    public void error(String tag, String errorDesc){
        // A null throwable is passed when only a description is given.
        error(tag, errorDesc, null);
    }
    public void error(String tag, Throwable e){
        error(tag, "", e);
    }
    public void error(String tag, String errorDesc, Throwable e){
        if(!hasLoggers()){
            return;
        }
        for(IAPPLogger logger : map.values()){
            logger.error(tag, errorDesc, e);
        }
    }

    @Override
    public void log(String message) {
        // The line is cut at the first "password", so "email=a&password=x" is logged as
        // "email=a&". The match is case-sensitive.
        if(message.contains("password")){
            try{
                info("OkHttp",message.substring(0,message.indexOf("password")));
            }catch (Exception e){
                info("OkHttp","Hiding Password Error.");
            }
        }
        else {
            info("OkHttp",message);
        }
    }
}
