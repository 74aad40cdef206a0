/*
 * Checks that the Home screen detects a local Radio server of each family and shows its fields,
 * and that it shows the no-device state when nothing answers. detect starts the Radio, points
 * UserConfiguredIP at Radio.LOCALHOST, builds HomeActivity and polls the main looper until the MSN
 * matches. The tests then compare the other TextViews with values loaded from
 * stubs/radio-data/<family>.properties. The radio and home fields are shared with the @After,
 * which destroys the activity before it stops the radio.
 */
package com.dallator.cnArcher.features.home;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.HomeActivity;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.features.quickalign.QuickAlignActivity;
import com.dallator.cnArcher.utils.EPMPUtils;
import com.dallator.cnArcher.utils.RangerHttpHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

import standin.radio.Radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Home screen detects the stand-in SM (CSFragment, then SmStatusFragment and SmInfoFragment as HomeActivity
 * joins them) and shows the product, serial numbers and software from the stand-in's data file.
 */
@RunWith(RobolectricTestRunner.class)
public class SmDetectionTest {

    private Radio radio;
    private ActivityController<HomeActivity> home;

    @After
    public void closeHomeAndRadio() {
        if (home != null) {
            // Runs the activity down through destroy before the radio is stopped.
            home.pause().stop().destroy();
        }
        if (radio != null) {
            radio.stop();
        }
    }

    @Test
    public void homeShowsPmpSm() throws Exception {
        // radioMSN is the value Home has to show before detect returns.
        Properties data = data("pmp");
        Activity home = detect("PMP", data.getProperty("radioMSN"));
        // Uses startsWith because the product text can hold more than productTypeName.
        assertTrue(text(home, R.id.txtProduct).startsWith(data.getProperty("productTypeName")));
        // The ESN is shown upper-cased. Locale.ROOT keeps the expected value free of
        // locale-specific case rules.
        assertEquals(data.getProperty("whispBoxEsn").toUpperCase(Locale.ROOT), text(home, R.id.txtESN));
        assertEquals(data.getProperty("whispBoxSoftwareVer"), text(home, R.id.txtSoftwareVersion));
    }

    @Test
    public void homeShowsPtpSm() throws Exception {
        Properties data = data("ptp");
        Activity home = detect("PTP", data.getProperty("radioMSN"));
        assertTrue(text(home, R.id.txtProduct).startsWith(data.getProperty("productTypeName")));
        assertEquals(data.getProperty("whispBoxEsn").toUpperCase(Locale.ROOT), text(home, R.id.txtESN));
        assertEquals(data.getProperty("whispBoxSoftwareVer"), text(home, R.id.txtSoftwareVersion));
        // The status bar: link state, color code, carrier frequency (kHz) and bandwidth code 5.
        for (long end = System.currentTimeMillis() + 20_000;
             text(home, R.id.tvStatusFrequency).isEmpty() && System.currentTimeMillis() < end; ) {
            // Polls for up to 20 s, idling the looper and sleeping 100 ms each round, until the
            // frequency text appears. After a timeout the asserts below report what was shown.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals("IN SESSION", text(home, R.id.tvSmStatus));
        assertEquals("Color code: 12", text(home, R.id.tvStatusColorCode));
        assertEquals("5760.0 MHz, 20MHz", text(home, R.id.tvStatusFrequency));
        // A PTP link goes on to quick alignment.
        assertEquals("Quick Align", text(home, R.id.btnNext));
        // The click only records the start of QuickAlignActivity, which is read back on the next
        // line.
        home.findViewById(R.id.btnNext).performClick();
        assertEquals(QuickAlignActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeShowsNotDetectedWithoutSm() throws Exception {
        // No Radio is started in this test, so nothing answers at this address.
        PrefManager.getInstance().putString("UserConfiguredIP", Radio.LOCALHOST);
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        Activity activity = home.get();
        // Waits up to 20 s for the no-device status, checked again by the assert after the loop.
        for (long end = System.currentTimeMillis() + 20_000;
             !"No SM detected".equals(text(activity, R.id.tvSmStatus)) && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals("No SM detected", text(activity, R.id.tvSmStatus));
        // With no SM, Home shows flipper child 1 and keeps Next disabled.
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.flipper)).getDisplayedChild());
        assertFalse(activity.findViewById(R.id.btnNext).isEnabled());
    }

    @Test
    public void homeShowsEpmpSm() throws Exception {
        Properties data = data("epmp");
        Activity home = detect("ePMP", data.getProperty("cambiumEPMPMSN"));
        // The expected product is computed by EPMPUtils.getProduct from cambiumHWInfo with its
        // "int:" prefix removed, rather than written as a literal.
        assertEquals(EPMPUtils.getProduct(data.getProperty("cambiumHWInfo").substring("int:".length())),
                text(home, R.id.txtProduct));
        assertEquals(data.getProperty("cambiumESN").toUpperCase(Locale.ROOT), text(home, R.id.txtESN));
        assertEquals(data.getProperty("cambiumCurrentSWInfo"), text(home, R.id.txtSoftwareVersion));
    }

    @Test
    public void homeShowsCnRangerSm() throws Exception {
        Properties data = data("cnranger");
        // This family is reached over HTTPS, so the JVM trust store has to point at
        // target/standin/truststore.p12 before detect builds the client.
        System.setProperty("javax.net.ssl.trustStore", new File("target/standin/truststore.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // Values for this family are stored with quotes, which unquoted strips before comparing.
        Activity home = detect("cnRanger", unquoted(data, "platform/host.0/serialNumber.0"));
        assertEquals(unquoted(data, "product/info.0/productName.0"), text(home, R.id.txtProduct));
        // The ESN field shows the LAN MAC address upper-cased.
        assertEquals(unquoted(data, "tyndallnetwork/lan.0/macAddress.0").toUpperCase(Locale.ROOT), text(home, R.id.txtESN));
        assertEquals(unquoted(data, "platform/host.0/softwareVersion.0"), text(home, R.id.txtSoftwareVersion));
    }

    /** Starts the stand-in, points the app at it, opens Home and waits until it shows the MSN. */
    private Activity detect(String family, String msn) throws Exception {
        // Each start gets a fresh temporary directory.
        radio = Radio.start(family, Files.createTempDirectory("radio"));
        PrefManager.getInstance().putString("UserConfiguredIP", Radio.LOCALHOST);
        // The app's cnRanger client fixes its address and trust when built.
        RangerHttpHelper.Companion.getInstance().resetInstance();
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        Activity activity = home.get();
        // Waits up to 90 s, longer than the other waits, for the MSN. The assert after the loop
        // reports any mismatch left when time runs out.
        for (long end = System.currentTimeMillis() + 90_000;
             !msn.equals(text(activity, R.id.txtMSN)) && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(msn, text(activity, R.id.txtMSN));
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String unquoted(Properties data, String key) {
        // Removes every double quote in the value, not only the outer pair.
        return data.getProperty(key).replace("\"", "");
    }

    /**
     * Reads the file relative to the working directory. A missing file throws
     * FileNotFoundException and fails the test.
     */
    private static Properties data(String family) throws Exception {
        Properties data = new Properties();
        try (Reader in = new FileReader("stubs/radio-data/" + family + ".properties")) {
            data.load(in);
        }
        return data;
    }
}
