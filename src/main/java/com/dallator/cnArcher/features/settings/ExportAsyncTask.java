/*
 * Builds and writes a settings export file off the UI thread. onPreExecute shows a progress dialog
 * that cannot be cancelled. doInBackground reads preferences and database selections into a
 * CnArcherConfig, turns it into JSON, writes it to config.cnarcher in the app folder and returns
 * either the file Uri or an error message. onPostExecute dismisses the dialog and hands that
 * result to the callback. The content field carries the JSON text from the background step to the
 * success callback, and getShortList with isNext compresses frequency lists into comma-separated
 * values and hyphen ranges.
 */
package com.dallator.cnArcher.features.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dallator.cnArcher.AppConfig;
import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.database.BandwidthModel;
import com.dallator.cnArcher.database.BandwidthTable;
import com.dallator.cnArcher.database.FrequencyModel;
import com.dallator.cnArcher.database.FrequencyTable;
import com.dallator.cnArcher.model.PSKConfig;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.CNMaestroUtils;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * The Object result is a Uri on success or a String message on failure, and onPostExecute tells
 * the two apart only with instanceof String.
 */
public class ExportAsyncTask extends AsyncTask<Void, Integer, Object> {

    /**
     * For each run exactly one of these methods is called, from onPostExecute, which AsyncTask
     * runs on the UI thread.
     */
    public interface ExportCallback{
        void onExportSuccess(String jsonContent, Uri uri);
        void onExportError(String error);
    }

    public static final String TAG = ExportAsyncTask.class.getSimpleName();
    private ExportCallback callback;
    /**
     * Set in doInBackground before the file is written, so it holds the JSON even if the write
     * then fails, but it is only passed on in the success path.
     */
    private String content;
    /**
     * Created in the constructor from the caller's context, so the dialog is shown in that
     * context's window.
     */
    private ProgressDialog dialog;

