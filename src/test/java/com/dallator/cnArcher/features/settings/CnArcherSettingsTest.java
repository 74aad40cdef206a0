/*
 * Exercises the settings activity under Robolectric against the app's real preference store and
 * frequency tables. Before every test, setup marks external storage as mounted, seeds the band
 * tables if they are empty, clears the frequency and bandwidth selections, and resets both
 * security types to 0. One test exports the configuration through a share intent, overwrites the
 * values, imports the exported text and confirms the dialog. Other tests check that Done rejects a
 * malformed SM address, that the security credentials screen validates and saves a 128-bit key,
 * and that the installer password dialog and the cnMaestro screen store their values. The await
 * helper polls and drains the looper for work that completes later.
 */
package com.dallator.cnArcher.features.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.database.BandwidthTable;
import com.dallator.cnArcher.database.FrequencyModel;
import com.dallator.cnArcher.features.security.SecuritySettings;
import com.satsuware.usefulviews.LabelledSpinner;
import com.dallator.cnArcher.database.FrequencyTable;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The settings screen: export the configuration and import it back, Done refusing an invalid SM IP, security credentials. */
@RunWith(RobolectricTestRunner.class)
public class CnArcherSettingsTest {

    /**
     * The singleton store that the screens read and write, so values put here are what the
     * activities see.
     */
    private final PrefManager prefs = PrefManager.getInstance();
    private final FrequencyTable frequencies = new FrequencyTable();
    /**
     * Band names from the app resources, used both to seed the tables and to read the selected
     * frequencies back.
     */
    private String[] bands;

