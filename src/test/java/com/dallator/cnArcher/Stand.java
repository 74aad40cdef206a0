package com.dallator.cnArcher;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.activities.HomeActivity;
import com.dallator.cnArcher.activities.NormalInstallationEPMPConfiguration;
import com.dallator.cnArcher.activities.NormalInstallationPMPConfiguration;
import com.dallator.cnArcher.activities.SMInputActivity;
import com.dallator.cnArcher.activities.SMLinkTest;
import com.dallator.cnArcher.features.alignment.AlignmentActivity;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.utils.RangerHttpHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.cloud.CloudServer;
import standin.radio.Radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper for the install jobs: the radio stand-in, Home with it detected, and waiting on the app. */
public final class Stand {

    public static Radio radio;
    public static String family;
    public static CloudServer cloud;
    public static File cloudData;
    public static java.nio.file.Path radioDir;

    private Stand() {
    }

    /** Starts the stand-in of the family, points the app at it, accepts the terms and grants what the app asks for. */
    public static Radio radio(String family) throws Exception {
        Stand.family = family;
        radioDir = Files.createTempDirectory("radio");
        radio = Radio.start(family, radioDir);
        PrefManager.getInstance().putString("UserConfiguredIP", Radio.LOCALHOST);
        PrefManager.getInstance().putBoolean("IS_TNC_ACCEPTED", true);
        if ("cnRanger".equals(family)) {
            System.setProperty("javax.net.ssl.trustStore", new File("target/standin/truststore.p12").getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            RangerHttpHelper.Companion.getInstance().resetInstance();
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return radio;
    }

    /** Starts the cloud stand-in on fresh data and sets the app up for its on-premises server (admin / admin). */
    public static CloudServer cloud() throws Exception {
        cloudData = Files.createTempDirectory("cloud").resolve("cloud-data.json").toFile();
        cloud = CloudServer.start(cloudData, new File("target/standin"), 0);
        System.setProperty("javax.net.ssl.trustStore", cloud.trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", CloudServer.STORE_PASS);
        PrefManager prefs = PrefManager.getInstance();
        prefs.putString("keyServerType", "2");
        prefs.putString("onPremisesURL", "https://127.0.0.1:" + cloud.port() + "/");
        prefs.putString("onPremisesOnboardingKey", "ONPREM-KEY-1");
        return cloud;
    }

    public static void stop() throws Exception {
        if (radio != null) radio.stop();
        if (cloud != null) cloud.stop();
        radio = null;
        cloud = null;
    }

    /** Home with the stand-in SM detected; taps drawer item 0 and returns the install screen it starts. */
    public static Intent startInstall() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View sm = home.findViewById(R.id.imgSM);
        waitFor(() -> sm.getVisibility() == View.VISIBLE, 60);
        row(home, R.id.left_drawer, 0);
        return shadowOf(home).getNextStartedActivity();
    }

    /** The SM input screen from drawer item 0, filled with a name, height 12 and the colour code, then Next. */
    public static Intent smInput(String name, String colorCode) throws Exception {
        return smInput(name, colorCode, input -> { });
    }

    /** As above, with more input given before Next. */
    public static Intent smInput(String name, String colorCode, Consumer<SMInputActivity> more) throws Exception {
        Intent start = startInstall();
        SMInputActivity input = Robolectric.buildActivity(SMInputActivity.class, start).setup().get();
        idle();
        type(input, R.id.etSMName, name);
        type(input, R.id.etSMHeight, "12");
        type(input, input.smType == SMType.ePMP ? R.id.etEpmpApSSID : R.id.etColorCode, colorCode);
        more.accept(input);
        click(input, com.dallator.cnMaestro.installer.R.id.btnNext);
        return shadowOf(input).getNextStartedActivity();
    }

    /** Runs the configuration screen that SM input opens (PMP colour code 36, ePMP AP standin-ap) until it starts alignment. */
    public static Intent configured(String name) throws Exception {
        boolean pmp = "PMP".equals(family);
        Intent intent = smInput(name, pmp ? "36" : "standin-ap");
        Class<? extends Activity> type = pmp ? NormalInstallationPMPConfiguration.class : NormalInstallationEPMPConfiguration.class;
        Activity config = Robolectric.buildActivity(type, intent).setup().get();
        waitFor(() -> shadowOf(config).peekNextStartedActivity() != null, 90);
        return started(config, AlignmentActivity.class);
    }

    /** Alignment as the PMP configuration opens it: waits for a reading, then Next; returns the link test intent. */
    public static Intent aligned(String name) throws Exception {
        AlignmentActivity align = Robolectric.buildActivity(AlignmentActivity.class, configured(name)).setup().get();
        waitFor(() -> !text(align, R.id.tvCurrent).isEmpty(), 30);
        click(align, com.dallator.cnMaestro.installer.R.id.btnNext);
        waitFor(() -> shadowOf(align).peekNextStartedActivity() != null, 30);
        return started(align, SMLinkTest.class);
    }

    /** The link test as alignment opens it: waits for the result, then Done; returns the intent Done starts. */
    public static Intent linkTested(String name) throws Exception {
        SMLinkTest test = Robolectric.buildActivity(SMLinkTest.class, aligned(name)).setup().get();
        ViewFlipper flipper = test.findViewById(com.dallator.cnMaestro.installer.R.id.flipper);
        waitFor(() -> flipper.getDisplayedChild() == 1, 40);
        click(test, com.dallator.cnMaestro.installer.R.id.btnNext);
        return shadowOf(test).getNextStartedActivity();
    }

    /** The activity the app started last, built from its intent after checking its class. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = started(from, type);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The intent the app started last, after checking its class. */
    public static Intent started(Activity from, Class<?> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    /** Idles the main looper while the app's background threads work, until done or seconds have passed. */
    public static void waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
        for (long end = System.currentTimeMillis() + seconds * 1000L; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(100);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps item n of the popup menu the app showed last. */
    public static void popupItem(int n) {
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView list = content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
        list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
        idle();
    }

    /** Taps row n of a list. */
    public static void row(Activity activity, int id, int n) {
        RecyclerView list = activity.findViewById(id);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        list.findViewHolderForAdapterPosition(n).itemView.performClick();
        idle();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }
}
