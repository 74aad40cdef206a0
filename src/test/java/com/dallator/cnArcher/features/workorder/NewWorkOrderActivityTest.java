/*
 * Drives the new-work-order form end to end under Robolectric. Each test starts the local
 * CloudServer for address lookup, opens the list screen, clicks its New button and builds the form
 * from the intent that click started. Tests fill fields through type and select. save then clicks
 * Save and polls the main looper until the form finishes, and find reads the stored order back
 * from WorkOrderTable by customer id. Stored rows and preferences outlive a test, so setup empties
 * the work-order table and stopServer clears preferences afterwards.
 */
package com.dallator.cnArcher.features.workorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.database.PSKTable;
import com.dallator.cnArcher.database.StaticConfigTable;
import com.dallator.cnArcher.database.WorkOrderTable;
import com.google.android.material.textfield.TextInputLayout;
import com.satsuware.usefulviews.LabelledSpinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

/** A new work order from the list's New button, saved with its rows; its address looked up on the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewWorkOrderActivityTest {

    private CloudServer server;
    private Activity form;

    @Before
    public void openForm() throws Exception {
        // Besides starting the server, this deletes every stored work order, so find only sees
        // orders saved by the running test.
        server = WorkOrdersActivityTest.startAddressLookup();
        // Marks the terms as accepted before any activity is built; stopServer clears it again
        // after the test.
        PrefManager.getInstance().putBoolean("IS_TNC_ACCEPTED", true);
        Activity list = Robolectric.buildActivity(WorkOrdersActivity.class).setup().get();
        list.findViewById(R.id.fabNew).performClick();
        // The form is built from the exact intent the New button started, so any extras the list
        // put on it reach the form.
        Intent intent = shadowOf(list).getNextStartedActivity();
        form = Robolectric.buildActivity(NewWorkOrderActivity.class, intent).setup().get();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        PrefManager.getInstance().clearPreferences();
    }

    private void type(int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /**
     * Moves a LabelledSpinner to a zero-based position.
     */
    private void select(int spinner, int position) {
        ((LabelledSpinner) form.findViewById(spinner)).setSelection(position);
        // Idles the main looper so work posted by the selection runs before the test reads
        // visibility or fills the next field.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks Save, then polls up to 600 rounds of 20 ms, about 12 seconds, idling the main looper
     * each round so the lookup's results reach the UI thread. It returns whatever find sees
     * afterwards, which is null if nothing was stored under the id.
     */
    private WorkOrder save(String customerId) throws InterruptedException {
        form.findViewById(com.dallator.cnMaestro.installer.R.id.btnSave).performClick();
        // The loop stops early once isFinishing is true, which is how a completed save is
        // detected.
        for (int i = 0; i < 600 && !form.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return find(customerId);
    }

    /**
     * Scans every stored order and returns the first whose customer id equals the argument, or
     * null when none matches; customerId must not be null.
     */
    static WorkOrder find(String customerId) {
        for (WorkOrder order : new WorkOrderTable().getAll()) {
            if (customerId.equals(order.getCustomerId())) return order;
        }
        return null;
    }

    @Test
    public void staticPskOrderIsSavedWithLookedUpCoordinates() throws Exception {
        type(R.id.etCustomerId, "C-100");
        type(R.id.etCustomerName, "Ann Lee");
        type(R.id.etPhone, "5125550100");
        type(R.id.etAddress, "100 Congress Ave, Austin, TX");
        type(R.id.etSMName, "ann-sm");
        type(R.id.etSMHeight, "12");
        // Position 1 of the IP spinner is the choice later asserted as "Static", and the static
        // address fields are filled after it.
        select(R.id.spinIP, 1);
        type(R.id.etIpAddress, "10.1.1.20");
        type(R.id.etSubnetMask, "255.255.255.0");
        type(R.id.etGatewayIP, "10.1.1.1");
        type(R.id.etPrefDNS, "8.8.8.8");
        // Position 1 of the security spinner leads to a PSK row stored under the order, as the
        // last assertion checks.
        select(R.id.spinSecurity, 1);

        WorkOrder saved = save("C-100");
        assertTrue(form.isFinishing());
        assertEquals("Static", saved.getIpSetting());
        // These coordinates are what the CloudServer's lookup gives for this address, written to
        // the order before the form finishes.
        assertEquals(30.2637, saved.getLatitude(), 1e-6);
        assertEquals(-97.7446, saved.getLongitude(), 1e-6);
        // The static IP is kept in its own table keyed by the order's database id.
        assertEquals("10.1.1.20", new StaticConfigTable().get(saved.getDbID()).getIp());
        assertNotNull(new PSKTable().get("WORK_ORDER", saved.getDbID()));
    }

    @Test
    public void pmpOrderChosenAfterCnRangerShowsItsSmFieldsAndIsSaved() throws Exception {
        // Choosing position 2 and then 0 checks that the SM name and height fields are shown again
        // after another device type was picked.
        select(R.id.spinDeviceType, 2);
        select(R.id.spinDeviceType, 0);
        assertTrue(form.findViewById(R.id.etSMName).isShown());
        assertTrue(form.findViewById(R.id.etSMHeight).isShown());
        type(R.id.etCustomerId, "C-300");
        type(R.id.etPhone, "5125550133");
        type(R.id.etAddress, "100 Congress Ave, Austin, TX");
        type(R.id.etSMName, "sm-300");
        type(R.id.etSMHeight, "8");

        assertEquals("sm-300", save("C-300").getSmName());
    }

    @Test
    public void invalidPhoneIsRefusedAndUnknownAddressIsSavedWithoutCoordinates() throws Exception {
        type(R.id.etCustomerId, "C-200");
        type(R.id.etPhone, "call me");
        type(R.id.etAddress, "9 Nowhere Lane");
        type(R.id.etSMName, "sm-200");
        type(R.id.etSMHeight, "5");

        // Clicked directly rather than through save, because a refused save leaves the form open
        // and save would wait out its whole timeout.
        form.findViewById(com.dallator.cnMaestro.installer.R.id.btnSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(form.getString(R.string.err_invalid_phone),
                ((TextInputLayout) form.findViewById(R.id.tilPhone)).getError().toString());
        // Nothing is stored while the phone number is refused.
        assertNull(find("C-200"));

        type(R.id.etPhone, "5125550199");
        WorkOrder saved = save("C-200");
        assertEquals("9 Nowhere Lane", saved.getAddress());
        // An address the lookup cannot place is still saved, with its latitude left at 0.
        assertEquals(0, saved.getLatitude(), 0);
        // With the IP spinner never touched, the order is stored as "DHCP".
        assertEquals("DHCP", saved.getIpSetting());
    }
}