    @Before
    public void firstStartTables() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bands = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.bands);
        // Once, as the first start does (the tables outlive a test in this class).
        if (frequencies.getAll().isEmpty()) {
            Utility.insertBandWidthData(bands, SMType.PMP);
            Utility.insertFrequencyData(bands, SMType.PMP);
        }
        // The tables are kept between tests, so selections left by an earlier test would otherwise
        // carry over.
        frequencies.updateAllRowsDeselected();
        new BandwidthTable().updateAllRowsDeselected();
        // Both families start with security type 0. A test that needs another value, as the
        // credentials test needs "1", puts it itself.
        prefs.putString("keySecurityType", "0");
        prefs.putString("keySecurityTypeEPMP", "0");
    }

    @Test
    public void exportedConfigurationImportsBack() throws Exception {
        // Each value here differs from the value put after the export, so the import can pass only
        // if it restores the exported one.
        prefs.putString("UserConfiguredIP", "10.20.30.40");
        prefs.putString("UserCommunityString", "fieldcrew");
        prefs.putString("keyServerType", "2");
        prefs.putString("onPremisesURL", "https://maestro.example/");
        frequencies.updateAllRowsDeselected();
        // Exactly two PMP frequencies are selected, and the final check expects this same list
        // after the import.
        frequencies.selectAllFrequencies(Arrays.asList("5740.0", "5742.5"), SMType.PMP);
        // A sharing app to take the exported file.
        ResolveInfo share = new ResolveInfo();
        share.activityInfo = new android.content.pm.ActivityInfo();
        share.activityInfo.packageName = "mail.app";
        share.activityInfo.name = "Send";
        // Registers an activity for ACTION_SEND with text/plain, so the export's send intent
        // resolves to a handler in the test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), share);

        CnArcherSettings settings = Robolectric.buildActivity(CnArcherSettings.class).setup().get();
        // The preferences live in the fragment tagged SettingsFragment.TAG. The click listener is
        // called directly rather than through a view.
        Preference export = ((PreferenceFragment) settings.getFragmentManager().findFragmentByTag(SettingsFragment.TAG))
                .findPreference("keyExportConfig");
        export.getOnPreferenceClickListener().onPreferenceClick(export);
        Intent[] sent = new Intent[1];
        // The export starts its activity later, so the queue of started activities is polled. The
        // one-element array lets the lambda keep the intent it saw.
        await(() -> (sent[0] = shadowOf(settings).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, sent[0].getAction());
        // The exported configuration travels as the intent's text extra, and that text is what the
        // import takes back below.
        String exported = sent[0].getStringExtra(Intent.EXTRA_TEXT);

        // Overwrites every exported value and clears the frequency selection, so each later
        // assertion proves that the import restored it.
        prefs.putString("UserConfiguredIP", "169.254.1.1");
        prefs.putString("UserCommunityString", "Canopy");
        prefs.putString("keyServerType", "3");
        frequencies.updateAllRowsDeselected();
        // The app is marked configured so that the confirmation dialog answered below appears.
        prefs.putBoolean("IsApplicationConfigured", true);

        // Opens a fresh settings screen with the exported text in the ImportConfig extra.
        CnArcherSettings importing = Robolectric.buildActivity(CnArcherSettings.class,
                new Intent(RuntimeEnvironment.getApplication(), CnArcherSettings.class).putExtra("ImportConfig", exported)).setup().get();
        // The configured app asks before it overwrites its settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String saved = importing.getString(R.string.scan_config_saved_msg);
        // Saving finishes after the confirm click, so the latest dialog is polled for the saved
        // message. If the budget of 500 tries of 20 ms, about 10 seconds, runs out, the next
        // assert reports the failure.
        await(() -> saved.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(saved, String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals("10.20.30.40", prefs.getString("UserConfiguredIP"));
        assertEquals("fieldcrew", prefs.getString("UserCommunityString"));
        assertEquals("2", prefs.getString("keyServerType"));
        assertEquals("https://maestro.example/", prefs.getString("onPremisesURL"));
        List<String> selected = new ArrayList<>();
        // The comparison below is order sensitive, so both frequencies must come back across the
        // bands in this order.
        for (FrequencyModel model : frequencies.getSelectedFrequencies(Arrays.asList(bands), SMType.PMP)) {
            selected.add(model.getFrequency());
        }
        assertEquals(Arrays.asList("5740.0", "5742.5"), selected);
    }

    @Test
    public void doneRefusesAnInvalidSmIp() {
        prefs.putString("keyServerType", "3");
        // An octet of 300 exceeds 255, which makes the address invalid.
        prefs.putString("UserConfiguredIP", "10.0.0.300");
        CnArcherSettings settings = Robolectric.buildActivity(CnArcherSettings.class).setup().get();
        settings.findViewById(R.id.btnDone).performClick();
        // The error dialog must name the invalid address, and the screen must stay open.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains(settings.getString(R.string.invalid_ip)));
        assertTrue(!settings.isFinishing());
    }

    @Test
    public void securityCredentialsOpenThroughTheirActionAndSave() {
        prefs.putString("keySecurityType", "1");
        CnArcherSettings settings = Robolectric.buildActivity(CnArcherSettings.class).setup().get();
        Preference credentials = ((PreferenceFragment) settings.getFragmentManager().findFragmentByTag(SettingsFragment.TAG))
                .findPreference("keySecurityCredentials");
        // A copy of the preference's intent is resolved, so the preference's own intent is left
        // unchanged. Resolving it against the package manager shows that its action leads to
        // SecuritySettings.
        Intent open = new Intent(credentials.getIntent());
        open.setComponent(open.resolveActivity(settings.getPackageManager()));
        assertEquals(SecuritySettings.class.getName(), open.getComponent().getClassName());

        SecuritySettings security = Robolectric.buildActivity(SecuritySettings.class, open).setup().get();
        ((LabelledSpinner) security.findViewById(R.id.spinnerType)).getSpinner().setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        EditText key = security.findViewById(R.id.etCustomKey);
        // A value that is not hex must be refused with the 128-bit key message.
        key.setText("not hex");
        security.findViewById(R.id.btnSave).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains(security.getString(R.string.invalid_key_128)));
        // 32 hex digits make 16 bytes, or 128 bits. This key is accepted: the screen finishes and
        // stores type 1 and the key.
        key.setText("00112233445566778899aabbccddeeff");
        security.findViewById(R.id.btnSave).performClick();
        assertTrue(security.isFinishing());
        assertEquals(1, prefs.getInt("PSK_KEY_TYPE"));
        assertEquals("00112233445566778899aabbccddeeff", prefs.getString("PSK_KEY_VALUE"));
    }

    @Test
    public void installerPasswordAndCnMaestroCredentialsAreSaved() {
        prefs.putString("keyServerType", "2");
        CnArcherSettings settings = Robolectric.buildActivity(CnArcherSettings.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag(SettingsFragment.TAG);
        Preference password = fragment.findPreference("PMP_HTTP_PASS");
        // Calling the listener directly shows the password dialog, whose content view holds the
        // text field as its first child.
        password.getOnPreferenceClickListener().onPreferenceClick(password);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((android.view.ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText("s3cret!");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drains any work posted by the positive button before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("s3cret!", prefs.getString("PMP_HTTP_PASS"));

        Intent credentials = fragment.findPreference("keyCnMaestroCredentials").getIntent();
        CnMaestroSettings maestro = Robolectric.buildActivity(CnMaestroSettings.class, credentials).setup().get();
        ((EditText) maestro.findViewById(R.id.etCnMaestroUrl)).setText("maestro.example");
        ((EditText) maestro.findViewById(R.id.etLogin)).setText("admin");
        maestro.findViewById(R.id.btnSave).performClick();
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(maestro).getResultCode());
        assertEquals("https://maestro.example", prefs.getString("onPremisesURL"));
        assertEquals("admin", prefs.getString("onPremisesUserID"));
    }

    /**
     * Polls up to 500 times, draining the main looper and sleeping 20 ms each time, so it waits
     * about 10 seconds at most. On timeout it returns quietly and leaves the failure to the
     * caller's assertion.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
