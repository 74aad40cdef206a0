/*
 * Exercises the work-order list screen under Robolectric in four areas. These are sorting by
 * distance after an address lookup against the local CloudServer, and building the new-order form
 * from a scan result or an opened file. The others are the per-row actions and uploading an
 * install summary. Orders are inserted straight into WorkOrderTable by order, rows are read after
 * forcing a layout in row, and asynchronous work is awaited by idling the main looper in bounded
 * 20 ms polls. The database and preferences outlive a test, so stopServer clears preferences and
 * stops any server a test started.
 */
package com.dallator.cnArcher.features.workorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.HomeActivity;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.base.network.LoginHelper;
import com.dallator.cnArcher.base.network.User;
import com.dallator.cnArcher.database.InstallSummaryTable;
import com.dallator.cnArcher.database.WorkOrderTable;
import com.dallator.cnArcher.features.installsummary.InstallSummary;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.CNMaestroUtils;
import com.dallator.cnArcher.features.installsummary.DetailedSummary;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.cloud.CloudServer;

/** The work-order list (shortcut action WORK_ORDERS) against the cloud stand-in's address lookup. */
@RunWith(RobolectricTestRunner.class)
public class WorkOrdersActivityTest {

    private CloudServer server;

    /**
     * Starts the cloud stand-in on 443 for the address-lookup host, which the hosts file maps here, with no
     * work orders left from other tests (the app's database outlives a test).
     */
    static CloudServer startAddressLookup() throws Exception {
        // Each delete goes through a fresh WorkOrderTable; clearing first means sorting and row
        // lookups only see orders the running test inserts.
        for (WorkOrder left : new WorkOrderTable().getAll()) new WorkOrderTable().delete(left);
        File dir = new File("target/standin-test");
        // Deleting the data file makes the server start with no recorded data, which the sync test
        // later reads back.
        new File(dir, "cloud-data.json").delete();
        CloudServer server = CloudServer.start(new File(dir, "cloud-data.json"), dir, 443);
        // System properties are JVM-wide and persist after the test, pointing the default trust
        // store at the server's store so HTTPS connections to it can be verified.
        System.setProperty("javax.net.ssl.trustStore", server.trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", CloudServer.STORE_PASS);
        return server;
    }

    /**
     * Inserts a PMP, EDITABLE order with a fixed phone of 5125550100 and copies its database id
     * from the last path segment of the insert URI, so later get, update and delete calls hit the
     * same row. Passing 0, 0 leaves an order with no coordinates, which the lookup test waits to
     * see replaced.
     */
    static WorkOrder order(String id, String address, double lat, double lng) {
        WorkOrder order = new WorkOrder();
        order.setCustomerId(id);
        order.setMode("EDITABLE");
        order.setSmName("sm-" + id);
        order.setProduct("PMP");
        order.setAddress(address);
        order.setPhone("5125550100");
        order.setLatitude(lat);
        order.setLongitude(lng);
        // Integer.parseInt throws if the insert URI does not end in a number.
        order.setDbID(Integer.parseInt(new WorkOrderTable().insert(order).getLastPathSegment()));
        return order;
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) server.stop();
        PrefManager.getInstance().clearPreferences();
    }

