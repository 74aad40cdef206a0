/*
 * Reads an exported cnArcher configuration in JSON on a background thread and writes its server,
 * country, scan list, security, SNMP and preferred-version settings into the shared PrefManager
 * preferences and the frequency and bandwidth tables. doInBackground runs the import steps in a
 * fixed order, and the preferred-version step can read or download a software manifest and check
 * internet access, first directly and then over a mobile-data binding. Fields set during those
 * steps (the download list, the internet-test flag and the mobile-binding flag) are read
 * afterwards by onPostExecute. onPostExecute then either reports an error or completion to the
 * ImportCallback, or hands it the list of images still to download.
 */
package com.dallator.cnArcher.features.settings;

import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dallator.cnArcher.AppConfig;
import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.http.HttpHelper;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.base.ui.CambiumBaseActivity;
import com.dallator.cnArcher.database.BandwidthTable;
import com.dallator.cnArcher.database.FrequencyTable;
import com.dallator.cnArcher.features.download.BaseSoftwareImage;
import com.dallator.cnArcher.features.download.DownloadStatus;
import com.dallator.cnArcher.features.upgrade.ExtractHelper;
import com.dallator.cnArcher.model.PSKConfig;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.NetworkBinding;
import com.dallator.cnArcher.utils.NetworkUtil;
import com.dallator.cnArcher.utils.Utility;
import com.dallator.cnArcher.utils.ValidationUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The String result of doInBackground is an error message for the user, or null when every import
 * step succeeded; progress values are status messages shown in the dialog.
 */
public class ImportAsyncTask extends AsyncTask<Void, String, String> {

    public static final String TAG = ImportAsyncTask.class.getSimpleName();
    /**
     * Weakly held so a finished or rotated activity can be collected; each use checks get() for
     * null, and onPostExecute skips the callback entirely once it is gone.
     */
    private final WeakReference<CambiumBaseActivity> activityReference;

    private ImportCallback callback;
    private ProgressDialog dialog;
    private String importString;
    private String pmpVersion;
    private String ePMPVersion;
    /**
     * Filled by processManifest with preferred images that are not yet downloaded; a non-empty
     * list is what later triggers the internet check and onDownloadStarted.
     */
    private ArrayList<BaseSoftwareImage> downloadList = new ArrayList<>();
    /**
     * Cached result of the last internet test; once true, isInternetAvailable returns it without
     * testing again.
     */
    private boolean isInternetTestAlreadyPassed;
    /**
     * Volatile because the mobile-binding callback sets it while isInternetAvailable spins reading
     * it, so the write must become visible to the looping thread.
     */
    volatile boolean isNetworkCheckWithMobileDataIsDone = false;
    /**
     * Set as soon as a mobile-data binding is requested; onPostExecute reads it to release that
     * binding before reporting an error.
     */
    private boolean isMobileNetworkBounded;

