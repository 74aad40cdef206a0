/*
 * Opens SMInputActivity the way an install starts, through Stand.startInstall against a PMP radio,
 * fills the form with Stand.type, and presses Next. It then checks the extras that reached
 * NormalInstallationPMPConfiguration and the rows saved under the summary's database id. A refusal
 * is shown by the error on the field's TextInputLayout together with no activity having been
 * started. The drawer test covers cancelling back to HomeActivity and the SM's SNMP mode.
 * openInput holds the shared start-up, and Stand.stop runs after every test.
 */
package com.dallator.cnArcher.activities;

import android.content.Intent;
import android.widget.RadioButton;

import androidx.appcompat.widget.SwitchCompat;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.Stand;
import com.dallator.cnArcher.database.AAATable;
import com.dallator.cnArcher.database.InstallSummaryStaticIPConfigTable;
import com.dallator.cnArcher.database.InstallSummaryTable;
import com.dallator.cnArcher.features.installsummary.InstallSummary;
import com.google.android.material.textfield.TextInputLayout;
import com.satsuware.usefulviews.LabelledSpinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.dallator.cnArcher.Stand.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** SM input for a manual PMP install: Home with the stand-in SM detected, drawer item 0, the form, Next. */
@RunWith(RobolectricTestRunner.class)
public class SMInputTest {

    /**
     * The Next button's id comes from the installer module's R class, not from the app's own R.
     */
    private static final int NEXT = com.dallator.cnMaestro.installer.R.id.btnNext;

    @After
    public void stopRadio() throws Exception {
        Stand.stop();
    }

    @Test
    public void smInputStoresSummaryAndOpensPmpConfiguration() throws Exception {
        SMInputActivity input = openInput();
        type(input, R.id.etSMName, "Smith roof");
        type(input, R.id.etSMHeight, "12");
        type(input, R.id.etColorCode, "36");
        Stand.click(input, NEXT);
        Intent next = Stand.started(input, NormalInstallationPMPConfiguration.class);
        // The color code travels as an int extra; the default of 0 would show it was never put in
        // the intent.
        assertEquals(36, next.getIntExtra("color_code", 0));
        InstallSummary sent = next.getParcelableExtra("InstallSummary");
        // The row is read back by the sent summary's id, so this proves the summary was saved to
        // the database and not only parceled.
        InstallSummary stored = new InstallSummaryTable().get(sent.getDbID());
        assertEquals("Smith roof", stored.getSmName());
        // With the IP spinner left untouched, the summary is stored as "DHCP".
        assertEquals("DHCP", stored.getIpSetting());
    }

    @Test
    public void staticIpAndVlanStoredWithSummary() throws Exception {
        SMInputActivity input = openInput();
        type(input, R.id.etSMName, "Smith roof");
        type(input, R.id.etSMHeight, "12");
        type(input, R.id.etColorCode, "36");
        ((LabelledSpinner) input.findViewById(R.id.spinIP)).setSelection(1);
        // Selection 1 of the IP spinner is the static setting, as the stored "Static" confirms
        // below. Idling lets the selection's listeners run before the static fields are typed
        // into.
        Stand.idle();
        type(input, R.id.etIpAddress, "10.1.2.30");
        type(input, R.id.etSubnetMask, "255.255.255.0");
        type(input, R.id.etGatewayIP, "10.1.2.1");
        type(input, R.id.etPrefDNS, "8.8.8.8");
        ((SwitchCompat) input.findViewById(R.id.toggleVLAN)).setChecked(true);
        // The VLAN switch is turned on before the id is typed; the 20 is then stored as the
        // management VLAN.
        type(input, R.id.etVLAN, "20");
        Stand.click(input, NEXT);
        InstallSummary sent = Stand.started(input, NormalInstallationPMPConfiguration.class).getParcelableExtra("InstallSummary");
        InstallSummary stored = new InstallSummaryTable().get(sent.getDbID());
        assertEquals("Static", stored.getIpSetting());
        assertEquals(20, stored.getManagementVLAN());
        // The static address lives in its own table, keyed by the same summary id.
        assertEquals("10.1.2.30", new InstallSummaryStaticIPConfigTable().get(sent.getDbID()).getIp());
    }

