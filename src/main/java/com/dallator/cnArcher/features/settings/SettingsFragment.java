/*
 * Builds the app's settings screen from a preference XML and keeps each entry's summary, checked
 * state and dependent entries in step with the values stored through PrefManager. On each resume,
 * bindPreferenceSummaryToValue registers this fragment as the change listener and feeds the stored
 * value into onPreferenceChange. That method is also the framework's live change callback, so both
 * startup and user edits set summaries and add or remove the country and security-credential
 * entries the same way. Clicks on export, import, shortcuts, mobile-data and password entries go
 * through onPreferenceClick. Import reads a JSON string from a scan or from the launching intent,
 * checks its type field, asks before overwriting an existing setup and hands the string to
 * ImportAsyncTask.
 */
package com.dallator.cnArcher.features.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.widget.Toast;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.ShortcutsActivity;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.features.barcode.BarcodeScanActivity;
import com.dallator.cnArcher.features.welcome.NewUserHelper;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.CNMaestroUtils;
import com.dallator.cnArcher.utils.DialogUtil;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.NetworkBinding;
import com.dallator.cnArcher.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    public static String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Request code that ties the barcode scan started in onPreferenceClick to its result in
     * onActivityResult; results with any other code are passed to super.
     */
    private static final int REQ_READ_BARCODE = 222;
    private static final String SHORTCUTS = "shortcuts";
    private static final String KEY_AUTO_DISABLE_MOBILE_DATA = "auto_disable_mobile_data";
    /**
     * Used as case labels in onPreferenceClick, while onResume attaches the listener by the
     * R.string.key_export_config resource, so a click only reaches the export branch when that
     * resource equals this constant. The same holds for the import key below.
     */
    private static final String KEY_EXPORT_CONFIG = "keyExportConfig";
    private static final String KEY_IMPORT_CONFIG = "keyImportConfig";
    /**
     * Keys of the HTTP password entries; clicking them opens a password-change dialog instead of
     * editing a value on this screen.
     */
    private static final String PMP_HTTP_PASS = "PMP_HTTP_PASS";
    private static final String EPMP_HTTP_PASS = "ePMP_HTTP_PASS";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The XML must be inflated before any findPreference call, both here and in onResume.
        addPreferencesFromResource(R.xml.settings);

        // Handle Import intent
        if ("com.dallator.cnArcher.actions.IMPORT_CONFIG".equals(getActivity().getIntent().getAction())) {
            // Any failure is caught and shown as a toast, including malformed JSON, a missing type
            // field, or a missing ScanResult extra, which makes importConfig fail when it checks
            // the string.
            try {
                // true only changes the wording of the error and confirmation dialogs to say
                // "file".
                importConfig(getActivity().getIntent(), true);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Invalid data", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Summaries are rebound on each resume, so values changed on other screens, such as server
        // credentials or the last sync time, appear when the user returns.
        bindPreferenceSummaryToValue(findPreference("keyServerType"));

        Preference countrySelection = findPreference("keyCountry");

        // keyCountry is null here once an earlier bind removed it because the stored country was
        // "0". In that case a fresh ListPreference is built, and bindPreferenceSummaryToValue adds
        // it back to the PMP category.
        if (countrySelection != null) {
            bindPreferenceSummaryToValue(countrySelection);
        } else if (!"0".equals(PrefManager.getInstance().getString("keyCountry"))) {
            // Country preference is not on the screen but a country is stored, so create it
            ListPreference listPreference = new ListPreference(getActivity());
            listPreference.setTitle(R.string.country);
            listPreference.setDialogTitle(R.string.country);
            listPreference.setEntries(R.array.pref_country_list_titles);
            listPreference.setEntryValues(R.array.pref_country_list_values);
            listPreference.setKey("keyCountry");
            // With both button texts null the list dialog shows no OK or Cancel buttons.
            listPreference.setPositiveButtonText(null);
            listPreference.setNegativeButtonText(null);
            // Order 0 places the rebuilt country entry first in its category.
            listPreference.setOrder(0);
            listPreference.setDefaultValue("0");
            bindPreferenceSummaryToValue(listPreference);
        }

        bindPreferenceSummaryToValue(findPreference("keySecurityType"));
        bindPreferenceSummaryToValue(findPreference("keySecurityTypeEPMP"));
        bindPreferenceSummaryToValue(findPreference("UserConfiguredIP"));
        bindPreferenceSummaryToValue(findPreference("UserCommunityString"));
        bindPreferenceSummaryToValue(findPreference("cnRangerPass"));

        // setOnPreferenceClickListener replaces any earlier listener, so repeating this on every
        // resume does not stack callbacks.
        findPreference(getString(R.string.key_export_config)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.key_import_config)).setOnPreferenceClickListener(this);

        // These lookups are not null-checked, so the settings XML must contain all three keys or
        // onResume throws.
        findPreference(PMP_HTTP_PASS).setOnPreferenceClickListener(this);
        findPreference(EPMP_HTTP_PASS).setOnPreferenceClickListener(this);
        findPreference("cnRangerPass").setOnPreferenceClickListener(this);

        // Below Android 5.0 the switch is disabled and gets no click listener, so the
        // NetworkBinding call in onPreferenceClick only runs on 5.0 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            findPreference(KEY_AUTO_DISABLE_MOBILE_DATA).setOnPreferenceClickListener(this);
        else
            findPreference(KEY_AUTO_DISABLE_MOBILE_DATA).setEnabled(false);

        // Only below Android 7.1 does the shortcuts entry open ShortcutsActivity from here; from
        // 7.1 on no click listener is set on it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            findPreference(SHORTCUTS).setOnPreferenceClickListener(this);
        }

        bindPreferenceSummaryToValue(findPreference(KEY_AUTO_DISABLE_MOBILE_DATA));

        bindPreferenceSummaryToValue(findPreference("PREF_SW_URL"));
        bindPreferenceSummaryToValue(findPreference("HTTP_PORT"));
    }

    /**
     * Returns early for entries that are absent, such as a removed country or software URL entry.
     * Otherwise it picks a value source per key: the server type from CNMaestroUtils, strings from
     * PrefManager with fallbacks "0" or "admin", a boolean for mobile data and the port from
     * Utility. The chosen value is then pushed through onPreferenceChange so the summary is set.
     */
    private void bindPreferenceSummaryToValue(Preference preference) {
        if (preference == null) return;
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(this);
        String key = preference.getKey();
        PrefManager prefManager = PrefManager.getInstance();
        switch (key) {
            case "keyServerType":
                onPreferenceChange(preference, CNMaestroUtils.getServerType());
                break;
            case "keyCountry":
                String country = prefManager.getString("keyCountry", "0");
                PreferenceCategory pmpSettings = (PreferenceCategory) findPreference(getString(R.string.pmp_settings));
                // "0" means no country is chosen, so the entry is taken out of the PMP category.
                // For example, a stored "2" instead adds the entry and onPreferenceChange sets its
                // summary to India.
                if (country.equals("0")) {
                    ListPreference countrySelection = (ListPreference) findPreference("keyCountry");
                    if (countrySelection != null)
                        pmpSettings.removePreference(countrySelection);
                } else {
                    pmpSettings.addPreference(preference);
                    onPreferenceChange(preference, country);
                }

                break;
            case "keySecurityType":
                onPreferenceChange(preference, prefManager.getString("keySecurityType", "0"));
                break;
            case "keySecurityTypeEPMP":
                onPreferenceChange(preference, prefManager.getString("keySecurityTypeEPMP", "0"));
                break;
            case KEY_AUTO_DISABLE_MOBILE_DATA:
                onPreferenceChange(preference, prefManager.getBoolean(KEY_AUTO_DISABLE_MOBILE_DATA));
                break;
            case "PREF_SW_URL":
                // The software URL entry is kept only in engineering mode. Otherwise it is removed
                // from the advanced category, so on later resumes findPreference returns null and
                // the bind returns early.
                if (prefManager.getBoolean("IsEngineeringMode")) {
                    preference.setSummary(Utility.getSoftwareURL());
                    onPreferenceChange(preference, Utility.getSoftwareURL());
                } else {
                    final PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.advanced));
                    category.removePreference(preference);
                }
                break;
            case "HTTP_PORT":
                onPreferenceChange(preference, Utility.getPortNumber());
                break;
            case "cnRangerPass":
                onPreferenceChange(preference, prefManager.getString("cnRangerPass", "admin"));
                break;
            default:
                // Trigger the listener immediately with the preference's current value.
                onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        if (preference instanceof EditTextPreference) {
            ((EditTextPreference) preference).setText(value.toString()); //set value to editbox
            preference.setSummary(value.toString()); //set value in summary.
        } else if (preference instanceof ListPreference) {
            try {
                PrefManager prefManager = PrefManager.getInstance();
                ListPreference listPreference = (ListPreference) preference;
                String preferenceKey = preference.getKey();
                // findIndexOfValue returns -1 for a value not in the entry values. The array
                // access below then throws, the catch at the end prints the trace, and the summary
                // is left unchanged.
                int index = listPreference.findIndexOfValue(value.toString());
                CharSequence entry = listPreference.getEntries()[index];
                // Selecting the index before the key switch means direct calls from bind also set
                // the list's value.
                listPreference.setValueIndex(index);
                switch (preferenceKey) {
                    case "keyServerType":
                        // Not null-checked; if the credentials entry is missing, the resulting
                        // exception is caught below.
                        Preference maestroPref = getPreferenceScreen().findPreference("keyCnMaestroCredentials");
                        // "1" is cloud, "2" is on-premises and "3" is not used. For cloud with a
                        // stored Cambium ID, the credentials summary is the ID line plus a second
                        // line with the last sync time when one exists.
                        switch (value.toString()) {
                            case "1":
                                preference.setSummary(R.string.cloud);
                                maestroPref.setTitle(getString(R.string.cloud_settings));
                                String cambiumID = prefManager.getString("cambiumID");

                                if (!TextUtils.isEmpty(cambiumID)) {
                                    String summary = getString(R.string.cambium_id_, cambiumID);

                                    String lastSync = Utility.getLastSyncTime("1");

                                    if (!TextUtils.isEmpty(lastSync))
                                        summary = summary + "\n" + getString(R.string.last_sync, lastSync);

                                    maestroPref.setSummary(summary);
                                } else {
                                    maestroPref.setSummary("Configure your cloud server credentials");
                                }
                                break;
                            case "2":
                                preference.setSummary(R.string.on_premises);
                                maestroPref.setTitle(getString(R.string.on_premises_settings));
                                String onPremisesURL = prefManager.getString("onPremisesURL");
                                if (!TextUtils.isEmpty(onPremisesURL)) {
                                    String lastSync = Utility.getLastSyncTime("2");
                                    String summary = onPremisesURL;
                                    if (!TextUtils.isEmpty(lastSync))
                                        summary = summary + "\n" + getString(R.string.last_sync, lastSync);
                                    maestroPref.setSummary(summary);
                                } else {
                                    maestroPref.setSummary("Configure your on-premises server credentials");
                                }
                                break;
                            case "3":
                                preference.setSummary(R.string.not_used);
                                maestroPref.setTitle(getString(R.string.no_cn_maestro));
                                maestroPref.setSummary("See benefits of using cnMaestro");
                                break;
                        }
                        break;

                    case "keyCountry":
                        // The summary is chosen from the country stored in PrefManager, not from
                        // the value argument: "1" gives Other, "2" gives India and anything else
                        // prompts a selection.
                        String country = prefManager.getString("keyCountry");
                        switch (country) {
                            case "1":
                                preference.setSummary(R.string.other);
                                break;
                            case "2":
                                preference.setSummary(R.string.india);
                                break;
                            default:
                                preference.setSummary(R.string.select_your_country);
                                break;
                        }

                        break;

                    case "keySecurityType":
                        setSecurityTypePreference(preference, "keySecurityCredentials", value);
                        break;

                    case "keySecurityTypeEPMP":
                        setSecurityTypePreference(preference, "keySecurityCredentialsEPMP", value);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (preference instanceof SwitchPreference) {
            ((SwitchPreference) preference).setChecked((Boolean) value);
        } else {
            preference.setSummary(value.toString()); //set value in summary.
        }
        return true;
    }

    /**
     * The credentials key selects the category and device type: PMP entries get order 3 and the
     * CONFIGURE_SECURITY action, while ePMP entries get order 2 and the ePMP action. "0" removes
     * the credentials entry, and "1" (PSK) or "2" (AAA) create it when missing and retitle it. For
     * example, keySecurityType "1" with no entry yet creates keySecurityCredentials at order 3 in
     * the PMP category.
     */
    private void setSecurityTypePreference(Preference preference, String credentials, Object value) {
        Preference securityCredentials = findPreference(credentials);
        PreferenceCategory settings;
        SMType type;
        if (credentials.equals("keySecurityCredentials")) {
            settings = (PreferenceCategory) findPreference(getString(R.string.pmp_settings));
            type = SMType.PMP;
        } else {
            type = SMType.ePMP;
            settings = (PreferenceCategory) findPreference(getString(R.string.ePMP_settings));
        }

        // Values other than "0", "1" or "2" leave both the summary and the credentials entry as
        // they were.
        switch (value.toString()) {
            case "0":
                preference.setSummary(R.string.none);
                if (securityCredentials != null) {
                    settings.removePreference(securityCredentials);
                }
                break;

            case "1":
                preference.setSummary(R.string.pre_shared_key);
                if (securityCredentials == null) {
                    securityCredentials = new Preference(preference.getContext());
                    securityCredentials.setKey(credentials);
                    if (type == SMType.ePMP) {
                        securityCredentials.setOrder(2);
                        securityCredentials.setIntent(new Intent("com.dallator.cnArcher.CONFIGURE_SECURITY_EPMP"));
                    } else {
                        securityCredentials.setOrder(3);
                        securityCredentials.setIntent(new Intent("com.dallator.cnArcher.CONFIGURE_SECURITY"));
                    }
                }
                securityCredentials.setTitle(R.string.psk_security_settings);
                securityCredentials.setSummary(R.string.pref_title_security_configuration_summary);
                settings.addPreference(securityCredentials);
                break;

            case "2":
                preference.setSummary(R.string.aaa);
                if (securityCredentials == null) {
                    securityCredentials = new Preference(preference.getContext());
                    securityCredentials.setKey(credentials);
                    if (type == SMType.ePMP) {
                        securityCredentials.setOrder(2);
                        securityCredentials.setIntent(new Intent("com.dallator.cnArcher.CONFIGURE_SECURITY_EPMP"));
                    } else {
                        securityCredentials.setOrder(3);
                        securityCredentials.setIntent(new Intent("com.dallator.cnArcher.CONFIGURE_SECURITY"));
                    }
                }
                securityCredentials.setTitle(R.string.aaa_security_settings);
                securityCredentials.setSummary(R.string.pref_title_security_configuration_summary);
                settings.addPreference(securityCredentials);
                break;
        }
    }


    // Preference Click Listener Callback
    @Override
    public boolean onPreferenceClick(Preference preference) {
        InstallerLog.d(TAG, "onPreferenceClick:: KEY: " + preference.getKey());
        // Returning true marks the click as handled; the default case returns false for keys this
        // fragment does not act on.
        switch (preference.getKey()) {
            case KEY_EXPORT_CONFIG:
                // The host activity must be CnArcherSettings, or this cast throws.
                CnArcherSettings activity = (CnArcherSettings) getActivity();
                new ExportAsyncTask(activity, activity).execute();
                return true;

            case KEY_IMPORT_CONFIG:
                Intent barcodeIntent = BarcodeScanActivity.Companion.newIntent(getActivity(), 2);
                // The scan result comes back in onActivityResult under REQ_READ_BARCODE.
                startActivityForResult(barcodeIntent, REQ_READ_BARCODE);
                return true;

            case SHORTCUTS:
                startActivity(new Intent(getActivity(), ShortcutsActivity.class));
                return true;

            case KEY_AUTO_DISABLE_MOBILE_DATA:
                // The switch has already toggled when the click listener runs, so an unchecked
                // state means the user just turned auto-disable off, and Wi-Fi binding is then
                // released.
                if (!((SwitchPreference) preference).isChecked()) {
                    NetworkBinding.disableWifiBinding(PrefManager.VALUE_AUTO_BINDING_WIFI_OFF, true);
                }
                return true;

            case "cnRangerPass":
                Utility.showInstallerPasswordChangeDialog(getActivity(), SMType.cnRanger);
                return false;

            case PMP_HTTP_PASS:
                Utility.showInstallerPasswordChangeDialog(getActivity(), SMType.PMP);
                return true;

            case EPMP_HTTP_PASS:
                Utility.showInstallerPasswordChangeDialog(getActivity(), SMType.ePMP);
                return false;

            default:
                return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        InstallerLog.d(TAG, "onActivityResult :: Request Code :: " + requestCode + "Result Code :: " + resultCode);
        if (requestCode == REQ_READ_BARCODE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // false makes the dialogs say "QR code". Invalid JSON or a missing type field
                    // lands in the catch and shows err_scan_invalid.
                    importConfig(data, false);
                } catch (Exception e) {
                    InstallerLog.e(TAG, e);
                    Toast.makeText(getActivity(), R.string.err_scan_invalid, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getActivity(), R.string.err_scan_cancelled, Toast.LENGTH_LONG).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void importConfig(Intent data, boolean fromFile) throws JSONException {
        // Both the barcode result and the import intent carry the payload in the ScanResult extra.
        String scanResult = data.getStringExtra("ScanResult");
        // Matching is on substrings of the whole raw text, so any field name or value containing
        // "key" or "password" suppresses logging of the payload.
        if(scanResult.contains("password")||scanResult.contains("key")){
            InstallerLog.e(TAG,"Scan Result:: <CONTAINS SENSITIVE INFO>");
        } else {
            InstallerLog.d(TAG, "Scan Result:: " + scanResult);
        }
        JSONObject obj = new JSONObject(scanResult);

        // getString throws JSONException when type is absent, which reaches the caller's catch.
        String type = obj.getString("type");

        // A payload with any other type is rejected with an error dialog and nothing is imported.
        if (!type.equals("cnArcherConf")) {
            DialogUtil.alert(getActivity(), getString(R.string.error), getString(R.string.err_barcode_data, fromFile ? "file" : "QR code"), getString(android.R.string.ok));
        } else {
            // On an already configured app the import runs only if the user confirms with OK;
            // otherwise it starts at once. Both paths cast the host to CnArcherSettings.
            if (NewUserHelper.INSTANCE.isAppConfigured()) {
                DialogUtil.alert(getActivity(), getString(R.string.alert), getString(R.string.reset_config_msg, fromFile ? "file" : "QR code"), "OK", "Cancel", (dialog, which) -> {
                    CnArcherSettings settingsActivity = (CnArcherSettings) getActivity();
                    new ImportAsyncTask(settingsActivity, scanResult, settingsActivity).execute();
                });
            } else {
                CnArcherSettings settingsActivity = (CnArcherSettings) getActivity();
                new ImportAsyncTask(settingsActivity, scanResult, settingsActivity).execute();
            }
        }
    }
}
