package com.dallator.cnArcher.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.database.BandwidthTable;
import com.dallator.cnArcher.database.FrequencyTable;
import com.dallator.cnArcher.database.SpectrumTable;
import com.dallator.cnArcher.features.description.SMDescriptionActivity;
import com.dallator.cnArcher.features.spectrum.SpectrumActivity;
import com.dallator.cnArcher.features.spectrum.SpectrumData;
import com.github.mikephil.charting.charts.BarChart;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.Utility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.radio.Radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home's jobs after it has detected the stand-in SM: initial configuration and scan list, software check. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private Radio radio;
    private Path radioDir;
    private ActivityController<HomeActivity> home;

    @After
    public void closeHomeAndRadio() {
        if (home != null) {
            home.pause().stop().destroy();
        }
        if (radio != null) {
            radio.stop();
        }
    }

    @Test
    public void applyUploadsPmpConfigWritesScanListAndStartsInstall() throws Exception {
        // The band tables as the first start fills them; the user chose 5.7 GHz, 20 MHz, two frequencies.
        Resources res = RuntimeEnvironment.getApplication().getResources();
        Utility.insertBandWidthData(res.getStringArray(R.array.bands), SMType.PMP);
        Utility.insertFrequencyData(res.getStringArray(R.array.bands), SMType.PMP);
        HashMap<String, ArrayList<String>> bandwidths = new HashMap<>();
        bandwidths.put(res.getString(R.string.five_dot_seven_ghz), new ArrayList<>(Arrays.asList("20MHz")));
        new BandwidthTable().selectBandwidths(bandwidths, SMType.PMP);
        new FrequencyTable().selectAllFrequencies(Arrays.asList("5730.0", "5735.0"), SMType.PMP);
        // An initial configuration saved from the on-premises server.
        PrefManager.getInstance().putString("keyServerType", "2");
        String config = "{\"userParameters\":{\"smNetworkConfig\":{\"siteName\":\"from-config\"}}}";
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "pmp.cfg").toPath(),
                config.getBytes(StandardCharsets.UTF_8));

        Activity activity = detect("PMP");
        activity.findViewById(R.id.btnProceed).performClick();
        Intent next = waitForStartedActivity(activity);

        assertEquals(SMInputActivity.class.getName(), next.getComponent().getClassName());
        String uploaded = new String(Files.readAllBytes(radioDir.resolve("pmp-uploaded.cfg")), StandardCharsets.UTF_8);
        assertTrue(uploaded, uploaded.contains("from-config") && uploaded.contains("Canopy configuration file"));
        assertTrue(radio.get("web.configFileStatus").endsWith("successfully imported."));
        assertEquals("20MHz", radio.get("bandwidthScan"));
        assertEquals("int:0", radio.get("installationColorCode"));
        assertEquals("int:5730000", radio.get("rfScanListFrequency.1"));
        assertEquals("int:5735000", radio.get("rfScanListFrequency.2"));
    }

    @Test
    public void statusBarOpensSmDetailsWebGuiRebootAndReset() throws Exception {
        Activity activity = detect("PMP");
        activity.findViewById(R.id.smData).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SMDescriptionActivity.class.getName(), intent.getComponent().getClassName());
        Activity details = Robolectric.buildActivity(SMDescriptionActivity.class, intent).setup().get();
        waitFor(() -> text(details, R.id.txtColorCode).equals(radio.get("currentColorCode") + " (Primary)"));
        assertEquals(radio.get("radioMSN"), text(details, R.id.txtMSN));
        assertEquals(radio.get("whispBoxSoftwareVer"), text(details, R.id.txtSoftware));

        details.findViewById(R.id.btnLaunchGui).performClick();
        assertEquals("http://127.0.0.1:80", shadowOf(details).getNextStartedActivity().getData().toString());

        details.findViewById(R.id.btnReboot).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // SNMP writes are enabled over the web pages; after the reboot the app waits for the SM to
        // answer, then sets SNMP back to read-only and shows the details again.
        ViewFlipper flipper = details.findViewById(R.id.flipper);
        waitFor(() -> "int:1".equals(radio.get("reboot")) && "true".equals(radio.get("web.snmpReadOnly"))
                && flipper.getDisplayedChild() == 0);

        details.findViewById(R.id.btnReset).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "int:1".equals(radio.get("setDefaults")) && flipper.getDisplayedChild() == 0);
    }

    @Test
    public void drawerRunsSpectrumAnalysisAndStoresIt() throws Exception {
        Activity activity = detect("PMP");
        RecyclerView drawer = activity.findViewById(R.id.left_drawer);
        drawer.findViewHolderForAdapterPosition(4).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SpectrumActivity.class.getName(), intent.getComponent().getClassName());
        Activity spectrum = Robolectric.buildActivity(SpectrumActivity.class, intent).setup().get();
        waitFor(() -> spectrum.findViewById(R.id.btnNext).isEnabled());
        spectrum.findViewById(R.id.btnNext).performClick();

        ViewFlipper flipper = spectrum.findViewById(R.id.flipper);
        waitFor(() -> flipper.getDisplayedChild() == 0 && spectrum.findViewById(R.id.btnNext).isEnabled());
        assertEquals("int:10", radio.get("timedSpectrumAnalysisDurationBox"));
        // The stand-in reports 5700..5800 MHz in 10 MHz steps: one stored AVG/MAX point and one bar per frequency.
        List<SpectrumData> stored = new SpectrumTable().getAll();
        assertEquals(11, stored.size());
        assertEquals(Utility.decimalFormat.format(5700f), stored.get(0).getFrequency());
        assertEquals(11, ((BarChart) spectrum.findViewById(R.id.chart)).getData().getDataSets().get(0).getEntries().size());
    }

    /** Starts the stand-in, points the app at it, opens Home and waits until it shows the SM's MSN. */
    private Activity detect(String family) throws Exception {
        radioDir = Files.createTempDirectory("radio");
        radio = Radio.start(family, radioDir);
        PrefManager.getInstance().putString("UserConfiguredIP", Radio.LOCALHOST);
        PrefManager.getInstance().putBoolean("IS_TNC_ACCEPTED", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        Activity activity = home.get();
        String msn = radio.get("radioMSN");
        waitFor(() -> msn.equals(text(activity, R.id.txtMSN)));
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Intent waitForStartedActivity(Activity activity) throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
