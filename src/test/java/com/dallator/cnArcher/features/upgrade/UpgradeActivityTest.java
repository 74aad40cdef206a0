/*
 * Runs the SM firmware upgrade through the image list and the upgrade screen against a local image
 * server and a simulated radio whose state lives in a temp directory. The upgrade helper starts
 * both and points the app at the radio. It sets the SNMP community and a connected Wi-Fi network,
 * opens the image list for an SM code and clicks the requested version. It then builds the started
 * UpgradeActivity and runs the download service that the screen asked for. Tests read the radio's
 * state to see what arrived: a PMP image uploaded over FTP, an ePMP upload, or nothing when the
 * code has no image.
 */
package com.dallator.cnArcher.features.upgrade;

import static com.dallator.cnArcher.features.download.ImageDownloadActivityTest.await;
import static com.dallator.cnArcher.features.download.ImageDownloadActivityTest.row;
import static com.dallator.cnArcher.features.download.ImageDownloadActivityTest.runStartedDownloadService;
import static com.dallator.cnArcher.features.download.ImageDownloadActivityTest.startImageServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.base.snmp.SnmpManager;
import com.dallator.cnArcher.features.download.ImageDownloadActivity;
import com.dallator.cnArcher.model.SMType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import standin.cloud.CloudServer;
import standin.radio.Radio;

/**
 * Upgrading the SM from the image list opened with its code (as Home's upgrade prompt opens it): the image is
 * downloaded from the stand-in image host, then put on the stand-in SM, which is told to update and reboot.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {

    private CloudServer server;
    private Radio radio;

    @After
    public void stopStandIns() throws Exception {
        if (radio != null) radio.stop();
        if (server != null) server.stop();
    }

    @Test
    public void pmpUpgradeUploadsOverFtpUpdatesAndReboots() throws Exception {
        // Each test gets its own radio state directory, so files from another test cannot satisfy
        // the checks.
        Path state = Files.createTempDirectory("radio");
        assertSucceeded(upgrade(SMType.PMP, "Canopy", "11-C120", "16.1", state));
        // The FTP upload lands in the state's ftp folder, named from the SM code and the version.
        assertTrue(Files.size(state.resolve("ftp/SM-11-C120-16.1.img")) > 0);
        assertEquals("int:1", radio.get("updateStatus"));
    }

    @Test
    public void epmpUpgradeUploadsOverWebApiAndReboots() throws Exception {
        Path state = Files.createTempDirectory("radio");
        assertSucceeded(upgrade(SMType.ePMP, "private", "GPS", "4.6", state));
        assertTrue(new String(Files.readAllBytes(state.resolve("epmp-image.upload"))).contains("ePMP image 4.6 GPS"));
    }

    @Test
    public void imageWithoutTheSmCodeOffersRetry() throws Exception {
        Path state = Files.createTempDirectory("radio");
        // Code 99 matches no image in the manifest, so the screen ends in an error. Done becomes
        // Retry, and the progress text reports a manifest parsing error.
        Activity upgrade = upgrade(SMType.PMP, "Canopy", "99", "16.1", state);
        assertEquals(upgrade.getString(R.string.retry), ((Button) upgrade.findViewById(com.dallator.cnMaestro.installer.R.id.btnDone)).getText().toString());
        assertTrue(((TextView) upgrade.findViewById(R.id.txtProgress)).getText().toString().startsWith("Error while parsing manifest"));
        // Files.list needs the ftp folder to exist, and the folder must be empty, which shows that
        // nothing was uploaded.
        try (Stream<Path> uploaded = Files.list(state.resolve("ftp"))) {
            assertEquals(0, uploaded.count());
        }
    }

    /**
     * Success means the successful-upgrade text with a Done label; the failure case shows Retry
     * instead.
     */
    private static void assertSucceeded(Activity upgrade) {
        assertEquals(upgrade.getString(R.string.sw_upgrade_successful),
                ((TextView) upgrade.findViewById(R.id.txtProgress)).getText().toString());
        assertEquals(upgrade.getString(R.string.btn_done),
                ((Button) upgrade.findViewById(com.dallator.cnMaestro.installer.R.id.btnDone)).getText().toString());
    }

    /**
     * Starts both stand-ins, opens the image list for the SM code, picks the version, runs the download the upgrade
     * starts, and waits for the upgrade screen's Done or Retry.
     */
    private Activity upgrade(SMType type, String community, String smCode, String version, Path state) throws Exception {
        server = startImageServer();
        // The radio family is chosen by name, and every type other than PMP runs as ePMP.
        radio = Radio.start(type == SMType.PMP ? "PMP" : "ePMP", state);
        // The app reaches the SM at the address the user configured, here the simulated radio on
        // localhost.
        PrefManager.getInstance().putString("UserConfiguredIP", Radio.LOCALHOST);
        // The community the Home screen's detection leaves set for this SM family.
        SnmpManager.getInstance(Radio.LOCALHOST, community);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports an active, connected Wi-Fi network, so code that asks for the active network
        // finds one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageDownloadActivity.class);
        intent.putExtra("SM_TYPE", type);
        intent.putExtra("SM_CODE", smCode);
        Activity list = Robolectric.buildActivity(ImageDownloadActivity.class, intent).setup().get();
        ViewFlipper flipper = list.findViewById(com.dallator.cnMaestro.installer.R.id.flipper);
        // The list screen flips to child 2 when it is ready for a choice, and the version row is
        // clicked only after that.
        await(() -> flipper.getDisplayedChild() == 2);
        row(list.findViewById(com.dallator.cnMaestro.installer.R.id.recyclerView), version).performClick();

        // Picking the row starts UpgradeActivity. Robolectric only records the start, so the test
        // builds the screen from the recorded intent.
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), started.getComponent().getClassName());
        Activity upgrade = Robolectric.buildActivity(UpgradeActivity.class, started).setup().get();
        // The upgrade screen asks for the download service. Robolectric records service starts
        // without running them, so the helper runs it with START_DOWNLOAD once one is queued.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        runStartedDownloadService("START_DOWNLOAD");
        Button done = upgrade.findViewById(com.dallator.cnMaestro.installer.R.id.btnDone);
        // Done becoming visible marks the end of the upgrade; the callers then check its label and
        // the progress text.
        await(() -> done.getVisibility() == View.VISIBLE);
        return upgrade;
    }
}
