/*
 * Wraps Firebase Analytics so callers can log installer, quick-align, demo, engineering-mode,
 * validation and SNMP-timeout events through one-line static calls. Every public method goes
 * through getInstance(), which creates the Firebase client on first use from the application
 * context and then reuses it. Methods with a model argument first check it for null and log
 * nothing when it is missing; otherwise they fill a Bundle with string parameters under the keys
 * in Params. Events without useful context pass a null Bundle. setCnMaestroType is the only method
 * that sets a user property rather than logging an event.
 */
package com.dallator.cnArcher.utils;

import android.os.Bundle;

import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.features.installsummary.InstallSummary;
import com.dallator.cnArcher.model.SMType;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * <p>
 * Purpose : Class that does the firebase analytics tagging
 * </p>
 */

public final class Analytics {

    /**
     * Shared Firebase client, null until getInstance() first runs; no method reads this field
     * directly except getInstance().
     */
    private static FirebaseAnalytics instance;

    /**
     * Event names passed verbatim to logEvent; changing a value changes the event name reported,
     * which splits its history in the analytics console.
     */
    private final class CustomEvents {
        private static final String INSTALL_START = "INSTALL_START";
        private static final String INSTALL_FINISH = "INSTALL_FINISH";
        private static final String INSTALL_CANCEL = "INSTALL_CANCEL";
        private static final String INSTALL_DEFERRED = "INSTALL_DEFERRED";
        private static final String QUICK_ALIGN_START = "QUICK_ALIGN_START";
        private static final String QUICK_ALIGN_FINISH = "QUICK_ALIGN_FINISH";
        private static final String QUICK_ALIGN_CANCEL = "QUICK_ALIGN_CANCEL";
        private static final String DEMO_START = "DEMO_START";
        private static final String DEMO_EXIT = "DEMO_EXIT";
        private static final String ENG_MODE_START = "ENG_MODE_START";
        private static final String ENG_MODE_EXIT = "ENG_MODE_EXIT";
        private static final String VALIDATE_CLOUD = "VALIDATE_CLOUD";
        private static final String VALIDATE_ON_PREMISES = "VALIDATE_ON_PREMISES";
        private static final String SNMP_TIMEOUT = "SNMP_TIMEOUT";
    }

    /**
     * User property key; it holds the same string as Params.CN_MAESTRO_TYPE, so the user property
     * and the event parameter share one name.
     */
    private final class UserProperties {
        private static final String CN_MAESTRO_TYPE = "cnMaestroType";
    }

    /**
     * Bundle keys for event parameters; each value is stored with putString.
     */
    private final class Params {
        private static final String DEVICE_TYPE = "DEVICE_TYPE";
        private static final String MODE = "MODE";
        private static final String CN_MAESTRO_TYPE = "cnMaestroType";
        private static final String SW_VERSION = "SW_VERSION";
        private static final String OID = "OID";
        private static final String SCREEN = "SCREEN";
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private Analytics() {
    }

    /**
     * Creates the client lazily because the application context is only reachable through
     * CambiumApplication at call time.
     */
    private static FirebaseAnalytics getInstance() {
        if (instance == null) {
            instance = FirebaseAnalytics.getInstance(CambiumApplication.getAppContext());
        }
        return instance;
    }

    /**
     * Sends device type (the SMType's toString) and mode; a null summary skips the event entirely.
     */
    public static void logInstallStart(InstallSummary installSummary) {
        if (installSummary != null) {
            Bundle bundle = new Bundle();
            bundle.putString(Params.DEVICE_TYPE, installSummary.getSmType().toString());
            bundle.putString(Params.MODE, installSummary.getMode());
            getInstance().logEvent(CustomEvents.INSTALL_START, bundle);
        }
    }

    /**
     * Unlike the start and cancel events, the finish event also records which cnMaestro server
     * type the install used.
     */
    public static void logInstallComplete(InstallSummary installSummary) {
        if (installSummary != null) {
            Bundle bundle = new Bundle();
            bundle.putString(Params.DEVICE_TYPE, installSummary.getSmType().toString());
            bundle.putString(Params.MODE, installSummary.getMode());
            bundle.putString(Params.CN_MAESTRO_TYPE, installSummary.getServerTypeString());
            getInstance().logEvent(CustomEvents.INSTALL_FINISH, bundle);
        }
    }

