/*
 * Runs Home, and the screens it opens, against a local Radio server started for each test. The
 * server answers as a PMP, ePMP, PTP or cnRanger SM and records what the app writes. detect,
 * through openHome, starts the Radio with any overridden values, points the app's preferences and
 * cnRanger client at it, opens Home and waits for the SM's MSN. Tests then click through screens
 * and assert on the Radio's stored keys or files. Each screen opened through open goes into
 * opened, so teardown can close it before stopping the Radio and clearing preferences and tables.
 * Replies arrive asynchronously, so checks poll a condition through waitFor.
 */
package com.dallator.cnArcher.activities;

import com.dallator.cnArcher.Stand;
import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.database.BandwidthTable;
import com.dallator.cnArcher.database.FrequencyTable;
import com.dallator.cnArcher.database.SpectrumTable;
import com.dallator.cnArcher.database.WorkOrderTable;
import com.dallator.cnArcher.features.antenna.SelectAntenna;
import com.dallator.cnArcher.features.cnRanger.RangerSMInputActivity;
import com.dallator.cnArcher.features.description.SMDescriptionActivity;
import com.dallator.cnArcher.features.download.ImageDownloadActivity;
import com.dallator.cnArcher.features.home.EditSettingActivity;
import com.dallator.cnArcher.features.spectrum.SpectrumActivity;
import com.dallator.cnArcher.features.spectrum.SpectrumData;
import com.dallator.cnArcher.features.workorder.WorkOrder;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.RangerHttpHelper;
import com.dallator.cnArcher.utils.Utility;
import com.github.mikephil.charting.charts.BarChart;
import com.google.android.material.textfield.TextInputLayout;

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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home's jobs on the stand-in SM: the IP and community tiles, the antenna, the SM details, the initial configuration
 * and scan list, the software check and the drawer's spectrum analysis.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Set by openHome; it stays null in tests that never start one, which teardown checks.
     */
    private Radio radio;
    /**
     * Temporary folder where the Radio writes the config files it receives.
     */
    private Path radioDir;
    private HomeActivity home;
    /**
     * Extras for Home's start. JUnit makes a new instance for each test, so this is null unless a
     * test sets it first.
     */
    private Intent homeIntent;

    /**
     * Controllers of the screens built through open, plus any a test adds itself, kept so teardown
     * can reach each one.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeScreensAndRadio() {
        // Newest first, so screens started from Home are destroyed before Home itself.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        if (radio != null) {
            radio.stop();
        }
        // The app's preferences and database outlive the test's application.
        PrefManager.getInstance().clearPreferences();
        // Emptied so the next test's chooseScanList selections and spectrum counts start from
        // nothing.
        new FrequencyTable().deleteAll();
        new BandwidthTable().deleteAll();
        new SpectrumTable().deleteAll();
    }

    /**
     * setup runs the screen through create, start and resume before the controller is recorded.
     */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    @Test
    public void applyUploadsPmpConfigWritesScanListAndStartsInstall() throws Exception {
        // Frequencies are given in MHz. The PMP keys asserted below hold them times 1000: 5730.0
        // becomes int:5730000.
        chooseScanList(SMType.PMP, R.array.bands, "5.7 GHz", Arrays.asList("20MHz"), Arrays.asList("5730.0", "5735.0"));
        String config = saveInitialConfig("pmp.cfg");

        Activity activity = detect("PMP");
        activity.findViewById(R.id.btnProceed).performClick();

        assertEquals(SMInputActivity.class.getName(), waitForStartedActivity(activity).getComponent().getClassName());
        String uploaded = new String(Files.readAllBytes(radioDir.resolve("pmp-uploaded.cfg")), StandardCharsets.UTF_8);
        // The config's outer braces are cut off before the check, so only its body has to appear
        // inside the uploaded file, which must also carry the Canopy header.
        assertTrue(uploaded, uploaded.contains(config.substring(1, config.length() - 1)) && uploaded.contains("Canopy configuration file"));
        assertTrue(radio.get("web.configFileStatus").endsWith("successfully imported."));
        // bandwidthScan must hold the chosen bandwidth's name, and the installation color code
        // must be int:0.
        assertEquals("20MHz", radio.get("bandwidthScan"));
        assertEquals("int:0", radio.get("installationColorCode"));
        assertEquals("int:5730000", radio.get("rfScanListFrequency.1"));
        assertEquals("int:5735000", radio.get("rfScanListFrequency.2"));
    }

    @Test
    public void applyImportsEpmpConfigWritesScanListAndStartsInstall() throws Exception {
        chooseScanList(SMType.ePMP, R.array.bands_epmp, "5.8 GHz", Arrays.asList("20MHz", "40MHz"), Arrays.asList("5800", "5805"));
        String config = saveInitialConfig("epmp.json");

        Activity activity = detect("ePMP");
        activity.findViewById(R.id.btnProceed).performClick();

        assertEquals(SMInputActivity.class.getName(), waitForStartedActivity(activity).getComponent().getClassName());
        String imported = new String(Files.readAllBytes(radioDir.resolve("epmp-imported.json")), StandardCharsets.UTF_8);
        assertTrue(imported, imported.contains(config));
        // With 20 and 40 MHz chosen, the bandwidth key must read int:3, and each chosen
        // bandwidth's list gets the same space-separated frequencies.
        assertEquals("int:3", radio.get("wirelessInterfaceScanFrequencyBandwidth"));
        assertEquals("5800 5805", radio.get("wirelessInterfaceAttemptScanFrequencyListTwenty"));
        assertEquals("5800 5805", radio.get("wirelessInterfaceAttemptScanFrequencyListForty"));
    }

    @Test
    public void applyImportsTheWorkOrdersEpmpStagingConfig() throws Exception {
        chooseScanList(SMType.ePMP, R.array.bands_epmp, "5.8 GHz", Arrays.asList("20MHz"), Arrays.asList("5800"));
        saveInitialConfig("epmp.json");
        WorkOrder order = new WorkOrder();
        order.setCustomerId("WO-9");
        order.setMode("EDITABLE");
        order.setProduct("ePMP");
        order.setSmName("sm-WO-9");
        order.setAddress("");
        order.setStagingConfig("{\"smNetworkConfig\":{\"siteName\":\"from-work-order\"}}");
        // insert returns a URI whose last path segment is the new row's id. Passing that id in
        // homeIntent makes Home start with this work order.
        homeIntent = new Intent().putExtra("WorkOrderID", Integer.parseInt(new WorkOrderTable().insert(order).getLastPathSegment()));

        Activity activity = detect("ePMP");
        // Proceed is pressed only once the work order box is ticked. The import must then carry
        // the order's staging config instead of the saved file.
        waitFor(() -> ((CheckBox) activity.findViewById(R.id.cbWorkOrder)).isChecked());
        activity.findViewById(R.id.btnProceed).performClick();

        assertEquals(SMInputActivity.class.getName(), waitForStartedActivity(activity).getComponent().getClassName());
        String imported = new String(Files.readAllBytes(radioDir.resolve("epmp-imported.json")), StandardCharsets.UTF_8);
        // The imported file must hold from-work-order, not from-config.
        assertTrue(imported, imported.contains("from-work-order"));
    }

    @Test
    public void nonAcEpmpSmGetsItsScanListWithout80Mhz() throws Exception {
        chooseScanList(SMType.ePMP, R.array.bands_epmp, "5.8 GHz", Arrays.asList("20MHz", "80MHz"), Arrays.asList("5800", "5805"));
        saveInitialConfig("epmp.json");

        // With cambiumHWInfo set to int:1, the chosen 80 MHz must be dropped. The bandwidth key
        // reads int:1, the 20 MHz list is written and the 80 MHz list stays empty.
        Activity activity = detect("ePMP", "cambiumHWInfo", "int:1");
        activity.findViewById(R.id.btnProceed).performClick();

        assertEquals(SMInputActivity.class.getName(), waitForStartedActivity(activity).getComponent().getClassName());
        assertEquals("int:1", radio.get("wirelessInterfaceScanFrequencyBandwidth"));
        assertEquals("5800 5805", radio.get("wirelessInterfaceAttemptScanFrequencyListTwenty"));
        assertEquals("", radio.get("wirelessInterfaceAttemptScanFrequencyListEighty"));
    }

    /** The band tables as the first start fills them, and the user's choice of bandwidths and frequencies in one band. */
    private static void chooseScanList(SMType type, int bands, String band, List<String> bandwidths, List<String> frequencies) {
        // Band names come from the given array resource, and both tables are filled for this SM
        // type. The chosen bandwidths in one band and the chosen frequencies are then marked as
        // selected.
        String[] names = RuntimeEnvironment.getApplication().getResources().getStringArray(bands);
        Utility.insertBandWidthData(names, type);
        Utility.insertFrequencyData(names, type);
        HashMap<String, ArrayList<String>> chosen = new HashMap<>();
        chosen.put(band, new ArrayList<>(bandwidths));
        new BandwidthTable().selectBandwidths(chosen, type);
        new FrequencyTable().selectAllFrequencies(frequencies, type);
    }

    /** An initial configuration as saved from the on-premises server. */
    private static String saveInitialConfig(String file) throws Exception {
        PrefManager.getInstance().putString("keyServerType", "2");
        // Returned so tests can look for it in what the Radio received.
        String config = "{\"smNetworkConfig\":{\"siteName\":\"from-config\"}}";
        // Written into the app's files directory under the name the caller passes.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), file).toPath(), config.getBytes(StandardCharsets.UTF_8));
        return config;
    }

    @Test
    public void ipAndCommunityTilesSaveOnlyValidSettings() {
        PrefManager.getInstance().putBoolean("IS_TNC_ACCEPTED", true);
        home = open(HomeActivity.class, null);
        editSetting(R.id.ipConfigView, "UserConfiguredIP", "10.0.0.300", "Invalid IP address", "10.0.0.3");
        editSetting(R.id.csStringView, "UserCommunityString", "my community", "Invalid PMP community string", "secret");
    }

    /** Taps the tile, enters an invalid value (error shown, screen stays), then a valid one (stored, screen closes). */
    private void editSetting(int tile, String key, String invalid, String error, String valid) {
        home.findViewById(tile).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Each tile opens its edit screen with the preference key it edits in the key extra.
        assertEquals(key, intent.getStringExtra("key"));
        Activity edit = open(EditSettingActivity.class, intent);
        EditText field = edit.findViewById(R.id.editText);
        field.setText(invalid);
        edit.findViewById(R.id.btnDone).performClick();
        // String.valueOf turns an absent error into "null", so a missing error fails the
        // comparison instead of throwing.
        assertEquals(error, String.valueOf(((TextInputLayout) edit.findViewById(R.id.til)).getError()));
        assertFalse(edit.isFinishing());
        field.setText(valid);
        edit.findViewById(R.id.btnDone).performClick();
        // Only the valid value reaches the preferences, and only then does the screen finish.
        assertEquals(valid, PrefManager.getInstance().getString(key));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void ipTileAddressReachesTheCnRangerClient() throws Exception {
        // The app, and its cnRanger client, first point at an address where no SM answers.
        openHome("cnRanger", "127.0.0.2");
        editSetting(R.id.ipConfigView, "UserConfiguredIP", "10.0.0.300", "Invalid IP address", Radio.LOCALHOST);
        waitForSm("cnRanger");
    }

    @Test
    public void antennaCardTakesCustomGainAndHomeShowsIt() throws Exception {
        Activity activity = detect("PMP");
        activity.findViewById(R.id.cardAntenna).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Activity select = open(SelectAntenna.class, intent);
        // A PMP 450 at 5.7 GHz (9 dBi internal) offers no antenna, its clip and its dish.
        assertEquals(3, ((RecyclerView) select.findViewById(R.id.rvAntennaList)).getAdapter().getItemCount());
        EditText gain = select.findViewById(R.id.edOtherAntennaExternalGain);
        gain.setText("41");
        select.findViewById(R.id.btnDone).performClick();
        assertEquals(View.VISIBLE, select.findViewById(R.id.tvCustomGainInputError).getVisibility());
        // A gain equal to the minimum is refused too, as the message says.
        gain.setText("0");
        select.findViewById(R.id.btnDone).performClick();
        assertFalse(select.isFinishing());
        assertEquals("The value must be greater than 0", text(select, R.id.tvCustomGainInputError));
        // 12 is accepted. Home shows it beside the 9 dBi internal gain, and the total is 9 + 12 =
        // 21 dBi.
        gain.setText("12");
        select.findViewById(R.id.btnDone).performClick();
        assertTrue(select.isFinishing());

        // Feeds the antenna screen's result code and intent back to Home, as the system does when
        // that screen closes.
        shadowOf(activity).receiveResult(intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("Other Antenna", text(activity, R.id.txtAntennaName));
        assertEquals("21 dBi gain", text(activity, R.id.txtAntennaDesc));
        assertEquals("9 dBi internal gain, 12 dBi external gain", text(activity, R.id.txtAntennaGainDesc));
    }

    @Test
    public void statusBarOpensSmDetailsWebGuiRebootAndReset() throws Exception {
        Activity activity = detect("PMP");
        activity.findViewById(R.id.smData).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SMDescriptionActivity.class.getName(), intent.getComponent().getClassName());
        Activity details = open(SMDescriptionActivity.class, intent);
        // The color code appears as the Radio's currentColorCode followed by " (Primary)". Waiting
        // on it ensures the details have loaded before the other fields are read.
        waitFor(() -> text(details, R.id.txtColorCode).equals(radio.get("currentColorCode") + " (Primary)"));
        assertEquals(radio.get("radioMSN"), text(details, R.id.txtMSN));
        assertEquals(radio.get("whispBoxSoftwareVer"), text(details, R.id.txtSoftware));
        assertEquals("2.5 ms", text(details, R.id.txtFrame));

        details.findViewById(R.id.btnLaunchGui).performClick();
        // Launch GUI must open port 80 at the Radio's address.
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
        // The reset is confirmed the same way. It must set setDefaults and bring the flipper back
        // to child 0.
        waitFor(() -> "int:1".equals(radio.get("setDefaults")) && flipper.getDisplayedChild() == 0);
    }

    @Test
    public void drawerRunsSpectrumAnalysisAndStoresIt() throws Exception {
        // The app's first status poll can cross its start request; it must not read the idle state (3) then.
        Activity activity = detect("PMP", "spectrumAnalysisActionBox", "int:1");
        RecyclerView drawer = activity.findViewById(R.id.left_drawer);
        // Drawer position 4 must start SpectrumActivity.
        drawer.findViewHolderForAdapterPosition(4).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SpectrumActivity.class.getName(), intent.getComponent().getClassName());
        Activity spectrum = open(SpectrumActivity.class, intent);
        // The first wait holds until Next is enabled. The second ends when the flipper is back on
        // child 0 with Next enabled again.
        waitFor(() -> spectrum.findViewById(R.id.btnNext).isEnabled());
        spectrum.findViewById(R.id.btnNext).performClick();

        ViewFlipper flipper = spectrum.findViewById(R.id.flipper);
        waitFor(() -> flipper.getDisplayedChild() == 0 && spectrum.findViewById(R.id.btnNext).isEnabled());
        // The app must have written a duration of 10.
        assertEquals("int:10", radio.get("timedSpectrumAnalysisDurationBox"));
        // The stand-in reports 5700..5800 MHz in 10 MHz steps: one stored AVG/MAX point and one bar per frequency.
        List<SpectrumData> stored = new SpectrumTable().getAll();
        assertEquals(11, stored.size());
        // Frequencies are stored as text formatted by Utility.decimalFormat, so the expected value
        // is formatted the same way.
        assertEquals(Utility.decimalFormat.format(5700f), stored.get(0).getFrequency());
        // Readings -90/-85 (avg) and -80/-75 (max) dBm: the mean of the two, shifted by +100.
        assertEquals(12.5f, stored.get(0).getAvg(), 0.01f);
        assertEquals(22.5f, stored.get(0).getMax(), 0.01f);
        // The chart's first data set must hold one entry per stored frequency.
        assertEquals(11, ((BarChart) spectrum.findViewById(R.id.chart)).getData().getDataSets().get(0).getEntries().size());
    }

    @Test
    public void smBelowMinimumSoftwareLeadsToImageDownload() throws Exception {
        // Software 15.1.1 is below the 15.2 that the help text names, so Next must go straight to
        // the image download.
        Activity activity = detect("PMP", "whispBoxSoftwareVer", "CANOPY 15.1.1 SM-AES");
        assertTrue(text(activity, R.id.txtHelpSM).contains("15.2"));
        activity.findViewById(R.id.btnNext).performClick();
        assertImageDownload(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void smOffPreferredSoftwareOffersImageDownloadOnStart() throws Exception {
        // A preferred PMP version other than the SM's makes Next ask first. The positive button
        // accepts, and idling the main looper runs whatever that click queued before the started
        // intent is read.
        PrefManager.getInstance().putString("PREF_VERSION_PMP", "16.1.1");
        Activity activity = detect("PMP");
        activity.findViewById(R.id.btnNext).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertImageDownload(shadowOf(activity).getNextStartedActivity());
    }

    private void assertImageDownload(Intent intent) {
        assertEquals(ImageDownloadActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(SMType.PMP, intent.getSerializableExtra("SM_TYPE"));
        // The manifest code: platform version and box type.
        assertEquals(radio.get("platformVer").substring("int:".length()) + "-" + radio.get("whispBoxP11FPGAType"),
                intent.getStringExtra("SM_CODE"));
    }

    @Test
    public void epmpSmDetailsShowItsRadioCardRebootAndReset() throws Exception {
        Activity activity = detect("ePMP");
        activity.findViewById(R.id.smData).performClick();
        // Built here rather than through open, so this test keeps the controller for recreate; it
        // is added to opened by hand.
        ActivityController<SMDescriptionActivity> shown = Robolectric.buildActivity(SMDescriptionActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        opened.add(shown);
        // Waits until the SSID shows the AP the Radio reports as connected.
        waitFor(() -> text(shown.get(), R.id.txtSSID).equals(radio.get("cambiumSTAConnectedAP")));
        assertEquals(View.GONE, shown.get().findViewById(R.id.cardRadio).getVisibility());
        assertEquals(radio.get("cambiumEPMPMSN"), text(shown.get(), R.id.txtMSN));
        // Turned, the screen keeps the ePMP card and the ePMP reboot and reset.
        Activity details = shown.recreate().get();
        assertEquals(View.GONE, details.findViewById(R.id.cardRadio).getVisibility());
        waitFor(() -> text(details, R.id.txtMSN).equals(radio.get("cambiumEPMPMSN")));

        // ePMP reboots over SNMP alone, then waits for the SM to answer again.
        ViewFlipper flipper = details.findViewById(R.id.flipper);
        details.findViewById(R.id.btnReboot).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "int:1".equals(radio.get("cambiumpmp80211DeviceReboot")) && flipper.getDisplayedChild() == 0);
        // Cleared so the reset's wait below passes only if the reset writes the reboot key again.
        radio.put("cambiumpmp80211DeviceReboot", "int:0");
        details.findViewById(R.id.btnReset).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "int:1".equals(radio.get("cambiumpmp80211ConfigurationReset"))
                && "int:1".equals(radio.get("cambiumpmp80211DeviceReboot")) && flipper.getDisplayedChild() == 0);
    }

    @Test
    public void ptpSmDetailsShowPlainValues() throws Exception {
        Activity activity = detect("PTP");
        activity.findViewById(R.id.smData).performClick();
        Activity details = open(SMDescriptionActivity.class, shadowOf(activity).getNextStartedActivity());
        // For PTP only the start of the color code is compared.
        waitFor(() -> text(details, R.id.txtColorCode).startsWith(radio.get("currentColorCode")));
        assertEquals("2.5 ms", text(details, R.id.txtFrame));
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText matches any view whose text contains noSuch, ignoring case. The list
        // must be empty, and the views are printed if it is not.
        details.getWindow().getDecorView().findViewsWithText(views, "noSuch", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(views.toString(), views.isEmpty());
    }

    @Test
    public void cnRangerNextStartsTheRangerInstall() throws Exception {
        Activity activity = detect("cnRanger");
        // cnRanger values come back quoted, so the quotes are removed before comparing.
        assertTrue(text(activity, R.id.txtImsi).contains(radio.get("tyndallradio/smRadio.0/imsi.0").replace("\"", "")));
        activity.findViewById(R.id.btnNext).performClick();
        assertEquals(RangerSMInputActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cnRangerSmDetailsShowItsCardsRebootAndReset() throws Exception {
        Activity activity = detect("cnRanger");
        activity.findViewById(R.id.smData).performClick();
        Activity details = open(SMDescriptionActivity.class, shadowOf(activity).getNextStartedActivity());
        waitFor(() -> text(details, R.id.txtPci).equals(radio.get("tyndallradio/smRadio.0/selectedPci.0").replace("\"", "")));
        assertEquals(radio.get("tyndallradio/smRadio.0/imsi.0").replace("\"", ""), text(details, R.id.txtIMSI));
        assertEquals(View.VISIBLE, details.findViewById(R.id.imeiLayout).getVisibility());

        ViewFlipper flipper = details.findViewById(R.id.flipper);
        details.findViewById(R.id.btnReboot).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the reboot key must read 4 and the screen must return to child 0; the
        // reset below is checked the same way on its own key.
        waitFor(() -> "4".equals(radio.get("platform/host.0/reboot.0")) && flipper.getDisplayedChild() == 0);
        details.findViewById(R.id.btnReset).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "4".equals(radio.get("platform/host.0/factoryReset.0")) && flipper.getDisplayedChild() == 0);
    }

    /** Starts the stand-in (with the given values changed), points the app at it, opens Home and waits until it shows the SM's MSN. */
    private Activity detect(String family, String... keyValues) throws Exception {
        openHome(family, Radio.LOCALHOST, keyValues);
        waitForSm(family);
        return home;
    }

    /** Starts the stand-in (with the given values changed), points the app at the given address and opens Home. */
    private void openHome(String family, String ip, String... keyValues) throws Exception {
        radioDir = Files.createTempDirectory("radio");
        radio = Radio.start(family, radioDir);
        // keyValues holds key, value pairs; an odd count throws when the last key has no value.
        for (int i = 0; i < keyValues.length; i += 2) {
            radio.put(keyValues[i], keyValues[i + 1]);
        }
        // Set before Home opens, because Home reads them as it starts.
        PrefManager.getInstance().putString("UserConfiguredIP", ip);
        PrefManager.getInstance().putBoolean("IS_TNC_ACCEPTED", true);
        // The trust store and IP must be in place before the cnRanger client is reset, because the
        // rebuilt client takes them when it is built.
        System.setProperty("javax.net.ssl.trustStore", new File("target/standin/truststore.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // The app's cnRanger client fixes its address and trust when built.
        RangerHttpHelper.Companion.getInstance().resetInstance();
        // Granted in advance, so Home already holds the permission when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home = open(HomeActivity.class, homeIntent);
    }

    /** Waits until Home shows the stand-in SM's MSN. */
    private void waitForSm(String family) throws Exception {
        // Each family keeps its serial number under its own key: cambiumEPMPMSN for ePMP, the
        // platform serial path for cnRanger and radioMSN for the rest. Quotes are stripped for
        // cnRanger.
        String msn = radio.get("ePMP".equals(family) ? "cambiumEPMPMSN" : "cnRanger".equals(family)
                ? "platform/host.0/serialNumber.0" : "radioMSN").replace("\"", "");
        waitFor(() -> msn.equals(text(home, R.id.txtMSN)));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Intent waitForStartedActivity(Activity activity) throws Exception {
        // peek leaves the intent in the queue so get can return it. Calling get inside the wait
        // would pop it too soon.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Polls done through Stand.waitFor with a limit of 60, giving the app's background replies
        // time to arrive.
        Stand.waitFor(done, 60);
    }
}
