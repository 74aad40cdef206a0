/*
 * Chains the claim helpers into onboarding. The test signs in and claims a serial, gives the app a
 * GPS feature, an enabled provider and a location fix, picks account and network in
 * PilotActivity's spinners, and checks the site that gets selected. After tapping onboard it
 * verifies the device record saved by the server, then opens the summary screen and checks its
 * rows, its share intent and its Done button. The server is started inside the test rather than in
 * a @Before method, and stopCloud stops whatever the test stored in the field.
 */
package com.dallator.cnArcher.features.cnPilot;

import static com.dallator.cnArcher.features.download.ImageDownloadActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;
import com.google.gson.JsonObject;
import com.satsuware.usefulviews.LabelledSpinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudServer;

/**
 * Onboarding a claimed cnPilot device (PilotActivity, opened by the claim): account, network and nearest site are
 * chosen, the cloud stand-in configures, approves and reports it onboarded, and the summary shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class PilotActivityTest {

    private CloudServer server;

    @After
    public void stopCloud() throws Exception {
        server.stop();
    }

    @Test
    public void onboardsToChosenSiteAndShowsSummary() throws Exception {
        server = ClaimActivityTest.signInToCloud();
        Intent onboard = ClaimActivityTest.claim("W8PC0A1B2C3D");
        Context app = RuntimeEnvironment.getApplication();
        // The GPS feature and provider are enabled before PilotActivity is built, so the activity
        // finds GPS available when it starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        Activity pilot = Robolectric.buildActivity(PilotActivity.class, onboard).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.16);
        fix.setLongitude(-97.84);
        // The fix is stamped with the current time and delivered after setup, so anything the
        // activity registered while starting can receive it.
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        choose(pilot, R.id.spinMSP, "Valley Net");
        choose(pilot, R.id.spinNetwork, "valley-net");
        Spinner site = ((LabelledSpinner) pilot.findViewById(R.id.spinSite)).getSpinner();
        // Only the label's start is checked: the site's name followed by " (", with the rest of
        // the label left open. The site is selected by the screen itself, not by the test.
        assertTrue(site.getSelectedItem().toString().startsWith("Valley Hill ("));

        pilot.findViewById(R.id.btnOnBoard).performClick();
        // Onboarding runs asynchronously; waits until the summary screen has been started.
        await(() -> shadowOf(pilot).peekNextStartedActivity() != null);
        Intent summary = shadowOf(pilot).getNextStartedActivity();
        assertEquals(PilotSummaryActivity.class.getName(), summary.getComponent().getClassName());
        JsonObject device = ClaimActivityTest.stored("devices", "W8PC0A1B2C3D");
        // After onboarding, the saved record has moved to the chosen account, carries the chosen
        // site in "tid", and is marked managed in "isMgd".
        assertEquals("valley", device.get("mcid").getAsString());
        assertEquals("Valley Hill", device.get("tid").getAsString());
        assertTrue(device.get("isMgd").getAsBoolean());

        Activity shown = Robolectric.buildActivity(PilotSummaryActivity.class, summary).setup().get();
        RecyclerView rows = shown.findViewById(R.id.recyclerView);
        assertTrue(ClaimActivityTest.shows(rows, "Valley Hill"));
        assertTrue(ClaimActivityTest.shows(rows, Status.ON_BOARDED.name()));
        // A mail app to take the shared summary.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "Send";
        // Registers an activity for ACTION_SEND_MULTIPLE with type text/plain, so the package
        // manager can resolve the share the summary starts.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain"), mail);
        // Clicks the menu item with id 1234. The subject of the share must end with the MAC that
        // the claim passed to onboarding.
        shadowOf(shown).clickMenuItem(1234);
        Intent shared = shadowOf(shown).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("00:04:56:C0:00:03"));
        shown.findViewById(com.dallator.cnMaestro.installer.R.id.btnDone).performClick();
        // Done leads back to ClaimActivity.
        assertEquals(ClaimActivity.class.getName(), shadowOf(shown).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Idles first so the spinner's items have been loaded. It then selects every position whose
     * label matches, so with duplicate labels the last one wins, and idles again so selection
     * listeners run. If no label matches, the assertion fails against whatever was selected
     * before.
     */
    private static void choose(Activity activity, int spinnerId, String item) {
        Spinner spinner = ((LabelledSpinner) activity.findViewById(spinnerId)).getSpinner();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i).toString())) spinner.setSelection(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(item, spinner.getSelectedItem().toString());
    }
}
