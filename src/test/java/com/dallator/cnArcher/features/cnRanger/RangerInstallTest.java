/*
 * Runs the install screens in sequence against a radio that Stand sets up. Each screen is built
 * with the intent the previous one started, handed on through Stand.next or Stand.started.
 * Stand.radio is both a call that picks the radio profile and a map of the radio's values; the
 * tests seed it before a screen starts and read it back to see what the configuration screen
 * wrote. The radio is stopped after each test.
 */
package com.dallator.cnArcher.features.cnRanger;

import android.app.Activity;
import android.content.Intent;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.Stand;
import com.dallator.cnArcher.features.alignment.AlignmentActivity;
import com.dallator.cnArcher.features.installsummary.InstallationSummary;
import com.dallator.cnArcher.features.installsummary.SummeryModel;
import com.dallator.cnArcher.features.notes.InstallerNotesScreen;
import com.dallator.cnArcher.features.scan.ScanApRanger;
import com.dallator.cnArcher.features.scanresult.ScanResultAPcnRanger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import androidx.appcompat.widget.SwitchCompat;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A cnRanger install: host name, bridging and PCI on the Ranger SM input, written to the SM, alignment over its HTTPS API, notes, summary. */
@RunWith(RobolectricTestRunner.class)
public class RangerInstallTest {

    @After
    public void stopRadio() throws Exception {
        // Stopped after every test, so each test starts with its own radio.
        Stand.stop();
    }

    @Test
    public void rangerSettingsWrittenAlignedAndSummarised() throws Exception {
        // The profile is chosen before startInstall, which makes the intent the input screen is
        // built with.
        Stand.radio("cnRanger");
        Intent start = Stand.startInstall();
        RangerSMInputActivity input = Robolectric.buildActivity(RangerSMInputActivity.class, start).setup().get();
        Stand.type(input, R.id.etHostName, "ranger-smith");
        Stand.type(input, R.id.etRangerPCI, "102");
        ((SwitchCompat) input.findViewById(R.id.switchBridging)).setChecked(true);
        Stand.click(input, com.dallator.cnMaestro.installer.R.id.btnNext);
        RangerSMConfigurationActivity config = Stand.next(input, RangerSMConfigurationActivity.class);
        // Waits, with a limit of 30 in Stand's units, until the configuration screen starts its
        // next screen, and only then reads the written values.
        Stand.waitFor(() -> shadowOf(config).peekNextStartedActivity() != null, 30);
        Intent align = Stand.started(config, AlignmentActivity.class);
        // Each key is checked against the radio's stored values after the configuration screen has
        // finished.
        assertEquals("ranger-smith", Stand.radio.get("platform/host.0/hostName.0"));
        assertEquals("0", Stand.radio.get("tyndallnetwork/sm.0/mode.0"));
        assertEquals("102", Stand.radio.get("tyndallradio/apPriorityList.0/pci.0"));
        assertEquals("4", Stand.radio.get("tyndallradio/apPriorityElement.0/addCell.0"));
        AlignmentActivity alignment = Robolectric.buildActivity(AlignmentActivity.class, align).setup().get();
        // Average RSRP -86.25 and the two RSRP branches from the SM's HTTPS API.
        Stand.waitFor(() -> "-86".equals(Stand.text(alignment, R.id.tvCurrent)), 30);
        assertEquals("-85.0", Stand.text(alignment, R.id.tvSnrV));
        assertEquals("-87.0", Stand.text(alignment, R.id.tvSnrH));
        Stand.click(alignment, com.dallator.cnMaestro.installer.R.id.btnNext);
        Stand.waitFor(() -> shadowOf(alignment).peekNextStartedActivity() != null, 30);
        InstallerNotesScreen notes = Stand.next(alignment, InstallerNotesScreen.class);
        Stand.type(notes, R.id.etNotes, "Pole mount");
        Stand.click(notes, com.dallator.cnMaestro.installer.R.id.btnNext);
        InstallationSummary summary = Stand.next(notes, InstallationSummary.class);
        // Summary rows are collected into a map by label, and a repeated label keeps its last
        // value.
        Map<String, String> rows = new HashMap<>();
        for (SummeryModel row : summary.getStatusData()) {
            rows.put(row.getKey(), row.getValue());
        }
        assertEquals("ranger-smith", rows.get("Host Name"));
        // The device name comes from the radio's own data; none was typed on the input screen.
        assertEquals("cnRanger 101", rows.get("Device Name"));
    }

    @Test
    public void apScanFindingNoApEndsTheScan() throws Exception {
        Stand.radio("cnRanger");
        // Seeded before the input screen is built, so the scan reports no AP detected.
        Stand.radio.put("tyndallradio/apScanResults.0/numberApDetected.0", "0");
        RangerSMInputActivity input = Robolectric.buildActivity(RangerSMInputActivity.class, Stand.startInstall()).setup().get();
        // The first "Scan for APs" opens the result list, the next one a scan.
        Stand.click(input, R.id.colorCodeMenuOptions);
        // Index 1 of the menu popup is the same item both times; only the number of times it has
        // been chosen decides which screen opens.
        Stand.popupItem(1);
        Stand.started(input, ScanResultAPcnRanger.class);
        Stand.click(input, R.id.colorCodeMenuOptions);
        Stand.popupItem(1);
        ScanApRanger scan = Stand.next(input, ScanApRanger.class);
        Stand.click(scan, com.dallator.cnMaestro.installer.R.id.btnNext);
        // A scan that finds no AP finishes on its own and reports RESULT_OK to its caller.
        Stand.waitFor(scan::isFinishing, 30);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
    }
}