    @Test
    public void pendingOrdersSortByDistanceAfterLookupAndRowStartsInstall() throws Exception {
        server = startAddressLookup();
        PrefManager.getInstance().putBoolean("IS_TNC_ACCEPTED", true);
        // Inserted out of distance order with FAR first, so the asserted order can only come from
        // sorting; LOOKUP has only an address and zero coordinates.
        order("FAR", "", 40.0, -100.0);
        WorkOrder unplaced = order("LOOKUP", "1 River Road, Austin, TX", 0, 0);
        order("NEAR", "", 30.27, -97.75);
        Context app = RuntimeEnvironment.getApplication();
        // The GPS feature, fine-location permission and an enabled GPS provider are all set before
        // the list is built, and the fix is simulated only after it exists.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        WorkOrdersActivity list = Robolectric.buildActivity(WorkOrdersActivity.class,
                new Intent("com.dallator.cnArcher.actions.WORK_ORDERS")).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.2672);
        fix.setLongitude(-97.7431);
        fix.setTime(System.currentTimeMillis());
        // The fix is closest to NEAR at 30.27, -97.75; FAR at 40, -100 is farthest, and LOOKUP,
        // once its latitude becomes 30.29, lands between them.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        RecyclerView rows = list.findViewById(com.dallator.cnMaestro.installer.R.id.recyclerView);
        // Waits up to 500 rounds of 20 ms, about 10 seconds, for the lookup to write a nonzero
        // latitude back to the stored order.
        for (int i = 0; i < 500 && new WorkOrderTable().get(unplaced.getDbID()).getLatitude() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle lets the list refresh from the updated row before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The address was looked up and stored; the rows are nearest first.
        assertEquals(30.29, new WorkOrderTable().get(unplaced.getDbID()).getLatitude(), 1e-6);
        // RecyclerView only creates child rows when laid out, so it is measured unconstrained and
        // laid out in a 1000 by 4000 box tall enough for every row.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 4000);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView id = rows.getChildAt(i).findViewById(R.id.txtId);
            // Children without a txtId view are skipped.
            if (id != null) ids.add(id.getText().toString());
        }
        assertEquals("[NEAR, LOOKUP, FAR]", ids.toString());

        // Start on the nearest row opens Home with that work order.
        rows.getChildAt(0).findViewById(R.id.btnStartInstall).performClick();
        Intent home = shadowOf(list).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Any positive id passes, while 0 is what getIntExtra returns when the extra is missing.
        assertTrue(home.getIntExtra("WorkOrderID", 0) > 0);
    }

    /** The prefilled form's customer id and static IP. */
    private static String prefilled(Intent form) {
        NewWorkOrderActivity activity = Robolectric.buildActivity(NewWorkOrderActivity.class, form).setup().get();
        return ((TextView) activity.findViewById(R.id.etCustomerId)).getText() + " "
                + ((TextView) activity.findViewById(R.id.etIpAddress)).getText();
    }

    @Test
    public void scannedOrOpenedWorkOrderPrefillsTheForm() {
        PrefManager.getInstance().putBoolean("IS_TNC_ACCEPTED", true);
        String json = "{\"type\":\"cnArcherWO\",\"id\":\"QR-9\",\"ip_setting\":\"static\","
                + "\"ip_address\":\"10.9.9.9\",\"subnet\":\"255.255.255.0\"}";
        WorkOrdersActivity list = Robolectric.buildActivity(WorkOrdersActivity.class).setup().get();
        list.findViewById(R.id.fabScan).performClick();
        // The scanner is started for a result, and that same intent is handed back with each
        // result below.
        Intent scan = shadowOf(list).getNextStartedActivityForResult().intent;

        // A payload whose type is not the work-order type is refused with the invalid-scan toast.
        shadowOf(list).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("ScanResult", "{\"type\":\"cnArcherConf\"}"));
        assertEquals(list.getString(R.string.err_scan_invalid), ShadowToast.getTextOfLatestToast());
        shadowOf(list).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("ScanResult", json));
        assertEquals("QR-9 10.9.9.9", prefilled(shadowOf(list).getNextStartedActivity()));

        // A file opened with the app arrives as the CREATE_WORK_ORDER_FROM_FILE action.
        Intent file = new Intent("com.dallator.cnArcher.actions.CREATE_WORK_ORDER_FROM_FILE").putExtra("ScanResult", json);
        WorkOrdersActivity fromFile = Robolectric.buildActivity(WorkOrdersActivity.class, file).setup().get();
        Intent form;
        // Skips started intents that name no component until it reaches the explicit one for the
        // form.
        do {
            form = shadowOf(fromFile).getNextStartedActivity();
        } while (form.getComponent() == null);
        assertEquals("QR-9 10.9.9.9", prefilled(form));
    }

    /** The row (laid out) whose txtId shows the id. */
    private static View row(RecyclerView rows, String id) {
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 4000);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.txtId);
            if (text != null && id.contentEquals(text.getText())) return rows.getChildAt(i);
        }
        throw new AssertionError("no row " + id);
    }

    @Test
    public void rowActionsDialNavigateEditCopyDeleteAndHistorySummary() throws Exception {
        // Clears orders left by other tests so the two inserted below are the only rows.
        for (WorkOrder left : new WorkOrderTable().getAll()) new WorkOrderTable().delete(left);
        PrefManager.getInstance().putBoolean("IS_TNC_ACCEPTED", true);
        WorkOrder pending = order("ROW-1", "1 River Road, Austin, TX", 30.2, -97.7);
        WorkOrder done = order("DONE-1", "", 30.2, -97.7);
        // Marked completed and time-stamped, then written back with update, so the list shows this
        // order as done and the test later opens its summary.
        done.setCompleted(true);
        done.setCompletedTimeStamp(System.currentTimeMillis());
        new WorkOrderTable().update(done);
        WorkOrdersActivity list = Robolectric.buildActivity(WorkOrdersActivity.class).setup().get();
        RecyclerView rows = list.findViewById(com.dallator.cnMaestro.installer.R.id.recyclerView);

        row(rows, "ROW-1").findViewById(R.id.txtPhone).performClick();
        Intent dial = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI carries the phone number that order sets on every inserted order.
        assertEquals("tel:5125550100", dial.getDataString());

        // Navigate hands the address to the maps app, once one is installed.
        row(rows, "ROW-1").findViewById(R.id.btnNavigate).performClick();
        // While no app handles the navigation intent, the click shows an alert with the no-app
        // message instead of starting anything.
        assertEquals(list.getString(R.string.err_no_app), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "Maps");
        shadowOf(list.getPackageManager()).addActivityIfNotPresent(maps);
        // The filter matches ACTION_VIEW with the default category and the google.navigation
        // scheme, the form of the navigate intent, so the package manager can now resolve it.
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("google.navigation");
        shadowOf(list.getPackageManager()).addIntentFilterForActivity(maps, view);
        row(rows, "ROW-1").findViewById(R.id.btnNavigate).performClick();
        Intent navigate = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigate.getAction());
        assertEquals("google.navigation:q=1 River Road, Austin, TX", navigate.getDataString());

        row(rows, "ROW-1").findViewById(R.id.btnEdit).performClick();
        // Edit passes the whole order as a Parcelable extra, not only its id.
        assertEquals("ROW-1", ((WorkOrder) shadowOf(list).getNextStartedActivity().getParcelableExtra("WorkOrder")).getCustomerId());

        row(rows, "ROW-1").findViewById(R.id.btnCopy).performClick();
        // The copy shows up only after the main looper runs, with the original id prefixed by
        // "Copy of ".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Copy of ROW-1", row(rows, "Copy of ROW-1").<TextView>findViewById(R.id.txtId).getText().toString());

        row(rows, "ROW-1").findViewById(R.id.btnDelete).performClick();
        // Delete asks first, and only the positive button removes the stored row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(new WorkOrderTable().get(pending.getDbID()));

        row(rows, "DONE-1").findViewById(R.id.btnSummary).performClick();
        Intent summary = shadowOf(list).getNextStartedActivity();
        assertEquals(DetailedSummary.class.getName(), summary.getComponent().getClassName());
        // The summary intent carries the completed order's database id.
        assertEquals(done.getDbID(), summary.getIntExtra("WorkOrderID", 0));
    }

    @Test
    public void historySyncUploadsTheSummaryToTheOnPremisesService() throws Exception {
        File dir = new File("target/standin-test");
        new File(dir, "cloud-data.json").delete();
        // Port 0 lets the server choose a free port, read back through port(), because this test
        // reaches it by IP rather than through the lookup host.
        server = CloudServer.start(new File(dir, "cloud-data.json"), dir, 0);
        System.setProperty("javax.net.ssl.trustStore", server.trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", CloudServer.STORE_PASS);
        String url = "https://127.0.0.1:" + server.port() + "/";
        PrefManager prefs = PrefManager.getInstance();
        prefs.putBoolean("IS_TNC_ACCEPTED", true);
        prefs.putString("keyServerType", "2");
        // These two preferences make the app send its requests to the server at url.
        prefs.putString("onPremisesURL", url);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous callback set a flag that the polling loop reads.
        boolean[] loggedIn = new boolean[1];
        new LoginHelper(activity, CNMaestroUtils.getRetrofitConfig(url)).login("admin", "admin", true, new LoginHelper.Result() {
            @Override public void success(User user) { loggedIn[0] = true; }
            @Override public void error(String msg, int errorCode, Object errorDetails) { }
            @Override public void publishWarning(String msg) { }
        }, true);
        // Waits up to about 10 seconds for success; errors and warnings are ignored, so a failed
        // login only shows up later as a sync status that never reaches 1.
        for (int i = 0; i < 500 && !loggedIn[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        WorkOrder done = order("SYNC-1", "", 30.2, -97.7);
        done.setCompleted(true);
        new WorkOrderTable().update(done);
        InstallSummary summary = new InstallSummary();
        summary.initDBRequired();
        // The summary is tied to the order through its database id, is marked completed, and names
        // url as its server.
        summary.setWorkOrderID(done.getDbID());
        summary.setMac("0A:00:3E:B1:32:31");
        summary.setMode("EDITABLE");
        summary.setSmType(SMType.PMP);
        summary.setCompleted(true);
        summary.setServerURL(url);
        new InstallSummaryTable().insert(summary);

        WorkOrdersActivity list = Robolectric.buildActivity(WorkOrdersActivity.class).setup().get();
        RecyclerView rows = list.findViewById(com.dallator.cnMaestro.installer.R.id.recyclerView);
        View sync = row(rows, "SYNC-1").findViewById(R.id.btnSync);
        // A completed order with a stored summary shows its sync button.
        assertEquals(View.VISIBLE, sync.getVisibility());
        sync.performClick();
        // Polls until the stored summary's sync status becomes 1, the value the next assertion
        // requires.
        for (int i = 0; i < 500 && new InstallSummaryTable().getByWorkOrderId(done.getDbID()).getInstallSummarySyncStatus() != 1; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, new InstallSummaryTable().getByWorkOrderId(done.getDbID()).getInstallSummarySyncStatus());
        // The service recorded the uploaded summary for the device.
        String data = new String(Files.readAllBytes(new File(dir, "cloud-data.json").toPath()), "UTF-8");
        // The (?s) flag lets .* span lines, so the regex requires a summaries array whose first
        // object begins with the uploaded MAC.
        assertTrue(data.matches("(?s).*\"summaries\": \\[\\s*\\{\\s*\"mac\": \"0A:00:3E:B1:32:31\".*"));
    }
}