    ExportAsyncTask(Context context, ExportCallback callback) {
        dialog = new ProgressDialog(context);
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
        // set the progress dialog
        dialog.setMessage("Creating config file to export...");
        // With cancelling turned off, the dialog stays up until onPostExecute dismisses it.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected Object doInBackground(Void... voids) {

        // A single try covers gathering, serializing and writing, so any exception in these steps,
        // including a bad frequency string in isNext, becomes an error message instead of a crash.
        try {

            final CnArcherConfig cnArcherConfig = new CnArcherConfig();
            cnArcherConfig.setAppVersion();
            cnArcherConfig.setType("cnArcherConf");

            // Each add step only fills fields on cnArcherConfig, so all of them must finish before
            // the object is serialized below.
            addCnMaestroExportConfig(cnArcherConfig);
            addCountryExportConfig(cnArcherConfig);
            addFrequencies(cnArcherConfig);
            addBandwidths(cnArcherConfig);
            addFrequenciesEPMP(cnArcherConfig);
            addBandwidthsEPMP(cnArcherConfig);
            addSecurityExportConfig(cnArcherConfig);
            addEPMPSecurityConfig(cnArcherConfig);
            addSNMPExportConfig(cnArcherConfig);
            addPrefVersions(cnArcherConfig);
            addPrefSwUrl(cnArcherConfig);

            // Utility.createJson's output is parsed back into a JSONObject, so text that is not
            // valid JSON throws here and ends in the error path.
            final JSONObject jsonObject = new JSONObject(Utility.createJson(cnArcherConfig));

            content = jsonObject.toString();
            // the content holds keys and passwords, so it is not logged
            InstallerLog.i(TAG, "Export JSON created");

            // Opening the stream with append set to false replaces any earlier export file instead
            // of adding to it.
            final File exportFile = new File(AppConfig.APP_FOLDER_PATH, "config.cnarcher");
            // The nested try-with-resources blocks close the writer first and then the stream. The
            // writer uses the platform default charset.
            try (FileOutputStream fos = new FileOutputStream(exportFile, false)) {
                try (OutputStreamWriter writer = new OutputStreamWriter(fos)) {
                    writer.write(jsonObject.toString());
                }
            }

            return Uri.fromFile(exportFile);
        } catch (final Exception e) {
            InstallerLog.e(TAG, e);
            // getMessage can be null, so toString is the fallback. This keeps the failure result a
            // String, which onPostExecute needs in order to take the error path.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    @Override
    protected void onPostExecute(Object result) {

        //Dismiss the progress dialog.
        if (dialog != null) {
            dialog.dismiss();
        }

        if (result instanceof String) {
            callback.onExportError(result.toString());
        } else {
            // The cast holds because doInBackground returns only a Uri or a String, and Strings
            // were handled above.
            callback.onExportSuccess(content, (Uri) result);
        }
    }

    /**
     * Server type "1" exports the cambiumID preference and "2" exports the on-premises URL. Any
     * other value leaves both server fields unset.
     */
    private void addCnMaestroExportConfig(CnArcherConfig cnArcherConfig) {

        PrefManager mPrefManager = PrefManager.getInstance();

        switch (CNMaestroUtils.getServerType()) {
            case "1":
                cnArcherConfig.setServerType("Cloud");
                cnArcherConfig.setCambiumId(mPrefManager.getString("cambiumID"));
                break;

            case "2":
                cnArcherConfig.setServerType("OnPremises");
                cnArcherConfig.setServerURL(mPrefManager.getString("onPremisesURL"));
                break;
        }
    }

    private void addCountryExportConfig(CnArcherConfig cnArcherConfig) {

        // A missing preference reads as "0", which matches no case, so no country is exported.
        String country = PrefManager.getInstance().getString("keyCountry", "0");

        switch (country) {

            case "1":
                cnArcherConfig.setCountry("Other");
                break;
            case "2":
                cnArcherConfig.setCountry("India");
                break;
        }
    }

    /**
     * The 900 MHz band is taken out of the PMP band list and compressed separately with its own
     * step. Its result is appended after the other bands. For example, "5475-5485" and "906"
     * become "5475-5485,906". If only one part is non-empty, that part alone is used.
     */
    private void addFrequencies(CnArcherConfig cnArcherConfig) {

        Resources res = CambiumApplication.getAppContext().getResources();
        // Arrays.asList is fixed-size and would throw UnsupportedOperationException on remove, so
        // it is copied into a LinkedList first.
        List<String> bands = new LinkedList<>(Arrays.asList(res.getStringArray(R.array.bands)));
        String lowFreq = res.getString(R.string.nine_hundred_mhz);

        bands.remove(lowFreq);
        String frequency = getShortList(new FrequencyTable().getSelectedFrequencies(bands, SMType.PMP), AppConfig.STEP_SIZE_PMP);
        String lowFrequency = getShortList(new FrequencyTable().getSelectedFrequencies(Arrays.asList(lowFreq), SMType.PMP), AppConfig.STEP_SIZE_900);

        if (TextUtils.isEmpty(frequency)) {
            frequency = lowFrequency;
        } else if (!TextUtils.isEmpty(lowFrequency)) {
            frequency = frequency + "," + lowFrequency;
        }

        InstallerLog.i(TAG, "PMP Frequencies: " + frequency);
        if (!TextUtils.isEmpty(frequency)) {
            cnArcherConfig.setFrequencies(frequency);
        }
    }

    /**
     * Collapses runs of frequencies, in list order, where each value is exactly step above the one
     * before. Trace with step 5 and 5000, 5005, 5010, 5020: the first value is appended, 5005 adds
     * "-" and marks a run, 5010 adds nothing because the text already ends in "-", and 5020 breaks
     * the run, appending the last value 5010 and then ",5020", which gives "5000-5010,5020". When
     * the final element continues a run, it closes the run itself, so 5000, 5005 gives
     * "5000-5005". An empty list gives "".
     */
    private String getShortList(List<FrequencyModel> frequencyModels, float value) {

        StringBuilder frequency = new StringBuilder();
        String lastFreq = null;
        boolean isContinuous = false;
        for (int counter = 0; counter < frequencyModels.size(); counter++) {
            final String currentFrequency = frequencyModels.get(counter).getFrequency();
            if (lastFreq == null) {
                if (frequency.length() > 0) {
                    frequency.append(",");
                }
                frequency.append(currentFrequency);
            } else if (isNext(lastFreq, currentFrequency, value)) {
                // if this is the last one then close the run with it
                if (counter == frequencyModels.size() - 1) {
                    if (!isContinuous) frequency.append("-");
                    isContinuous = false;
                    frequency.append(currentFrequency);
                } else if (!"-".equals(frequency.substring(frequency.length() - 1))) {
                    // if already continuous then dont add symbol
                    frequency.append("-");
                    isContinuous = true;
                }
            } else {
                if (isContinuous) {
                    frequency.append(lastFreq);
                }
                isContinuous = false;
                frequency.append(",");
                frequency.append(currentFrequency);
            }
            lastFreq = currentFrequency;
        }
        return frequency.toString();
    }

    /**
     * Parses both strings as floats and compares their difference to the step with exact equality.
     * For example, 5480 and 5485 with step 5 match. A non-numeric string throws
     * NumberFormatException.
     */
    private boolean isNext(String lastFreq, String currentFreq, float value) {

        float lastSec = Float.valueOf(lastFreq);
        float currentSec = Float.valueOf(currentFreq);
        return (currentSec - lastSec == value);
    }

    /**
     * Groups the selected PMP bandwidths by band. Distinct bands are collected first, then all
     * models are scanned for each band, keeping query order within a band. Models (X,a), (X,b),
     * (Y,a) give X→[a,b] and Y→[a]. Key order in the HashMap is not defined, and an empty
     * selection still sets an empty map.
     */
    private void addBandwidths(CnArcherConfig cnArcherConfig) {

        List<BandwidthModel> bandwidthModels = new BandwidthTable().getSelectedBandwidths(SMType.PMP);
        Set<String> bands = new HashSet<>();

        for (BandwidthModel bandwidthModel : bandwidthModels) {
            bands.add(bandwidthModel.getBand());
        }

        HashMap<String, ArrayList<String>> bandwiths = new HashMap<>();
        for (String band : bands) {
            ArrayList<String> bandwidth = new ArrayList<>();
            for (BandwidthModel bandwidthModel : bandwidthModels) {
                if (bandwidthModel.getBand().equals(band)) {
                    bandwidth.add(bandwidthModel.getBandwidths());
                }
            }
            bandwiths.put(band, bandwidth);
        }

        cnArcherConfig.setBandwidths(bandwiths);
    }

    private void addFrequenciesEPMP(CnArcherConfig cnArcherConfig) {

        Resources res = CambiumApplication.getAppContext().getResources();
        // ePMP bands share one step size and are compressed in a single pass. This list is not
        // modified, so the fixed-size Arrays.asList view is enough here.
        List<String> bands = Arrays.asList(res.getStringArray(R.array.bands_epmp));
        String frequency = getShortList(new FrequencyTable().getSelectedFrequencies(bands, SMType.ePMP), AppConfig.STEP_SIZE_EPMP);
        InstallerLog.i(TAG, "ePMP Frequencies: " + frequency);
        if (!TextUtils.isEmpty(frequency)) {
            cnArcherConfig.setFrequenciesEPMP(frequency);
        }
    }

    /**
     * Same grouping as addBandwidths, but over the ePMP selection and stored in the ePMP field.
     */
    private void addBandwidthsEPMP(CnArcherConfig cnArcherConfig) {

        List<BandwidthModel> bandwidthModels = new BandwidthTable().getSelectedBandwidths(SMType.ePMP);
        Set<String> bands = new HashSet<>();

        for (BandwidthModel bandwidthModel : bandwidthModels) {
            bands.add(bandwidthModel.getBand());
        }

        HashMap<String, ArrayList<String>> bandwiths = new HashMap<>();
        for (String band : bands) {
            ArrayList<String> bandwidth = new ArrayList<>();
            for (BandwidthModel bandwidthModel : bandwidthModels) {
                if (bandwidthModel.getBand().equals(band)) {
                    bandwidth.add(bandwidthModel.getBandwidths());
                }
            }
            bandwiths.put(band, bandwidth);
        }

        cnArcherConfig.setBandwidthsEPMP(bandwiths);
    }

    /**
     * Security type "1" exports PSK settings and "2" exports AAA settings. A missing preference
     * reads as "0", so nothing is exported.
     */
    private void addSecurityExportConfig(CnArcherConfig cnArcherConfig) {

        PrefManager mPrefManager = PrefManager.getInstance();

        switch (mPrefManager.getString("keySecurityType", "0")) {

            case "1":
                cnArcherConfig.setSecurityType("PSK");
                PSKConfig pskConfig = new PSKConfig();

                int pskTypeValue = mPrefManager.getInt("PSK_KEY_TYPE", 0);
                // The two key types are handled independently. Only a value of 1 exports a key.
                // Any other value, including the missing default 0, exports "Default" without a
                // key.
                int pskTypeValue256 = mPrefManager.getInt("PSK_KEY_TYPE_256", 0);

                // 1 means a custom key is configured
                if (1 == pskTypeValue) {
                    String value = mPrefManager.getString("PSK_KEY_VALUE");
                    pskConfig.setPskTypeValue("Custom");
                    pskConfig.setKey(value);
                } else
                    pskConfig.setPskTypeValue("Default");

                if (1 == pskTypeValue256) {
                    String value = mPrefManager.getString("PSK_KEY_VALUE_256");
                    pskConfig.setPskTypeValue256("Custom");
                    pskConfig.setKey256(value);
                } else
                    pskConfig.setPskTypeValue256("Default");

                cnArcherConfig.setPskConfig(pskConfig);
                break;
            case "2":
                cnArcherConfig.setSecurityType("AAA");

                AAAExportConfig aaaExportConfig = new AAAExportConfig();

                // The switch picks its case by value, not by order, so 0 and any unknown value
                // fall to default and become mac_hyphen. A username is exported only for type 3.
                int key = mPrefManager.getInt("AAASecurityType", 0);

                switch (key) {

                    default:
                        aaaExportConfig.setAaaType("mac_hyphen");
                        break;
                    case 1:
                        aaaExportConfig.setAaaType("mac_colon");
                        break;
                    case 2:
                        aaaExportConfig.setAaaType("mac_none");
                        break;
                    case 3:

                        String username = mPrefManager.getString("AAA_USERNAME");
                        aaaExportConfig.setAaaType("other");
                        aaaExportConfig.setUsername(username);
                        break;
                }

                // The password is exported for every AAA type, not only for the username-based
                // one.
                aaaExportConfig.setPassword(mPrefManager.getString("AAA_PASSWORD"));

                // A missing preference reads as 0, which falls to default and gives eapttls.
                int phase1 = mPrefManager.getInt("PHASE1", 0);
                switch (phase1) {

                    default:
                        aaaExportConfig.setPhase1("eapttls");
                        break;

                    case 1:
                        aaaExportConfig.setPhase1("eapMSChapV2");
                        break;

                    case 2:
                        aaaExportConfig.setPhase1("eappeap");
                        break;
                }

                int key2 = mPrefManager.getInt("PHASE2", 0);

                // Case 2 is the last branch, so leaving out a break does not fall into another
                // case.
                switch (key2) {

                    default:
                        aaaExportConfig.setPhase2("PAP");
                        break;
                    case 1:
                        aaaExportConfig.setPhase2("CHAP");
                        break;
                    case 2:
                        aaaExportConfig.setPhase2("MSCHAPv2");

                }

                aaaExportConfig.setIdentity(mPrefManager.getString("IDENTITY"));

                // The realm flag and the realm name are exported separately, so a realm name is
                // written even when the flag is false.
                boolean isRealmEnabled = mPrefManager.getBoolean("REALM_ENABLED");
                String realmName = mPrefManager.getString("REALM");

                aaaExportConfig.setRealmEnabled(isRealmEnabled);
                aaaExportConfig.setRealm(realmName);
                cnArcherConfig.setAaaConfig(aaaExportConfig);
                break;
        }
    }

    /**
     * Unlike the PMP version, this version has one PSK key and an AAA block without phase or
     * realm-flag settings.
     */
    private void addEPMPSecurityConfig(CnArcherConfig cnArcherConfig) {

        PrefManager mPrefManager = PrefManager.getInstance();

        switch (mPrefManager.getString("keySecurityTypeEPMP", "0")) {

            case "1":
                cnArcherConfig.setSecurityTypeEPMP("PSK");
                PSKConfig pskConfig = new PSKConfig();
                int pskTypeValue = mPrefManager.getInt("PSK_KEY_TYPE_ePMP", 0);

                if (1 == pskTypeValue) {
                    String value = mPrefManager.getString("PSK_KEY_VALUE_ePMP");
                    pskConfig.setPskTypeValue("Custom");
                    pskConfig.setKey(value);
                } else {
                    pskConfig.setPskTypeValue("Default");
                }

                cnArcherConfig.setPskConfigEPMP(pskConfig);
                break;
            case "2":
                cnArcherConfig.setSecurityTypeEPMP("AAA");

                AAAExportConfig aaaExportConfig = new AAAExportConfig();

                int key = mPrefManager.getInt("AAASecurityTypeEPMP", 0);

                switch (key) {

                    default:
                        aaaExportConfig.setAaaType("mac_hyphen");
                        break;
                    case 1:
                        aaaExportConfig.setAaaType("mac_colon");
                        break;
                    case 2:
                        aaaExportConfig.setAaaType("mac_none");
                        break;
                    case 3:

                        String username = mPrefManager.getString("AAA_USERNAME_ePMP");
                        aaaExportConfig.setAaaType("other");
                        aaaExportConfig.setUsername(username);
                        break;
                }

                aaaExportConfig.setPassword(mPrefManager.getString("AAA_PASSWORD_ePMP"));
                aaaExportConfig.setIdentity(mPrefManager.getString("IDENTITY_ePMP"));
                aaaExportConfig.setRealm(mPrefManager.getString("REALM_ePMP"));

                cnArcherConfig.setAAAConfigEPMP(aaaExportConfig);
                break;
        }
    }

    private void addSNMPExportConfig(CnArcherConfig cnArcherConfig) {

        PrefManager mPrefManager = PrefManager.getInstance();

        // The same default literals are passed to getString and then used in the comparisons
        // below, so a missing preference counts as the default and is left out.
        String userConfiguredIp = mPrefManager.getString("UserConfiguredIP", "169.254.1.1");
        String userConfiguredCommunitString = mPrefManager.getString("UserCommunityString", "Canopy");

        // only values that differ from the defaults are exported
        if (!"169.254.1.1".equals(userConfiguredIp))
            cnArcherConfig.setLanIP(userConfiguredIp);
        if (!"Canopy".equals(userConfiguredCommunitString))
            cnArcherConfig.setCommunityString(userConfiguredCommunitString);
    }

    /**
     * Empty or missing version strings are left unset. The auto-disable flag is exported as "yes"
     * only when true and is otherwise left unset.
     */
    private void addPrefVersions(CnArcherConfig cnArcherConfig) {

        PrefManager mPrefManager = PrefManager.getInstance();

        String prefVersionPMP = mPrefManager.getString("PREF_VERSION_PMP");
        String prefVersionEPMP = mPrefManager.getString("PREF_VERSION_ePMP");

        if (!TextUtils.isEmpty(prefVersionPMP))
            cnArcherConfig.setPrefVerPMP(prefVersionPMP);

        if (!TextUtils.isEmpty(prefVersionEPMP))
            cnArcherConfig.setPrefVerEPMP(prefVersionEPMP);

        if (mPrefManager.getBoolean("auto_disable_mobile_data", false)) {
            cnArcherConfig.setAutoDisableData("yes");
        }
    }

    /**
     * The software URL is exported only when the engineering-mode flag is true.
     */
    private void addPrefSwUrl(CnArcherConfig cnArcherConfig) {

        PrefManager mPrefManager = PrefManager.getInstance();

        if(mPrefManager.getBoolean("IsEngineeringMode")) {
            cnArcherConfig.setPrefSwUrl(mPrefManager.getString("PREF_SW_URL"));
        }
    }

}