    /**
     * Must be built with an activity because the ProgressDialog needs its context; the dialog is
     * created here but only shown in onPreExecute.
     */
    ImportAsyncTask(CambiumBaseActivity activity, String importString, ImportCallback callback) {
        this.dialog = new ProgressDialog(activity);
        this.importString = importString;
        this.callback = callback;
        activityReference = new WeakReference<>(activity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog.setMessage("Please Wait...");
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        if (dialog != null && dialog.isShowing()) {
            dialog.setMessage(values[0]);
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            // Gson returns null for empty input, which the next check reports as a parse error
            // rather than letting the import steps fail on null.
            CnArcherConfig archerConfig = new Gson().fromJson(importString, CnArcherConfig.class);

            if (archerConfig == null) {
                return "cnArcher config parse error";
            }

            // A config without an app version is refused before any preference or table is
            // changed.
            if (TextUtils.isEmpty(archerConfig.getAppVersion())) {
                return "Old cnArcher config detected. Please update cnArcher and then generate configuration to import.";
            }

            // Each step writes its settings as it runs, so a failure in a later step leaves the
            // earlier settings already saved.
            importCnMaestroConfig(archerConfig);
            importCountry(archerConfig);
            importScanList(archerConfig);
            importSecurity(archerConfig);
            importSecurityEPMP(archerConfig);
            importSNMPConfig(archerConfig);
            importPrefVer(archerConfig);

            // When the manifest was already on disk, no internet test has run yet, so this is
            // where pending downloads get their connectivity check; if checkManifest already
            // passed it, the cached true is returned at once.
            if (downloadList.size() > 0) {
                isInternetAvailable();
            }

            return null;
        } catch (ManifestException e) {
            InstallerLog.e(TAG, e.getMessage());
            return "Preferred software version import failed. " + e.getMessage();
        } catch (Exception e) {
            InstallerLog.e(TAG, e);
            return "Parse Error! Make sure you are importing config generated from latest version of cnArcher.";
        }
    }

    @Override
    protected void onPostExecute(String error) {
        super.onPostExecute(error);

        // If the activity is gone, the dialog and callback are left untouched.
        if (activityReference == null || activityReference.get() == null) {
            return;
        }

        // A null error with an empty download list reports plain success: onImportComplete
        // receives null.
        if (!TextUtils.isEmpty(error) || downloadList.size() <= 0) {
            // A mobile-data binding made only for the internet test is released before reporting,
            // so it does not stay active after the import.
            if (isMobileNetworkBounded) {
                NetworkBinding.disableNetworkBinding();
                isMobileNetworkBounded = false;
            }

            if (dialog != null)
                dialog.dismiss();
            callback.onImportComplete(error);
        }
        else if (!isInternetTestAlreadyPassed) {
            if (isMobileNetworkBounded) {
                NetworkBinding.disableNetworkBinding();
                isMobileNetworkBounded = false;
            }

            if (dialog != null)
                dialog.dismiss();
            callback.onImportComplete("Unable to download preferred software images.\nPlease modify android settings to connect to a " +
                    "WIFI SSID with internet connectivity or ensure mobile data is available");
        }
        else {
            InstallerLog.e(TAG, "Internet connection available");

            if (dialog != null)
                dialog.dismiss();

            // The binding is left in place here, unlike the other branches, so the downloads can
            // use the same network.
            callback.onDownloadStarted(downloadList);
        }
    }

    /**
     * Reports its result only through the callback; with no activity it reports false at once
     * without binding, which also ends the wait loop in isInternetAvailable.
     */
    private void doMobileNetworkBinding(final NetworkUtil.InternetTestCallback callback) {
        if (activityReference == null || activityReference.get() == null) {
            callback.onInternetTestDone(false);
            return;
        }

        // Set before binding starts so the wait loop in isInternetAvailable does not request a
        // second binding while this one is pending.
        isMobileNetworkBounded = true;
        NetworkBinding networkBinding = new NetworkBinding(new NetworkBinding.NetworkBindingCallback() {
            @Override
            public void onBindingSuccessful() {
                InstallerLog.d(TAG, "on Mobile data BindingSuccessful");
                CambiumBaseActivity activity = activityReference.get();
                if (activity != null) {
                    publishProgress(activity.getString(R.string.checking_internet));
                }
                // The internet test runs only after the binding succeeds, so it is made over the
                // mobile network.
                final boolean isInternetAvailable = NetworkUtil.isInternetAvailable();
                callback.onInternetTestDone(isInternetAvailable);
            }

            @Override
            public void onBindingNotSuccessful(int errorCode, String ssidName) {
                InstallerLog.d(TAG, "on Mobile data onBindingNotSuccessful " + ssidName);
                callback.onInternetTestDone(false);
            }

            @Override
            public void onBindingStarted() {
                InstallerLog.d(TAG, "Mobile data onBindingStarted invoked");
                CambiumBaseActivity activity = activityReference.get();
                if (activity != null) {
                    publishProgress(activity.getString(R.string.enabling_mobile_data_binding));
                }
            }
        });

        networkBinding.bindToMobileNetwork();
    }

    /**
     * Maps the server type to a "keyServerType" value: "Cloud" gives "1" with a fixed cloud URL,
     * "OnPremises" gives "2" with the imported URL, and an empty or other value gives "3"; the
     * user and onboarding keys are cleared so they are entered again.
     */
    private void importCnMaestroConfig(CnArcherConfig archerConfig) {
        PrefManager pref = PrefManager.getInstance();

        if (TextUtils.isEmpty(archerConfig.getServerType())) {
            InstallerLog.i(TAG, "Server Type empty. Setting default");
            pref.putString("keyServerType", "3");
            return;
        }

        switch (archerConfig.getServerType()) {
            case "Cloud":
                pref.putString("keyServerType", "1");
                pref.putString("CloudServerURL", "https://cloud.example/");
                pref.putString("UserID", "");
                pref.putString("cambiumID", archerConfig.getCambiumId());
                pref.putString("cnMaestroOnboardingKey", "");
                break;
            case "OnPremises":
                pref.putString("keyServerType", "2");
                pref.putString("onPremisesURL", archerConfig.getServerURL());
                pref.putString("onPremisesUserID", "");
                pref.putString("onPremisesOnboardingKey", "");
                break;
            default:
                pref.putString("keyServerType", "3");
        }
    }

    /**
     * "Other" maps to "1", "India" to "2", and an empty or unknown country to "0".
     */
    private void importCountry(CnArcherConfig archerConfig) {
        PrefManager pref = PrefManager.getInstance();

        if (TextUtils.isEmpty(archerConfig.getCountry())) {
            InstallerLog.i(TAG, "Country empty. setting default");
            pref.putString("keyCountry", "0");
            return;
        }

        switch (archerConfig.getCountry()) {
            case "Other":
                pref.putString("keyCountry", "1");
                break;
            case "India":
                pref.putString("keyCountry", "2");
                break;
            default:
                pref.putString("keyCountry", "0");
                break;
        }
    }

    /**
     * Every frequency and bandwidth row is first deselected, so after import only the values in
     * this config are selected; an empty list leaves nothing selected for that type.
     */
    private void importScanList(CnArcherConfig archerConfig) {
        (new FrequencyTable()).updateAllRowsDeselected();
        (new BandwidthTable()).updateAllRowsDeselected();

        if (!TextUtils.isEmpty(archerConfig.getFrequencies())) {
            List<String> frequencyList = new ArrayList<>();
            String[] fRangeArr;
            float stepRange;
            float startValue;
            float endValue;
            String start;
            String end;

            // Entries are comma separated, and each is either a single value or a "start-end"
            // range; a range without a valid number after the dash throws and ends the import with
            // the generic parse error.
            for (String frequency : archerConfig.getFrequencies().split(",")) {
                if (frequency.contains("-")) {
                    // Expand "start-end" into every frequency between the bounds
                    fRangeArr = frequency.split("-");
                    start = fRangeArr[0];
                    end = fRangeArr[1];
                    startValue = Float.valueOf(start);
                    endValue = Float.valueOf(end);
                    frequencyList.add(start);
                    // The smaller 900 band step is used only when both bounds fall in 906–924;
                    // otherwise the PMP step applies to the whole range.
                    stepRange = AppConfig.STEP_SIZE_PMP;
                    if (is900BandFrequency(startValue) && is900BandFrequency(endValue)) {
                        stepRange = AppConfig.STEP_SIZE_900;
                    }
                    // Both bounds are always kept and the inner points step from start without
                    // reaching end; for a step of 2.5, "5000-5006" gives 5000, 5002.5, 5005, 5006.
                    // Inner values go through decimalFormat, so their text matches the table
                    // format, not raw float output.
                    while (true) {
                        startValue += stepRange;
                        if (!(startValue < endValue)) {
                            break;
                        }
                        frequencyList.add(Utility.decimalFormat.format(startValue));
                    }
                    frequencyList.add(end);
                }
                else {
                    frequencyList.add(frequency);
                }
            }

            // Selection is done for the PMP type only; the returned count of changed rows is just
            // logged.
            int frequencyChangeCount = (new FrequencyTable()).selectAllFrequencies(frequencyList, SMType.PMP);
            InstallerLog.i(TAG, frequencyChangeCount + " frequencies selected for PMP");
        }

        // A null bandwidth list leaves every PMP bandwidth deselected, since the rows were cleared
        // above.
        if (archerConfig.getBandwidths() != null) {
            int bandwidthChangeCount = (new BandwidthTable()).selectBandwidths(archerConfig.getBandwidths(), SMType.PMP);
            InstallerLog.i(TAG, bandwidthChangeCount + " bandwidths selected for PMP");
        }

        // Same range expansion as PMP, but with integers and a single fixed step, and no 900 band
        // case.
        if (!TextUtils.isEmpty(archerConfig.getFrequenciesEPMP())) {
            List<String> frequencyList = new ArrayList<>();
            String[] fRangeArr;
            int startValue;
            int endValue;
            String start;
            String end;

            for (String frequency : archerConfig.getFrequenciesEPMP().split(",")) {
                if (frequency.contains("-")) {
                    // Expand "start-end" in steps of 5
                    fRangeArr = frequency.split("-");
                    start = fRangeArr[0];
                    end = fRangeArr[1];
                    startValue = Integer.valueOf(start);
                    endValue = Integer.valueOf(end);
                    frequencyList.add(start);
                    // For a step of 5, "5700-5712" gives 5700, 5705, 5710, then the end 5712,
                    // because 5715 is not below 5712.
                    while (true) {
                        startValue += AppConfig.STEP_SIZE_EPMP;
                        if (startValue >= endValue) {
                            break;
                        }
                        frequencyList.add(String.valueOf(startValue));
                    }
                    frequencyList.add(end);
                }
                else {
                    frequencyList.add(frequency);
                }
            }

            int frequencyChangeCount = (new FrequencyTable()).selectAllFrequencies(frequencyList, SMType.ePMP);
            InstallerLog.i(TAG, frequencyChangeCount + " frequencies selected for ePMP");
        }

        if (archerConfig.getBandwidthsEPMP() != null) {
            int bandwidthChangeCount = (new BandwidthTable()).selectBandwidths(archerConfig.getBandwidthsEPMP(), SMType.ePMP);
            InstallerLog.i(TAG, bandwidthChangeCount + " bandwidths selected for ePMP");
        }
    }

    /**
     * An empty security type gives "0" (none); "PSK" gives "1" and "AAA" gives "2", each with its
     * details, and any other value gives "0".
     */
    private void importSecurity(CnArcherConfig archerConfig) {
        String securityType = archerConfig.getSecurityType();

        PrefManager pref = PrefManager.getInstance();

        if (TextUtils.isEmpty(securityType)) {
            InstallerLog.i(TAG, "PMP Security empty. Setting default");
            pref.putString("keySecurityType", "0");
            return;
        }

        switch (securityType) {
            case "PSK":
                pref.putString("keySecurityType", "1");
                PSKConfig pskConfig = archerConfig.getPskConfig();
                // The two PSK slots are independent: a key value is saved only when its type is
                // "Custom"; otherwise the type is set to 0 and the old stored key is left
                // unchanged.
                if ("Custom".equals(pskConfig.getPskTypeValue())) {
                    pref.putInt("PSK_KEY_TYPE", 1);
                    pref.putString("PSK_KEY_VALUE", pskConfig.getKey());
                } else {
                    pref.putInt("PSK_KEY_TYPE", 0);
                }

                if ("Custom".equals(pskConfig.getPskTypeValue256())) {
                    pref.putInt("PSK_KEY_TYPE_256", 1);
                    pref.putString("PSK_KEY_VALUE_256", pskConfig.getKey256());
                } else {
                    pref.putInt("PSK_KEY_TYPE_256", 0);
                }
                break;
            case "AAA":
                pref.putString("keySecurityType", "2");
                AAAExportConfig aaaConfig = archerConfig.getAaaConfig();
                // AAA type maps "mac_colon" to 1, "mac_none" to 2 and "other" to 3, with the
                // username stored only for "other"; anything else is 0.
                switch (aaaConfig.getAaaType()) {
                    case "mac_none":
                        pref.putInt("AAASecurityType", 2);
                        break;
                    case "mac_colon":
                        pref.putInt("AAASecurityType", 1);
                        break;
                    case "other":
                        pref.putInt("AAASecurityType", 3);
                        pref.putString("AAA_USERNAME", aaaConfig.getUsername());
                        break;
                    default:
                        pref.putInt("AAASecurityType", 0);
                        break;
                }
                // The password is saved for every AAA type, not only for "other".
                pref.putString("AAA_PASSWORD", aaaConfig.getPassword());

                // Phase 1 maps "eapMSChapV2" to 1 and "eappeap" to 2, and phase 2 maps "CHAP" to 1
                // and "MSCHAPv2" to 2; unknown values are 0.
                switch (aaaConfig.getPhase1()) {
                    case "eapMSChapV2":
                        pref.putInt("PHASE1", 1);
                        break;
                    case "eappeap":
                        pref.putInt("PHASE1", 2);
                        break;
                    default:
                        pref.putInt("PHASE1", 0);
                        break;
                }

                switch (aaaConfig.getPhase2()) {
                    case "CHAP":
                        pref.putInt("PHASE2", 1);
                        break;
                    case "MSCHAPv2":
                        pref.putInt("PHASE2", 2);
                        break;
                    default:
                        pref.putInt("PHASE2", 0);
                }

                pref.putString("IDENTITY", aaaConfig.getIdentity());
                pref.putBoolean("REALM_ENABLED", aaaConfig.isRealmEnabled());
                pref.putString("REALM", aaaConfig.getRealm());
                break;
            default:
                pref.putString("keySecurityType", "0");
        }
    }

    /**
     * Mirrors importSecurity with ePMP keys, but with only one PSK slot and no phase or
     * realm-enabled settings.
     */
    private void importSecurityEPMP(CnArcherConfig archerConfig) {
        String securityType = archerConfig.getSecurityTypeEPMP();

        PrefManager pref = PrefManager.getInstance();

        if (TextUtils.isEmpty(securityType)) {
            InstallerLog.i(TAG, "ePMP Security empty. Setting default");
            pref.putString("keySecurityTypeEPMP", "0");
            return;
        }

        switch (securityType) {
            case "PSK":
                pref.putString("keySecurityTypeEPMP", "1");
                PSKConfig pskConfig = archerConfig.getPskConfigEPMP();
                if ("Custom".equals(pskConfig.getPskTypeValue())) {
                    pref.putInt("PSK_KEY_TYPE_ePMP", 1);
                    pref.putString("PSK_KEY_VALUE_ePMP", pskConfig.getKey());
                } else {
                    pref.putInt("PSK_KEY_TYPE_ePMP", 0);
                }
                break;
            case "AAA":
                pref.putString("keySecurityTypeEPMP", "2");
                AAAExportConfig aaaConfig = archerConfig.getAaaConfigEPMP();
                switch (aaaConfig.getAaaType()) {
                    case "mac_none":
                        pref.putInt("AAASecurityTypeEPMP", 2);
                        break;
                    case "mac_colon":
                        pref.putInt("AAASecurityTypeEPMP", 1);
                        break;
                    case "other":
                        pref.putInt("AAASecurityTypeEPMP", 3);
                        pref.putString("AAA_USERNAME_ePMP", aaaConfig.getUsername());
                        break;
                    default:
                        pref.putInt("AAASecurityTypeEPMP", 0);
                        break;
                }
                pref.putString("AAA_PASSWORD_ePMP", aaaConfig.getPassword());
                pref.putString("IDENTITY_ePMP", aaaConfig.getIdentity());
                pref.putString("REALM_ePMP", aaaConfig.getRealm());
                break;
            default:
                pref.putString("keySecurityTypeEPMP", "0");
        }
    }

    /**
     * Blank values fall back to a fixed default address and a fixed community string, so both
     * preferences are always written.
     */
    private void importSNMPConfig(CnArcherConfig archerConfig) {

        PrefManager pref = PrefManager.getInstance();
        String localIP = archerConfig.getLanIP();
        String communityString = archerConfig.getCommunityString();

        if (TextUtils.isEmpty(localIP)) {
            InstallerLog.i(TAG, "empty SM LAN IP. Setting default");
            localIP = "169.254.1.1";
        }
        if (TextUtils.isEmpty(communityString)) {
            InstallerLog.i(TAG, "empty Community String. Setting default");
            communityString = "Canopy";
        }

        pref.putString("UserConfiguredIP", localIP);
        pref.putString("UserCommunityString", communityString);
    }

    /**
     * The auto-disable flag is always saved; the manifest is checked only when at least one
     * preferred version is given, and those versions stay in fields for processManifest.
     */
    private void importPrefVer(CnArcherConfig config) {

        PrefManager pref = PrefManager.getInstance();

        pref.putBoolean("auto_disable_mobile_data", config.isAutoDisableData());
        pmpVersion = config.getPrefVerPMP();
        ePMPVersion = config.getPrefVerEPMP();

        if (TextUtils.isEmpty(pmpVersion) && TextUtils.isEmpty(ePMPVersion)) {
            InstallerLog.i(TAG, "No Pref version found");
            return;
        }

        // Any ManifestException from here reaches doInBackground and becomes the "Preferred
        // software version import failed" message.
        checkManifest();
    }

    /**
     * Both network flags are reset so this import starts with no cached internet result and no
     * binding recorded.
     */
    private void checkManifest() throws ManifestException {
        isInternetTestAlreadyPassed = false;
        isMobileNetworkBounded = false;

        publishProgress("Checking Software Manifest...");
        File manifestFile = new File(AppConfig.SOFTWARE_MANIFEST_PATH);

        // A manifest already on disk is used without any network access; only a missing file
        // requires a connection and a download.
        if (manifestFile.exists()) {
            processManifest();
        } else if (isInternetAvailable()) {
            getManifest();
        } else {
            throw new ManifestException("Problem downloading manifest file.\nPlease modify android settings to connect to a " +
                    "WIFI SSID with internet connectivity or ensure mobile data is available");
        }
    }

    /**
     * Runs on the background thread and can block until the mobile-data test finishes. The order
     * is: cached result, then the current connection, then a mobile-data binding.
     */
    private boolean isInternetAvailable() {

        if (activityReference == null || activityReference.get() == null) {
            return isInternetTestAlreadyPassed;
        }
        if (isInternetTestAlreadyPassed) {
            return isInternetTestAlreadyPassed;
        }

        // If the process is bound to Wi-Fi, that binding is dropped first so the test is not
        // limited to a Wi-Fi network that may have no internet.
        NetworkInfo wifiInfo = NetworkUtil.getBoundNetworkInfo();

        if (!isInternetTestAlreadyPassed && wifiInfo != null && wifiInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            NetworkBinding.disableWifiBinding(PrefManager.VALUE_AUTO_BINDING_WIFI_DISABLED_AT_RUNTIME);
        }

        publishProgress(activityReference.get().getString(R.string.checking_internet));

        // Direct test over the current default network; if it passes, no mobile binding is
        // attempted.
        isInternetTestAlreadyPassed = NetworkUtil.isInternetAvailable();

        if (isInternetTestAlreadyPassed) {
            return isInternetTestAlreadyPassed;
        }

        // Wait until the mobile data binding reports its internet test result
        isNetworkCheckWithMobileDataIsDone = false;
        // Busy-waits on the background thread: the first pass requests one binding, which sets
        // isMobileNetworkBounded, and later passes only spin until the callback sets the done
        // flag.
        while (!isNetworkCheckWithMobileDataIsDone) {
            if (isMobileNetworkBounded) {
                continue;
            }
            // The lambda parameter shadows the field, so the field is written through
            // ImportAsyncTask.this.
            doMobileNetworkBinding(isInternetTestAlreadyPassed -> {
                ImportAsyncTask.this.isInternetTestAlreadyPassed = isInternetTestAlreadyPassed;
                isNetworkCheckWithMobileDataIsDone = true;
            });
        }

        return isInternetTestAlreadyPassed;
    }

    /**
     * The URL is checked before any download is tried; an invalid URL fails the import with its
     * own message.
     */
    private void getManifest() {
        if (!ValidationUtils.isValidUrl(Utility.getSoftwareURL())) {
            throw new ManifestException("Invalid Manifest URL!");
        }

        publishProgress("Downloading Manifest...");
        boolean isDownloadSuccess = false;
        try {
            // An IOException is only logged and leaves the success flag false, so it is reported
            // by the check below as a failed download.
            isDownloadSuccess = HttpHelper.download(Utility.getSoftwareURL(), AppConfig.SOFTWARE_MANIFEST_PATH);
        } catch (IOException e) {
            InstallerLog.e(TAG, "Manifest download failed!");
            InstallerLog.e(TAG, e);
        }

        if (!isDownloadSuccess) {
            throw new ManifestException("Manifest Download Failed!");
        }

        processManifest();
    }

    /**
     * For each type with a preferred version, only the first manifest entry with exactly that
     * version is used; if no entry matches, nothing is saved or queued for that type.
     */
    private void processManifest() {
        try {
            publishProgress("Processing Manifest...");
            File extractedFile = new File(AppConfig.SOFTWARE_MANIFEST_PATH);

            if (!TextUtils.isEmpty(pmpVersion)) {
                for (BaseSoftwareImage softwareImage : ExtractHelper.getURLsFromManifest(extractedFile, SMType.PMP)) {
                    if (softwareImage.getVersion().equals(pmpVersion)) {
                        softwareImage.initDownloadStatus();
                        // An image already on the device is set as the preferred version at once;
                        // otherwise it is queued and the preference is left for the download step.
                        if (DownloadStatus.DOWNLOADED == softwareImage.getDownloadStatus()) {
                            PrefManager.getInstance().putString("PREF_VERSION_PMP", pmpVersion);
                        } else {
                            downloadList.add(softwareImage);
                        }
                        break;
                    }
                }
            }

            if (!TextUtils.isEmpty(ePMPVersion)) {
                for (BaseSoftwareImage softwareImage : ExtractHelper.getURLsFromManifest(extractedFile, SMType.ePMP)) {
                    if (softwareImage.getVersion().equals(ePMPVersion)) {
                        softwareImage.initDownloadStatus();
                        if (DownloadStatus.DOWNLOADED == softwareImage.getDownloadStatus()) {
                            PrefManager.getInstance().putString("PREF_VERSION_ePMP", ePMPVersion);
                        } else {
                            downloadList.add(softwareImage);
                        }
                        break;
                    }
                }
            }
        } catch (IOException | JSONException e) {
            InstallerLog.e(TAG, e);
            throw new ManifestException("Manifest parse error: " + e.getMessage());
        }
    }

    private boolean is900BandFrequency(float frequency) {
        // Inclusive bounds: 906 and 924 both count as 900 band, 925 does not.
        return frequency >= 906.0F && frequency <= 924.0F;
    }

    /**
     * Unchecked, so it can pass through the import steps without throws clauses and be caught by
     * its own handler in doInBackground.
     */
    private class ManifestException extends RuntimeException {
        public ManifestException(String message) {
            super(message);
        }
    }

    /**
     * Exactly one method is called per run, on the UI thread from onPostExecute, and only while
     * the activity is still alive.
     */
    public interface ImportCallback {
        void onDownloadStarted(ArrayList<BaseSoftwareImage> downloadList);

        void onImportComplete(String error);
    }
}
