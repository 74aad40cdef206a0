/*
 * Covers choosing the AP from the SM input form for each family. Item 1 of the colour-code menu
 * starts a results screen for a result, the test picks a row, and the returned intent is handed
 * back with receiveResult, because separately built activities do not exchange results on their
 * own. PMP checks the colour code, ePMP the SSID and that Next then proceeds, and cnRanger the
 * PCI. The last test follows the restart link through a new scan back to the results screen. Each
 * test starts a Radio for its family through Stand, and @After stops it.
 */
package com.dallator.cnArcher.features.scanresult;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.Stand;
import com.dallator.cnArcher.activities.NormalInstallationEPMPConfiguration;
import com.dallator.cnArcher.activities.SMInputActivity;
import com.dallator.cnArcher.database.APScanResultModel;
import com.dallator.cnArcher.features.cnRanger.RangerSMInputActivity;
import com.dallator.cnArcher.features.scan.ScanPMPAPScreen;
import com.dallator.cnArcher.model.APePMPScanModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import androidx.recyclerview.widget.RecyclerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing the AP for a PMP install: SM input's colour-code menu, "Scan for AP", the SM's AP table, pick one or scan again. */
@RunWith(RobolectricTestRunner.class)
public class ScanPMPAPResultTest {

    @After
    public void stopRadio() throws Exception {
        Stand.stop();
    }

    @Test
    public void apChosenFromScanResultFillsColorCode() throws Exception {
        Stand.radio("PMP");
        Intent start = Stand.startInstall();
        SMInputActivity input = Robolectric.buildActivity(SMInputActivity.class, start).setup().get();
        // Drains pending main-thread work so the form is ready before its menu is opened.
        Stand.idle();
        Stand.click(input, R.id.colorCodeMenuOptions);
        Stand.popupItem(1);
        Intent scan = shadowOf(input).getNextStartedActivityForResult().intent;
        ScanPMPAPResultScreen results = Robolectric.buildActivity(ScanPMPAPResultScreen.class, scan).setup().get();
        RecyclerView list = results.findViewById(R.id.apResultList);
        // The PMP Radio's table has three APs.
        Stand.waitFor(() -> list.getAdapter().getItemCount() == 3, 30);
        Stand.row(results, R.id.apResultList, 2);
        // Frequency and bandwidth are shown together as "<frequency> MHz / <bandwidth> MHz"; this
        // row's AP has MAC 0A:00:3E:B3:38:31 and colour code 42.
        assertEquals("5570.0 MHz / 5 MHz", Stand.text(list.findViewHolderForAdapterPosition(2).itemView, R.id.txtFrequency));
        Stand.click(results, com.dallator.cnMaestro.installer.R.id.btnNext);
        assertEquals(Activity.RESULT_OK, shadowOf(results).getResultCode());
        Intent chosen = shadowOf(results).getResultIntent();
        assertEquals("0A:00:3E:B3:38:31", ((APScanResultModel) chosen.getParcelableExtra("AP")).getApMacAddress());
        shadowOf(input).receiveResult(scan, Activity.RESULT_OK, chosen);
        assertEquals("42", Stand.text(input, R.id.etColorCode));
    }

