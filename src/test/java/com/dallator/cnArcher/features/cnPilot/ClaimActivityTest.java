/*
 * Checks ClaimActivity against a local CloudServer. Before each test, signInToCloud deletes the
 * saved data file, starts the server on port 443, points the JVM trust store at the server's
 * store, presets the account preferences and logs in through LoginHelper. The tests then type or
 * scan a serial and read the server's state back from the JSON file it saves. The server is
 * stopped after each test. The public static helpers are reused by PilotActivityTest and
 * CnRangerActivityTest. signInToCloud must come before claim, and stored only sees what the server
 * has written to DATA.
 */
package com.dallator.cnArcher.features.cnPilot;

import static com.dallator.cnArcher.features.download.ImageDownloadActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.network.LoginHelper;
import com.dallator.cnArcher.base.network.User;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.features.barcode.BarcodeScanActivity;
import com.dallator.cnArcher.utils.CNMaestroUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;

import standin.cloud.CloudServer;

/**
 * Claiming a cnPilot device (drawer item "onboard", ClaimActivity) against the cloud stand-in, signed in as an MSP
 * user: the serial is claimed into the account's onboarding queue and the onboarding screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ClaimActivityTest {

    /**
     * A path relative to the working directory. It is deleted at every sign-in so that saved state
     * from an earlier test is not read back.
     */
    static final File DATA = new File("target/standin-test/cloud-data.json");
    private CloudServer server;

    @Before
    public void signIn() throws Exception {
        server = signInToCloud();
    }

    @After
    public void stopCloud() throws Exception {
        // Stopped after every test, which also frees port 443 for the next test's server.
        server.stop();
    }

    @Test
    public void claimOpensOnboardingForTheDevice() throws Exception {
        Intent onboard = claim("W8PC0A1B2C3D");
        assertEquals(PilotActivity.class.getName(), onboard.getComponent().getClassName());
        // The MAC passed to the onboarding screen comes from the server's record for this serial,
        // not from anything typed.
        assertEquals("00:04:56:C0:00:03", onboard.getStringExtra("MAC"));
        // The "mcid" read back from the saved file is the account set in the preferences at
        // sign-in, showing that the claim was stored under the signed-in account.
        assertEquals("acme", stored("devices", "W8PC0A1B2C3D").get("mcid").getAsString());
    }

    @Test
    public void alreadyClaimedSerialIsRefused() throws Exception {
        // The first claim takes the serial. The second screen gets the same serial through
        // newIntent, so nothing is typed before Next is tapped.
        claim("W8PC0A1B2C3D");
        Activity claim = Robolectric.buildActivity(ClaimActivity.class, ClaimActivity.Companion.newIntent(RuntimeEnvironment.getApplication(), "W8PC0A1B2C3D")).setup().get();
        claim.findViewById(com.dallator.cnMaestro.installer.R.id.btnNext).performClick();
        String warning = claim.getString(R.string.warn_already_claimed);
        // Checks that a dialog exists before reading its message, since no dialog may have
        // appeared yet when the condition is first polled.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && warning.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // A refused claim must not open any further screen.
        assertEquals(null, shadowOf(claim).getNextStartedActivity());
    }

    @Test
    public void shortSerialIsRefusedAndScannedOneIsTaken() throws Exception {
        Activity claim = Robolectric.buildActivity(ClaimActivity.class).setup().get();
        ((EditText) claim.findViewById(R.id.etMSN)).setText("W8PC0A1");
        assertEquals(claim.getString(R.string.err_serial_msn), ((TextInputLayout) claim.findViewById(R.id.tilMSN)).getError().toString());
        assertFalse(claim.findViewById(com.dallator.cnMaestro.installer.R.id.btnNext).isEnabled());

        claim.findViewById(R.id.imgBarcode).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(claim).getNextStartedActivityForResult();
        assertEquals(BarcodeScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scan result is delivered by hand in the same form the scan screen returns: RESULT_OK
        // with the text under "ScanResult".
        shadowOf(claim).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("ScanResult", "W8PC0A1B2C3D"));
        assertEquals("W8PC0A1B2C3D", ((EditText) claim.findViewById(R.id.etMSN)).getText().toString());
        assertTrue(claim.findViewById(com.dallator.cnMaestro.installer.R.id.btnNext).isEnabled());
    }

    /** Starts the cloud stand-in where the app's cloud host names point (443) and signs in as the MSP user. */
    public static CloudServer signInToCloud() throws Exception {
        // The file may not exist yet; delete then simply returns false.
        DATA.delete();
        // The second argument is the folder that holds the data file.
        CloudServer server = CloudServer.start(DATA, DATA.getParentFile(), 443);
        // These are JVM-wide system properties, so the HTTPS clients of every later test in the
        // same JVM also trust the server's certificate store.
        System.setProperty("javax.net.ssl.trustStore", server.trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", CloudServer.STORE_PASS);
        // Storage and location permissions are granted up front, so no screen stops to ask for
        // them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PrefManager prefs = PrefManager.getInstance();
        // As the cnMaestro settings leave them for this user.
        prefs.putString("keyServerType", "1");
        prefs.putString("UserID", "tech@example.com");
        prefs.putString("cambiumID", "ACME-WISP");
        // A plain Activity serves only as the context for LoginHelper.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array, because the anonymous callback cannot assign a local variable of
        // the enclosing method but can set an array slot.
        Object[] result = new Object[1];
        new LoginHelper(activity, CNMaestroUtils.getRetrofitConfig("https://cloud.example/")).login("tech@example.com", "tech", false, new LoginHelper.Result() {
            @Override public void success(User user) { result[0] = user; }
            // On failure the callback stores the message String, so the class check below fails
            // and shows that login went wrong.
            @Override public void error(String msg, int errorCode, Object errorDetails) { result[0] = msg; }
            @Override public void publishWarning(String msg) { }
        }, false);
        // Blocks until either callback has stored something.
        await(() -> result[0] != null);
        assertEquals(User.class, result[0].getClass());
        return server;
    }

    /** Types the serial on the claim screen, taps Claim and returns the screen it opens. */
    public static Intent claim(String serial) throws Exception {
        Activity claim = Robolectric.buildActivity(ClaimActivity.class).setup().get();
        ((EditText) claim.findViewById(R.id.etMSN)).setText(serial);
        claim.findViewById(com.dallator.cnMaestro.installer.R.id.btnNext).performClick();
        // Peeks so the started intent stays queued, then takes it off the queue with
        // getNextStartedActivity.
        await(() -> shadowOf(claim).peekNextStartedActivity() != null);
        return shadowOf(claim).getNextStartedActivity();
    }

    /** The entry of a list ("devices", "sims") with this serial in the stand-in's saved state. */
    public static JsonObject stored(String list, String serial) throws Exception {
        // Re-reads the saved file on every call and scans the named top-level array for a
        // "serialNo" equal to the serial. The first match is returned; if there is none, an
        // AssertionError names the list and the serial.
        try (Reader in = new FileReader(DATA)) {
            for (JsonElement d : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray(list)) {
                if (serial.equals(d.getAsJsonObject().get("serialNo").getAsString())) return d.getAsJsonObject();
            }
        }
        throw new AssertionError("no " + list + " entry " + serial);
    }

    /** True when the view or one of its descendants shows this text. */
    public static boolean shows(View view, String text) {
        // Depth-first search: a TextView is tested on its own text. The loop condition re-checks
        // instanceof, so for a view that is not a group the loop runs zero times.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }
}
