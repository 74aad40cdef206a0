package com.dallator.cnArcher.features.installsummary;

import android.content.Intent;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.Stand;
import com.dallator.cnArcher.activities.HomeActivity;
import com.dallator.cnArcher.database.InstallSummaryTable;
import com.dallator.cnArcher.database.LinkTestResultTable;
import com.dallator.cnArcher.database.WorkOrderTable;
import com.dallator.cnArcher.features.notes.InstallerNotesScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Finishing a manual PMP install without a cloud server: installer notes, the installation summary, Done to Home. */
@RunWith(RobolectricTestRunner.class)
public class InstallationSummaryTest {

    @After
    public void stopRadio() throws Exception {
        Stand.stop();
    }

    @Test
    public void notesAndSummaryStoredThenHome() throws Exception {
        Stand.radio("PMP");
        Intent notesIntent = Stand.linkTested("Smith roof");
        InstallerNotesScreen notes = Robolectric.buildActivity(InstallerNotesScreen.class, notesIntent).setup().get();
        Stand.type(notes, R.id.etNotes, " Mounted on the chimney ");
        Stand.click(notes, com.dallator.cnMaestro.installer.R.id.btnNext);
        InstallationSummary summary = Stand.next(notes, InstallationSummary.class);
        Map<String, String> rows = new LinkedHashMap<>();
        for (SummeryModel row : summary.getStatusData()) {
            rows.put(row.getKey(), row.getValue());
        }
        assertEquals("Smith roof", rows.get("Device Name"));
        assertEquals("DHCP", rows.get("IP Configured"));
        assertEquals(summary.getString(R.string.none), rows.get("Security"));

        InstallSummary stored = new InstallSummaryTable().get(((InstallSummary) notesIntent.getParcelableExtra("InstallSummary")).getDbID());
        assertTrue(stored.isCompleted());
        assertEquals("Mounted on the chimney", stored.getInstallerNotes());
        // A manual install gets a work order of its own, which takes the link test results.
        assertEquals("MANUAL", new WorkOrderTable().get(stored.getWorkOrderID()).getMode());
        assertEquals(1, new LinkTestResultTable().query(stored.getWorkOrderID(), "TestTime desc ").getCount());

        Stand.click(summary, com.dallator.cnMaestro.installer.R.id.btnNext);
        Intent home = Stand.started(summary, HomeActivity.class);
        assertTrue(home.getBooleanExtra("EXTRA_RESET_WIFI", false));
    }
}