    @Test
    public void epmpApChosenFromSmTableFillsSsid() throws Exception {
        Stand.radio("ePMP");
        SMInputActivity input = Robolectric.buildActivity(SMInputActivity.class, Stand.startInstall()).setup().get();
        Stand.click(input, R.id.colorCodeMenuOptions);
        Stand.popupItem(1);
        Intent scan = shadowOf(input).getNextStartedActivityForResult().intent;
        ScanResultAPePMP results = Robolectric.buildActivity(ScanResultAPePMP.class, scan).setup().get();
        RecyclerView list = results.findViewById(R.id.apResultList);
        Stand.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2, 30);
        Stand.row(results, R.id.apResultList, 0);
        // Laid out so view holder 0 exists; Prefer sets the result without Next.
        list.layout(0, 0, 1000, 3000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnPrefer).performClick();
        Intent chosen = shadowOf(results).getResultIntent();
        String ssid = ((APePMPScanModel) chosen.getParcelableExtra("AP")).getSSID();
        // Only the prefix is checked, since which of the two APs is row 0 is not fixed.
        assertTrue(ssid.startsWith("standin-ap"));
        shadowOf(input).receiveResult(scan, Activity.RESULT_OK, chosen);
        assertEquals(ssid, Stand.text(input, R.id.etEpmpApSSID));
        // The chosen AP's security (none) matches the configured one, so Next goes on.
        Stand.type(input, R.id.etSMName, "Jones barn");
        // Name and height are filled in before Next.
        Stand.type(input, R.id.etSMHeight, "12");
        Stand.click(input, com.dallator.cnMaestro.installer.R.id.btnNext);
        // Next must start the ePMP configuration screen.
        Stand.started(input, NormalInstallationEPMPConfiguration.class);
    }

    @Test
    public void rangerApChosenFromSmScanFillsPci() throws Exception {
        Stand.radio("cnRanger");
        RangerSMInputActivity input = Robolectric.buildActivity(RangerSMInputActivity.class, Stand.startInstall()).setup().get();
        Stand.click(input, R.id.colorCodeMenuOptions);
        Stand.popupItem(1);
        Intent scan = shadowOf(input).getNextStartedActivityForResult().intent;
        ScanResultAPcnRanger results = Robolectric.buildActivity(ScanResultAPcnRanger.class, scan).setup().get();
        RecyclerView list = results.findViewById(R.id.apResultList);
        Stand.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2, 30);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        // The PCI text is read before Prefer is clicked; it is matched by suffix, so any text
        // before the number on the row does not matter.
        String pci = ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.txtPCI)).getText().toString();
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnPrefer).performClick();
        shadowOf(input).receiveResult(scan, Activity.RESULT_OK, shadowOf(results).getResultIntent());
        // The stand-in heard PCIs 101 and 102; the chosen row's goes to the form.
        assertTrue(pci.endsWith(Stand.text(input, R.id.etRangerPCI)));
        assertTrue(Stand.text(input, R.id.etRangerPCI).matches("10[12]"));
    }

    @Test
    public void restartRunsNewScanOnSm() throws Exception {
        Stand.radio("PMP");
        SMInputActivity input = Robolectric.buildActivity(SMInputActivity.class, Stand.startInstall()).setup().get();
        Stand.click(input, R.id.colorCodeMenuOptions);
        Stand.popupItem(1);
        Intent resultIntent = shadowOf(input).getNextStartedActivityForResult().intent;
        ScanPMPAPResultScreen results = Robolectric.buildActivity(ScanPMPAPResultScreen.class, resultIntent).setup().get();
        TextView restart = results.findViewById(R.id.txtRestart);
        ((Spanned) restart.getText()).getSpans(0, restart.length(), ClickableSpan.class)[0].onClick(restart);
        // Whatever code and intent restart produced are passed to the form, which then starts the
        // scan screen for a result.
        shadowOf(input).receiveResult(resultIntent, shadowOf(results).getResultCode(), shadowOf(results).getResultIntent());
        Intent scanIntent = shadowOf(input).getNextStartedActivityForResult().intent;
        ScanPMPAPScreen scan = Robolectric.buildActivity(ScanPMPAPScreen.class, scanIntent).setup().get();
        // Next runs the scan, and the screen finishes when it is done, so isFinishing is the wait
        // condition.
        Stand.click(scan, com.dallator.cnMaestro.installer.R.id.btnNext);
        Stand.waitFor(scan::isFinishing, 60);
        // The stand-in steps through its APs' bandwidths, then moves its scan cycle count on.
        assertEquals("int:4", Stand.radio.get("scanCycleCount"));
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        shadowOf(input).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        Intent selection = shadowOf(input).getNextStartedActivityForResult().intent;
        assertEquals(ScanPMPAPResultScreen.class.getName(), selection.getComponent().getClassName());
        // The new scan's result makes the form open the results screen again, with "Eval 2" as its
        // tower tag.
        assertEquals("Eval 2", selection.getStringExtra("TowerTag"));
    }
}