    public static void logInstallCancel(InstallSummary installSummary) {
        if (installSummary != null) {
            Bundle bundle = new Bundle();
            bundle.putString(Params.DEVICE_TYPE, installSummary.getSmType().toString());
            bundle.putString(Params.MODE, installSummary.getMode());
            getInstance().logEvent(CustomEvents.INSTALL_CANCEL, bundle);
        }
    }

    /**
     * Carries the same three parameters as the finish event, so deferred and finished installs can
     * be compared by server type.
     */
    public static void logInstallDeferred(InstallSummary installSummary) {
        if (installSummary != null) {
            Bundle bundle = new Bundle();
            bundle.putString(Params.DEVICE_TYPE, installSummary.getSmType().toString());
            bundle.putString(Params.MODE, installSummary.getMode());
            bundle.putString(Params.CN_MAESTRO_TYPE, installSummary.getServerTypeString());
            getInstance().logEvent(CustomEvents.INSTALL_DEFERRED, bundle);
        }
    }

    /**
     * Quick-align events carry only the device type, so a null SMType means no event is sent.
     */
    public static void logQAStart(SMType smType) {
        if (smType != null) {
            Bundle bundle = new Bundle();
            bundle.putString(Params.DEVICE_TYPE, smType.toString());
            getInstance().logEvent(CustomEvents.QUICK_ALIGN_START, bundle);
        }
    }

    public static void logQAFinish(SMType smType) {
        if (smType != null) {
            Bundle bundle = new Bundle();
            bundle.putString(Params.DEVICE_TYPE, smType.toString());
            getInstance().logEvent(CustomEvents.QUICK_ALIGN_FINISH, bundle);
        }
    }

    public static void logQACancel(SMType smType) {
        if (smType != null) {
            Bundle bundle = new Bundle();
            bundle.putString(Params.DEVICE_TYPE, smType.toString());
            getInstance().logEvent(CustomEvents.QUICK_ALIGN_CANCEL, bundle);
        }
    }

    /**
     * Events with no parameters pass a null Bundle to logEvent.
     */
    public static void logDemoStart() {
        getInstance().logEvent(CustomEvents.DEMO_START, null);
    }

    public static void logDemoExit() {
        getInstance().logEvent(CustomEvents.DEMO_EXIT, null);
    }

    public static void logEngModeStart() {
        getInstance().logEvent(CustomEvents.ENG_MODE_START, null);
    }

    public static void logEngModeExit() {
        getInstance().logEvent(CustomEvents.ENG_MODE_EXIT, null);
    }

    public static void logValidateCloud() {
        getInstance().logEvent(CustomEvents.VALIDATE_CLOUD, null);
    }

    public static void logValidateOnPremises() {
        getInstance().logEvent(CustomEvents.VALIDATE_ON_PREMISES, null);
    }

    /**
     * Maps the stored server-type code to a readable label: "1" becomes Cloud, "2" becomes
     * OnPremises, and any other code, such as the "3" default from CNMaestroUtils.getServerType,
     * stays "No cnMaestro".
     */
    public static void setCnMaestroType(String cnMaestroType) {
        String userPropUsed = "No cnMaestro";
        // The argument must not be null, because a switch on a null String throws
        // NullPointerException before any case is tested.
        switch (cnMaestroType) {
            case "1":
                userPropUsed = "Cloud";
                break;
            case "2":
                userPropUsed = "OnPremises";
                break;
        }
        getInstance().setUserProperty(UserProperties.CN_MAESTRO_TYPE, userPropUsed);
    }

    /**
     * Only smType gates the event; screen, swVersion and oid are stored as given, so any of them
     * may be null in the Bundle.
     */
    public static void logAgentTimeout(String screen, SMType smType, String swVersion, String oid) {

        if (smType != null) {
            Bundle bundle = new Bundle();
            bundle.putString(Params.SCREEN, screen);
            bundle.putString(Params.DEVICE_TYPE, smType.toString());
            bundle.putString(Params.SW_VERSION, swVersion);
            bundle.putString(Params.OID, oid);
            getInstance().logEvent(CustomEvents.SNMP_TIMEOUT, bundle);
        }
    }
}
