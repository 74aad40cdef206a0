/*
 * Runs automated work orders from Home through the installer screens against a simulated radio,
 * for PMP, ePMP and cnRanger. start seeds and selects the scan list, starts the radio for the
 * family, points the preferences at it and resets the cnRanger client. It then opens Home for the
 * order, taps Next once it is enabled, and returns the intent Home started. Each test opens that
 * screen and answers the alignment and link-test screens it starts with the results done plays
 * out. The tests check what reached the radio and the database. The @After closes the screens,
 * stops the radio, and clears the preferences and both band tables.
 */
package com.dallator.cnArcher.features.workorder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.HomeActivity;
import com.dallator.cnArcher.activities.SMLinkTest;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.database.BandwidthTable;
import com.dallator.cnArcher.database.FrequencyTable;
import com.dallator.cnArcher.database.LinkTestResultTable;
import com.dallator.cnArcher.database.WorkOrderTable;
import com.dallator.cnArcher.features.installsummary.InstallationSummary;
import com.dallator.cnArcher.features.installsummary.InstallSummary;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.RangerHttpHelper;
import com.dallator.cnArcher.utils.Utility;
import com.dallator.cnArcher.features.cnRanger.RangerSMConfigurationActivity;
import com.dallator.cnArcher.features.alignment.AlignmentActivity;
import com.dallator.cnArcher.features.notes.InstallerNotesScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import standin.radio.Radio;

import static com.dallator.cnArcher.features.quickalign.QuickAlignActivityTest.await;
import static com.dallator.cnArcher.features.quickalign.QuickAlignActivityTest.awaitNext;
import static com.dallator.cnArcher.features.quickalign.QuickAlignActivityTest.closeAll;
import static com.dallator.cnArcher.features.quickalign.QuickAlignActivityTest.open;

/** An automated work order started from Home on the stand-in SM runs the install steps by itself. */
@RunWith(RobolectricTestRunner.class)
public class AutoInstallActivityTest {

    private Radio radio;

    @After
    public void stopRadio() {
        closeAll();
        if (radio != null) radio.stop();
        PrefManager.getInstance().clearPreferences();
        // The app's database outlives a test: other tests fill the band tables themselves.
        new BandwidthTable().deleteAll();
        new FrequencyTable().deleteAll();
    }

