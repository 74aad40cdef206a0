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

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.database.FrequencyModel;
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

/** The settings screen: export the configuration and import it back, and Done refusing an invalid SM IP. */
@RunWith(RobolectricTestRunner.class)
public class CnArcherSettingsTest {

    private final PrefManager prefs = PrefManager.getInstance();
    private final FrequencyTable frequencies = new FrequencyTable();
    private String[] bands;

    @Before
    public void firstStartTables() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bands = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.bands);
        Utility.insertBandWidthData(bands, SMType.PMP);
        Utility.insertFrequencyData(bands, SMType.PMP);
        prefs.putString("keySecurityType", "0");
        prefs.putString("keySecurityTypeEPMP", "0");
    }

    @Test
    public void exportedConfigurationImportsBack() throws Exception {
        prefs.putString("UserConfiguredIP", "10.20.30.40");
        prefs.putString("UserCommunityString", "fieldcrew");
        prefs.putString("keyServerType", "2");
        prefs.putString("onPremisesURL", "https://maestro.example/");
        frequencies.updateAllRowsDeselected();
        frequencies.selectAllFrequencies(Arrays.asList("5740.0", "5742.5"), SMType.PMP);
        // A sharing app to take the exported file.
        ResolveInfo share = new ResolveInfo();
        share.activityInfo = new android.content.pm.ActivityInfo();
        share.activityInfo.packageName = "mail.app";
        share.activityInfo.name = "Send";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), share);

        CnArcherSettings settings = Robolectric.buildActivity(CnArcherSettings.class).setup().get();
        Preference export = ((PreferenceFragment) settings.getFragmentManager().findFragmentByTag(SettingsFragment.TAG))
                .findPreference("keyExportConfig");
        export.getOnPreferenceClickListener().onPreferenceClick(export);
        Intent[] sent = new Intent[1];
        await(() -> (sent[0] = shadowOf(settings).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, sent[0].getAction());
        String exported = sent[0].getStringExtra(Intent.EXTRA_TEXT);

        prefs.putString("UserConfiguredIP", "169.254.1.1");
        prefs.putString("UserCommunityString", "Canopy");
        prefs.putString("keyServerType", "3");
        frequencies.updateAllRowsDeselected();
        prefs.putBoolean("IsApplicationConfigured", true);

        CnArcherSettings importing = Robolectric.buildActivity(CnArcherSettings.class,
                new Intent(RuntimeEnvironment.getApplication(), CnArcherSettings.class).putExtra("ImportConfig", exported)).setup().get();
        // The configured app asks before it overwrites its settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String saved = importing.getString(R.string.scan_config_saved_msg);
        await(() -> saved.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(saved, String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals("10.20.30.40", prefs.getString("UserConfiguredIP"));
        assertEquals("fieldcrew", prefs.getString("UserCommunityString"));
        assertEquals("2", prefs.getString("keyServerType"));
        assertEquals("https://maestro.example/", prefs.getString("onPremisesURL"));
        List<String> selected = new ArrayList<>();
        for (FrequencyModel model : frequencies.getSelectedFrequencies(Arrays.asList(bands), SMType.PMP)) {
            selected.add(model.getFrequency());
        }
        assertEquals(Arrays.asList("5740.0", "5742.5"), selected);
    }

    @Test
    public void doneRefusesAnInvalidSmIp() {
        prefs.putString("keyServerType", "3");
        prefs.putString("UserConfiguredIP", "10.0.0.300");
        CnArcherSettings settings = Robolectric.buildActivity(CnArcherSettings.class).setup().get();
        settings.findViewById(R.id.btnDone).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains(settings.getString(R.string.invalid_ip)));
        assertTrue(!settings.isFinishing());
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