    @Test
    public void cbrsSmWithAaaSecurityIsStoredWithItsRealmOff() throws Exception {
        // With CBRS on, the height field shows a label instead of a number.
        Stand.radio("PMP").put("cbrsStatus", "1");
        // The activity is built here instead of through openInput, because openInput would call
        // Stand.radio("PMP") again without the CBRS value set above.
        SMInputActivity input = Robolectric.buildActivity(SMInputActivity.class, Stand.startInstall()).setup().get();
        // The height field is disabled under CBRS, so the test waits for that and skips typing a
        // height.
        Stand.waitFor(() -> !input.findViewById(R.id.etSMHeight).isEnabled(), 30);
        type(input, R.id.etSMName, "Smith roof");
        type(input, R.id.etColorCode, "36");
        ((RadioButton) input.findViewById(R.id.radioButtonAAA)).setChecked(true);
        type(input, R.id.etAAAPassword, "radius secret");
        type(input, R.id.etIdentity, "anonymous");
        ((SwitchCompat) input.findViewById(R.id.switchRealm)).setChecked(false);
        Stand.click(input, NEXT);
        InstallSummary sent = Stand.started(input, NormalInstallationPMPConfiguration.class).getParcelableExtra("InstallSummary");
        // AAA settings are stored under the owner type "INSTALL_SUMMARY" and the summary id; the
        // realm switch turned off must come back false.
        assertFalse(new AAATable().get("INSTALL_SUMMARY", sent.getDbID()).isRealmEnabled());
    }

    @Test
    public void emptyNameIsRefused() throws Exception {
        SMInputActivity input = openInput();
        type(input, R.id.etSMHeight, "12");
        Stand.click(input, NEXT);
        // The name is required: with only a height typed, Next sets an error on the name field.
        assertNotNull(((TextInputLayout) input.findViewById(R.id.tilSMName)).getError());
        assertNull(shadowOf(input).getNextStartedActivity());
    }

    @Test
    public void keyThatIsNotHexIsRefused() throws Exception {
        SMInputActivity input = openInput();
        type(input, R.id.etSMName, "Smith roof");
        type(input, R.id.etSMHeight, "12");
        ((RadioButton) input.findViewById(R.id.radioButtonPreSharedKey)).setChecked(true);
        type(input, R.id.etCustomKey, "not a key");
        Stand.click(input, NEXT);
        // The error must be exactly the invalid_key_128 string, so a generic error message would
        // fail this test.
        assertEquals(input.getString(R.string.invalid_key_128),
                ((TextInputLayout) input.findViewById(R.id.etCustomKeyTextInputLayout)).getError().toString());
        assertNull(shadowOf(input).getNextStartedActivity());
    }

    @Test
    public void drawerCancelsInstallation() throws Exception {
        SMInputActivity input = openInput();
        // Before cancelling, the read-only flag is "false", so the "true" checked afterwards shows
        // that cancelling changed it.
        assertEquals("false", Stand.radio.get("web.snmpReadOnly"));
        // Drawer row 0 is the item that cancels the installation.
        Stand.row(input, R.id.left_drawer, 0);
        Stand.waitFor(() -> shadowOf(input).peekNextStartedActivity() != null, 30);
        Intent home = Stand.started(input, HomeActivity.class);
        // Masking with the flag checks that CLEAR_TASK is set, whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The SM is put back to read-only SNMP through its web page.
        assertEquals("true", Stand.radio.get("web.snmpReadOnly"));
    }

    private SMInputActivity openInput() throws Exception {
        Stand.radio("PMP");
        Intent intent = Stand.startInstall();
        // Makes sure startInstall leads to SMInputActivity; otherwise the tests would be driving
        // the wrong screen.
        assertEquals(SMInputActivity.class.getName(), intent.getComponent().getClassName());
        SMInputActivity input = Robolectric.buildActivity(SMInputActivity.class, intent).setup().get();
        Stand.idle();
        return input;
    }
}
