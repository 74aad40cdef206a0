/*
 * Takes a PMP install with an on-premises cloud server from the Wi-Fi-with-DHCP screen to the
 * cloud login. From there it either onboards the SM and syncs its summary, or, after a rejected
 * password, defers onboarding. The login helper sets up the radio and the cloud through Stand and
 * stores the Wi-Fi SSID and capability preferences. It then fakes a Wi-Fi connection and repeats a
 * connected broadcast until the Wi-Fi screen starts the next activity. The cloud's data file is
 * read back as text to check what onboarding and sync sent, and @After stops the radio.
 */
package com.dallator.cnArcher.features.login;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.Stand;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.activities.HomeActivity;
import com.dallator.cnArcher.features.installsummary.InstallSummary;
import com.dallator.cnArcher.features.installsummary.InstallationSummary;
import com.dallator.cnArcher.features.installsummary.SummeryModel;
import com.dallator.cnArcher.features.ipconfig.TurnOnWifiWithDHCP;
import com.dallator.cnArcher.features.notes.InstallerNotesScreen;
import com.dallator.cnArcher.features.onboard.OnboardDevice;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finishing a PMP install with an on-premises cloud server: Wi-Fi with DHCP, cloud login, onboarding of the SM or deferring it, summary synced. */
@RunWith(RobolectricTestRunner.class)
public class CloudOnboardTest {

    @After
    public void stopRadio() throws Exception {
        Stand.stop();
    }

    @Test
    public void smOnboardedToCloud() throws Exception {
        CloudLoginActivity login = login();
        Stand.type(login, R.id.etUsername, "admin");
        Stand.type(login, R.id.etPassword, "admin");
        Stand.click(login, com.dallator.cnMaestro.installer.R.id.btnNext);
        // Login completes asynchronously, so the next screen is awaited rather than read at once.
        Stand.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null, 30);
        OnboardDevice onboard = Stand.next(login, OnboardDevice.class);
        View onboardNow = onboard.findViewById(R.id.btnOnBoard);
        // The onboard button turns enabled later, so the test waits for it before typing and
        // clicking.
        Stand.waitFor(onboardNow::isEnabled, 30);
        Stand.type(onboard, R.id.edComments, "Smith roof SM");
        Stand.click(onboard, R.id.btnOnBoard);
        View next = onboard.findViewById(com.dallator.cnMaestro.installer.R.id.btnNext);
        // Next shows only after onboarding finishes; this wait allows 60, twice the other waits.
        Stand.waitFor(() -> next.getVisibility() == View.VISIBLE, 60);
        assertEquals("OnBoarded", Stand.text(onboard, R.id.tvCurrentStatus));
        Stand.click(onboard, com.dallator.cnMaestro.installer.R.id.btnNext);
        Intent notes = Stand.started(onboard, InstallerNotesScreen.class);
        InstallSummary summary = notes.getParcelableExtra("InstallSummary");
        assertEquals("OnBoarded", summary.getOnBoardingStatus());
        assertEquals("Smith roof SM", summary.getInstallerComment());
        // The cloud keeps the description sent with the onboarding configuration.
        assertTrue(cloudData().contains("\"desc\": \"Smith roof SM\""));

        // Finishing the install syncs its summary to the cloud.
        InstallerNotesScreen notesScreen = Robolectric.buildActivity(InstallerNotesScreen.class, notes).setup().get();
        Stand.click(notesScreen, com.dallator.cnMaestro.installer.R.id.btnNext);
        InstallationSummary done = Stand.next(notesScreen, InstallationSummary.class);
        Stand.click(done, com.dallator.cnMaestro.installer.R.id.btnNext);
        Stand.waitFor(() -> shadowOf(done).peekNextStartedActivity() != null, 30);
        Stand.started(done, HomeActivity.class);
        // The first entry of the cloud's summaries array is the summary synced by Done.
        JsonObject synced = JsonParser.parseString(cloudData()).getAsJsonObject().getAsJsonArray("summaries").get(0).getAsJsonObject();
        assertEquals("0A:00:3E:A2:12:3C", synced.get("mac").getAsString());
        assertEquals("summary.json", synced.getAsJsonArray("files").get(0).getAsString());
    }

    @Test
    public void wrongPasswordThenOnboardingDeferred() throws Exception {
        CloudLoginActivity login = login();
        Stand.type(login, R.id.etUsername, "admin");
        Stand.type(login, R.id.etPassword, "wrong");
        Stand.click(login, com.dallator.cnMaestro.installer.R.id.btnNext);
        TextView error = login.findViewById(R.id.txtError);
        // The error text appears after the rejected login. The defer option must be visible at the
        // same time.
        Stand.waitFor(() -> error.getVisibility() == View.VISIBLE, 30);
        assertEquals("Invalid username or password", error.getText().toString());
        TextView defer = login.findViewById(R.id.txtMsg4);
        assertEquals(View.VISIBLE, login.findViewById(R.id.llDeferOnboard).getVisibility());
        ((Spanned) defer.getText()).getSpans(0, defer.length(), ClickableSpan.class)[0].onClick(defer);
        InstallationSummary summary = Stand.next(login, InstallationSummary.class);
        boolean deferred = false;
        // The OR-assignment makes the check true if any row has the key "Deferred OnBoarding",
        // whatever its position.
        for (SummeryModel row : summary.getStatusData()) deferred |= "Deferred OnBoarding".equals(row.getKey());
        assertTrue(deferred);
        // A deferred install is not synced: Done goes straight Home.
        Stand.click(summary, com.dallator.cnMaestro.installer.R.id.btnNext);
        Stand.started(summary, HomeActivity.class);
        // No summaries in the cloud data shows that the deferred install sent nothing.
        assertEquals(0, JsonParser.parseString(cloudData()).getAsJsonObject().getAsJsonArray("summaries").size());
    }

    /** A PMP install with an on-premises cloud server, up to the cloud login that Wi-Fi with DHCP opens. */
    private static CloudLoginActivity login() throws Exception {
        Stand.radio("PMP");
        Stand.cloud();
        PrefManager.getInstance().putString("WifiSSID", "Customer WiFi");
        PrefManager.getInstance().putString("WifiCapabilities", "[ESS]");
        Intent wifiIntent = Stand.linkTested("Smith roof");
        // The IP configuration turned the SM's cloud agent on.
        assertEquals("int:1", Stand.radio.get("cnMaestroEnable"));
        TurnOnWifiWithDHCP wifi = Robolectric.buildActivity(TurnOnWifiWithDHCP.class, wifiIntent).setup().get();
        connectWifi("Customer WiFi");
        // The connected broadcast is sent again on every poll, so it still arrives if the screen
        // starts listening after the first send.
        Stand.waitFor(() -> {
            RuntimeEnvironment.getApplication().sendBroadcast(connected());
            return shadowOf(wifi).peekNextStartedActivity() != null;
        }, 30);
        CloudLoginActivity login = Stand.next(wifi, CloudLoginActivity.class);
        // The main looper is idled once more, so the login screen's pending work runs before the
        // caller types.
        Stand.idle();
        return login;
    }

    private static String cloudData() throws Exception {
        return new String(Files.readAllBytes(Stand.cloudData.toPath()), StandardCharsets.UTF_8);
    }

    private static void connectWifi(String ssid) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // WifiInfo puts the SSID in quotes, as a device reports it.
        shadowOf(info).setSSID(ssid);
        // The connection info and the DHCP info are both set before the connected broadcast goes
        // out.
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100a8c0;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    private static Intent connected() {
        // The broadcast carries a NetworkInfo that is connected and available, in both its
        // detailed and plain states.
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED));
    }
}