    /**
     * The band tables as the first start fills them, with the 5.7 GHz band's 20 MHz and the stand-in's
     * frequencies picked as on the setup screens.
     */
    private static void selectScanList() {
        // Seeds the tables only when they are empty, as the first start would. The @After deletes
        // both tables, so each test in this class seeds them again.
        if (new BandwidthTable().getAll().isEmpty()) {
            String[] bands = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.bands);
            String[] ePMPBands = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.bands_epmp);
            Utility.insertBandWidthData(bands, SMType.PMP);
            Utility.insertFrequencyData(bands, SMType.PMP);
            Utility.insertBandWidthData(ePMPBands, SMType.ePMP);
            Utility.insertFrequencyData(ePMPBands, SMType.ePMP);
        }
        HashMap<String, ArrayList<String>> bandwidths = new HashMap<>();
        // For PMP, only the 20 MHz width of the 5.7 GHz band is chosen.
        bandwidths.put("5.7 GHz", new ArrayList<>(Collections.singletonList("20MHz")));
        new BandwidthTable().selectBandwidths(bandwidths, SMType.PMP);
        new FrequencyTable().selectAllFrequencies(Arrays.asList("5550.0", "5560.0", "5570.0"), SMType.PMP);
        // The same map is reused: every ePMP band gets 20 MHz for ePMP, and the 5.7 GHz entry put
        // for PMP stays in the map as well.
        for (String band : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.bands_epmp)) {
            bandwidths.put(band, new ArrayList<>(Collections.singletonList("20MHz")));
        }
        new BandwidthTable().selectBandwidths(bandwidths, SMType.ePMP);
        new FrequencyTable().selectAllFrequencies(Arrays.asList("5550", "5560", "5570"), SMType.ePMP);
    }

    /** Home on the stand-in SM with the work order; Start opens the automated install. */
    private Intent start(String family, WorkOrder order) throws Exception {
        selectScanList();
        // A new temp directory for each start keeps radio state apart between tests.
        radio = Radio.start(family, Files.createTempDirectory("radio"));
        PrefManager prefs = PrefManager.getInstance();
        prefs.putString("UserConfiguredIP", Radio.LOCALHOST);
        prefs.putBoolean("IS_TNC_ACCEPTED", true);
        // Server type 3 is the setting with no cloud service, which the PMP test relies on when it
        // expects the notes screen after the link test.
        prefs.putString("keyServerType", "3");
        // The app's cnRanger client fixes its address when built.
        RangerHttpHelper.Companion.getInstance().resetInstance();
        HomeActivity home = open(HomeActivity.class, new Intent().putExtra("WorkOrderID", order.getDbID()));
        View next = home.findViewById(com.dallator.cnMaestro.installer.R.id.btnNext);
        // Waits until Next is enabled before clicking it. awaitNext then returns the intent Home
        // starts.
        await(next::isEnabled);
        next.performClick();
        return awaitNext(home);
    }

    @Test
    public void automatedPmpOrderConfiguresAlignsRunsLinkTestAndCompletes() throws Exception {
        // The order is saved again with its new mode and color code before Home reads it by id.
        WorkOrder order = WorkOrdersActivityTest.order("AUTO-1", "", 0, 0);
        order.setMode("AUTOMATED");
        order.setColorCode(36);
        new WorkOrderTable().update(order);

        AutoInstallActivity auto = open(AutoInstallActivity.class, start("PMP", order));
        // awaitNext waits for the next screen the automated install starts. Its intent goes to
        // done, which plays that screen and returns its result.
        Intent alignment = awaitNext(auto);
        // The work order's SM name went to the SM before alignment.
        assertEquals("sm-AUTO-1", radio.get("siteName"));
        // The result goes back through receiveResult, as onActivityResult would receive it, and
        // the automated install moves on to the link test.
        shadowOf(auto).receiveResult(alignment, Activity.RESULT_OK, done(AlignmentActivity.class, alignment));
        Intent linkTest = awaitNext(auto);
        shadowOf(auto).receiveResult(linkTest, Activity.RESULT_OK, done(SMLinkTest.class, linkTest));
        // With no cloud service set (type 3) onboarding is left out and the notes come next.
        Intent notes = awaitNext(auto);
        assertEquals(InstallerNotesScreen.class.getName(), notes.getComponent().getClassName());
        InstallSummary summary = notes.getParcelableExtra("InstallSummary");
        assertEquals(order.getDbID(), summary.getWorkOrderID());
        assertEquals("sm-AUTO-1", summary.getSmName());
        // The summary carries a current level of -52, and a delta of 0 demands an exact match.
        assertEquals(-52, summary.getCurrentDbm(), 0);
        // try-with-resources closes the cursor. A single row means the link test result was stored
        // once for this order.
        try (Cursor linkTests = new LinkTestResultTable().query(order.getDbID(), null)) {
            assertEquals(1, linkTests.getCount());
        }

        // The notes' Finish opens the install summary, which completes the work order.
        InstallerNotesScreen notesScreen = open(InstallerNotesScreen.class, notes);
        notesScreen.findViewById(com.dallator.cnMaestro.installer.R.id.btnNext).performClick();
        Intent summaryScreen = awaitNext(notesScreen);
        assertEquals(InstallationSummary.class.getName(), summaryScreen.getComponent().getClassName());
        open(InstallationSummary.class, summaryScreen);
        // Completion is written later, so the order is read from the table again until it shows as
        // completed.
        await(() -> new WorkOrderTable().get(order.getDbID()).isCompleted());
    }

    @Test
    public void automatedEpmpOrderConfiguresTheSmAndAligns() throws Exception {
        WorkOrder order = WorkOrdersActivityTest.order("AUTO-E", "", 0, 0);
        order.setMode("AUTOMATED");
        order.setProduct("ePMP");
        order.setEpmpApSsid("standin-ap");
        new WorkOrderTable().update(order);

        AutoInstallActivityEPMP auto = open(AutoInstallActivityEPMP.class, start("ePMP", order));
        Intent alignment = awaitNext(auto);
        assertEquals(AlignmentActivity.class.getName(), alignment.getComponent().getClassName());
        // For ePMP, the SM name is read back from the radio's device name setting.
        assertEquals("sm-AUTO-E", radio.get("systemConfigDeviceName"));
    }

    @Test
    public void automatedCnRangerOrderSetsTheHostNameAndAligns() throws Exception {
        // The cnRanger client talks HTTPS to the radio, so the JVM must trust the radio's
        // certificate from this store.
        System.setProperty("javax.net.ssl.trustStore", new File("target/standin/truststore.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        WorkOrder order = WorkOrdersActivityTest.order("AUTO-R", "", 0, 0);
        order.setMode("AUTOMATED");
        order.setProduct("cnRanger");
        new WorkOrderTable().update(order);

        // For cnRanger, Home starts the SM configuration screen, and that screen then starts
        // alignment.
        Intent configuration = start("cnRanger", order);
        assertEquals(RangerSMConfigurationActivity.class.getName(), configuration.getComponent().getClassName());
        Intent alignment = awaitNext(open(RangerSMConfigurationActivity.class, configuration));
        assertEquals(AlignmentActivity.class.getName(), alignment.getComponent().getClassName());
        // The host name must reach the radio at this path in its platform settings.
        assertEquals("sm-AUTO-R", radio.get("platform/host.0/hostName.0"));
    }

    /** Builds the screen, waits until its Next button is enabled, taps it and returns the result it finishes with. */
    private static Intent done(Class<? extends Activity> type, Intent intent) throws InterruptedException {
        // Checks that the intent targets the expected screen before the screen is played.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Activity screen = open(type, intent);
        View next = screen.findViewById(com.dallator.cnMaestro.installer.R.id.btnNext);
        await(next::isEnabled);
        next.performClick();
        // The result code and intent are read only after the screen is finishing, so they are the
        // ones it set.
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }
}
