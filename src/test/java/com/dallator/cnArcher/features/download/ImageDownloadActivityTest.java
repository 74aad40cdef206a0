/*
 * Drives the image download screen against a local HTTPS CloudServer that serves the manifest and
 * the image files. Each test starts the server in the @Before and opens the activity, either
 * through the settings entry's resolved intent or through a direct action. It then polls the main
 * looper until the ViewFlipper shows child 2, where the list is read, or child 1, where the error
 * is read. Robolectric only records startService calls, so runStartedDownloadService builds
 * DownloadService from the recorded intent to make the download actually run. The public static
 * helpers can be called from other test classes for the same server setup and waiting.
 */
package com.dallator.cnArcher.features.download;

import com.dallator.cnArcher.Stand;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.AppConfig;
import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.features.settings.CnArcherSettings;
import com.dallator.cnArcher.features.settings.SettingsFragment;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.cloud.CloudServer;

/**
 * Software images: the list read from the stand-in's manifest, a download through DownloadService as the screen
 * starts it, and the starred preferred version.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageDownloadActivityTest {

    /**
     * Replaced before each test and stopped after it. The cancel test also synchronizes on its
     * replyLock() while the cancel happens.
     */
    private CloudServer server;

    @Before
    public void pointAppAtImageServer() throws Exception {
        // startImageServer deletes the saved cloud data and empties the app folder first, so each
        // test begins without images downloaded by an earlier test.
        server = startImageServer();
    }

    @After
    public void stopImageServer() throws Exception {
        server.stop();
    }

    @Test
    public void listsPmpImagesDownloadsAndStarsOne() throws Exception {
        // Goes through the real settings entry for the "keySoftwareImagesPMP" key rather than
        // building the intent by hand.
        Intent intent = fromSettings("keySoftwareImagesPMP");
        Activity activity = Robolectric.buildActivity(ImageDownloadActivity.class, intent).setup().get();
        ViewFlipper flipper = activity.findViewById(com.dallator.cnMaestro.installer.R.id.flipper);
        // The manifest loads asynchronously, so the test polls until the flipper reaches child 2,
        // where the RecyclerView holds one row per version.
        await(() -> flipper.getDisplayedChild() == 2);
        RecyclerView list = activity.findViewById(com.dallator.cnMaestro.installer.R.id.recyclerView);
        // The default manifest yields two rows; the cancel test adds a third before refreshing.
        assertEquals(2, list.getAdapter().getItemCount());

        View row = row(list, "16.1");
        // The click only records a START_DOWNLOAD service start, and the next line has to run the
        // service or nothing is downloaded.
        row.findViewById(R.id.btnAction).performClick();
        runStartedDownloadService("START_DOWNLOAD");
        // The expected prefix is the "downloaded" string formatted with 0 and cut at its first
        // '(', so whatever the row shows from that point on is not compared.
        String downloaded = activity.getString(R.string.downloaded, 0f).split("\\(")[0];
        await(() -> text(row(list, "16.1"), R.id.txtStatus).startsWith(downloaded));
        // Files are stored as family-version.tar.gz in the app folder. A length above zero proves
        // bytes were written, not just that the file was created.
        assertTrue(new File(AppConfig.APP_FOLDER_PATH, "PMP-16.1.tar.gz").length() > 0);

        // Starring the row stores its version under PREF_VERSION_PMP.
        row(list, "16.1").findViewById(R.id.imgFav).performClick();
        assertEquals("16.1", PrefManager.getInstance().getString("PREF_VERSION_PMP"));

        // Deleting the preferred image removes the file and the preference.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The 100 ms idles of the main looper before and after this click let posted UI work run,
        // so the delete dialog can be answered and the row read below shows the result of the
        // delete.
        row(list, "16.1").findViewById(R.id.btnAction).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(activity.getString(R.string.not_downloaded), text(row(list, "16.1"), R.id.txtStatus));
        assertFalse(new File(AppConfig.APP_FOLDER_PATH, "PMP-16.1.tar.gz").exists());
        // The preference reads back as an empty string once the preferred image is gone.
        assertEquals("", PrefManager.getInstance().getString("PREF_VERSION_PMP"));
    }

    /** A download cancelled from its row (the stand-in holds the image meanwhile) leaves no file; refresh re-reads the manifest. */
    @Test
    public void cancelledDownloadLeavesNoFileAndRefreshRereadsManifest() throws Exception {
        // Uses the action constant directly and sets the class so that Robolectric can build the
        // activity without resolving the intent.
        Intent intent = new Intent(ImageDownloadActivity.ACTION_DL_PMP);
        intent.setClass(RuntimeEnvironment.getApplication(), ImageDownloadActivity.class);
        Activity activity = Robolectric.buildActivity(ImageDownloadActivity.class, intent).setup().get();
        ViewFlipper flipper = activity.findViewById(com.dallator.cnMaestro.installer.R.id.flipper);
        await(() -> flipper.getDisplayedChild() == 2);
        RecyclerView list = activity.findViewById(com.dallator.cnMaestro.installer.R.id.recyclerView);

        row(list, "16.1").findViewById(R.id.btnAction).performClick();
        // Takes the recorded start itself instead of calling runStartedDownloadService, because
        // the activity also has to bind to this same service instance.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The whole sequence from service start to confirmed cancel runs while this thread holds
        // the server's replyLock, so the cancel arrives while the download is still in progress.
        synchronized (server.replyLock()) {
            DownloadService service = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1).get();
            // Makes the activity's bindService to DownloadService receive this instance's binder,
            // so the cancel from the row reaches the running service.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(activity, DownloadService.class), service.onBind(start));
            // A second click on the same row's action, with a download now running, brings up a
            // dialog; its positive button confirms the cancel.
            row(list, "16.1").findViewById(R.id.btnAction).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Waits outside the lock, after the held reply can go out, for the row to return to "not
        // downloaded".
        await(() -> activity.getString(R.string.not_downloaded).equals(text(row(list, "16.1"), R.id.txtStatus)));
        assertFalse(new File(AppConfig.APP_FOLDER_PATH, "PMP-16.1.tar.gz").exists());

        // Adds version 16.2 to the server's PMP entry, so re-reading the manifest should raise the
        // row count from two to three.
        server.edit(data -> data.getAsJsonObject("software").getAsJsonObject("PMP").add("16.2", JsonParser.parseString("{\"platforms\":[\"9\"]}")));
        shadowOf(activity).clickMenuItem(R.id.menuRefresh);
        // Both conditions are checked, because the item count is the sign that the new manifest
        // was read and not just that the list is showing.
        await(() -> flipper.getDisplayedChild() == 2 && list.getAdapter().getItemCount() == 3);
        assertEquals(activity.getString(R.string.not_downloaded), text(row(list, "16.2"), R.id.txtStatus));
    }

    @Test
    public void invalidImageUrlIsShown() throws Exception {
        // A PREF_SW_URL that is not a URL makes the screen show the error child (1) instead of a
        // list.
        PrefManager.getInstance().putString("PREF_SW_URL", "not a url");
        Intent intent = fromSettings("keySoftwareImagesEPMP");
        Activity activity = Robolectric.buildActivity(ImageDownloadActivity.class, intent).setup().get();
        ViewFlipper flipper = activity.findViewById(com.dallator.cnMaestro.installer.R.id.flipper);
        await(() -> flipper.getDisplayedChild() == 1);
        assertEquals("ePMP Software Images", String.valueOf(activity.getTitle()));
        assertEquals(activity.getString(R.string.err_image_url), text(activity.getWindow().getDecorView(), R.id.txtError));
    }

    /** The intent of Settings' "Software images" entry, resolved to the app's screen as the platform does. */
    private static Intent fromSettings(String key) {
        // Builds the settings screen, finds the preference under SettingsFragment.TAG and copies
        // its intent, following the same entry a user would tap.
        CnArcherSettings settings = Robolectric.buildActivity(CnArcherSettings.class).setup().get();
        Intent intent = new Intent(((PreferenceFragment) settings.getFragmentManager().findFragmentByTag(SettingsFragment.TAG))
                .findPreference(key).getIntent());
        // The component comes from the package manager's match, and the assert then checks that it
        // is the download screen.
        intent.setComponent(intent.resolveActivity(settings.getPackageManager()));
        assertEquals(ImageDownloadActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A settings import that names a preferred version downloads it (ImageDownloadFragment) and keeps it preferred. */
    @Test
    public void importedPreferredVersionIsDownloaded() throws Exception {
        // The import names prefVerPMP 15.2 and is passed through the ImportConfig extra of
        // CnArcherSettings.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CnArcherSettings.class)
                .putExtra("ImportConfig", "{\"type\":\"cnArcherConf\",\"appVersion\":\"cnArcher 1.6.16\",\"prefVerPMP\":\"15.2\"}");
        Robolectric.buildActivity(CnArcherSettings.class, intent).setup();
        // peekNextStartedService leaves the intent in place, so runStartedDownloadService can
        // still take it on the next line.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        // An import starts the service with DOWNLOAD_ALL, not START_DOWNLOAD.
        runStartedDownloadService("DOWNLOAD_ALL");
        // The "Import Successful" dialog marks the end of the import, and only then are the file
        // and the preference checked.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Import Successful".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertTrue(new File(AppConfig.APP_FOLDER_PATH, "PMP-15.2.tar.gz").length() > 0);
        assertEquals("15.2", PrefManager.getInstance().getString("PREF_VERSION_PMP"));
    }

    /**
     * Starts the cloud stand-in (the image host) and points the app's engineering-mode manifest URL at it, with no
     * manifest or image left on disk from an earlier run.
     */
    public static CloudServer startImageServer() throws Exception {
        File dir = new File("target/standin-test");
        // Deleting cloud-data.json stops data saved by an earlier run from being loaded.
        new File(dir, "cloud-data.json").delete();
        // Port 0 lets the server take a free port, which is then read back through server.port().
        CloudServer server = CloudServer.start(new File(dir, "cloud-data.json"), dir, 0);
        // These JVM-wide JSSE properties make the app's HTTPS client trust the server's
        // certificate.
        System.setProperty("javax.net.ssl.trustStore", server.trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", CloudServer.STORE_PASS);
        File appFolder = new File(AppConfig.APP_FOLDER_PATH);
        appFolder.mkdirs();
        // Empties the app folder so that file existence and length checks reflect only the current
        // test.
        for (File f : appFolder.listFiles()) f.delete();
        // Engineering mode is turned on together with PREF_SW_URL, so the app reads its manifest
        // from this local URL.
        PrefManager.getInstance().putBoolean("IsEngineeringMode", true);
        PrefManager.getInstance().putString("PREF_SW_URL",
                "https://127.0.0.1:" + server.port() + "/installer/device-software.manifest");
        return server;
    }

    /** Runs the download service with the intent the app started it with (Robolectric only records it). */
    public static void runStartedDownloadService(String action) {
        // getNextStartedService removes the intent from Robolectric's list, so each recorded start
        // is run only once. The action check fails early if some other start is next.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(action, start.getAction());
        // startCommand(0, 1) passes flags 0 and start id 1 to onStartCommand.
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        Stand.waitFor(done, 60);
    }

    /**
     * Matches rows whose name ends in a space plus the version, so "16.1" does not match "116.1".
     * Only rows that are currently laid out as children are searched, and a missing version fails
     * the test with an AssertionError.
     */
    public static View row(RecyclerView list, String version) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text(row, R.id.txtName).endsWith(" " + version)) return row;
        }
        throw new AssertionError("no row for " + version);
    }

    /**
     * Throws a NullPointerException if the id is not found under root, and a ClassCastException if
     * the view there is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
