package com.dallator.cnArcher.base.db.constants;

/**
 * <h1>SyncStatus holds the flags for synchronization</h1>
 */
public class SyncStatus {

    /**
     * default value
     */
    public static final int DEFAULT = 0;
    /**
     * new record will be added
     */
    public static final int NOT_SAVED = 1;

    /**
     * new record added in local database, ready for submission
     */
    public static final int SAVED = 2;

    /**
     * synchronization for this record started
     */
    public static final int SUBMIT = 3;

    /**
     * synchronization  errored for this record
     */
    public static final int ERROR = 4;

    /**
     * record successfully submitted to server.
     */
    public static final int COMPLETED = 5;

    /**
     * record processed in successfully on server
     */
    public static final int SUCCESS = 6;

    /**
     * synchronization pending for record
     */
    public static final int IN_PROGRESS = 7;

    /**
     * Private Constructor
     */
    private SyncStatus() {

        // Throwing here also blocks creation through reflection, so these flags are used only as
        // static constants.
        throw new IllegalStateException("Utility Class");

    }
}
