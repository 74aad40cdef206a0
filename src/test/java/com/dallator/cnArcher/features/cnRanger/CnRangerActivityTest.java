/*
 * Claims a SIM serial through ClaimActivity against a CloudServer started and signed in before
 * each test and stopped after it. When the serial is accepted, the claim opens CnRangerActivity
 * with the SIM count already filled in. Claiming there opens CnRangerSummary and leaves the saved
 * "sims" entry with no SIMs available, under the signed-in account. A second serial is refused on
 * the claim screen, and no screen is started.
 */
package com.dallator.cnArcher.features.cnRanger;

import static com.dallator.cnArcher.features.cnPilot.ClaimActivityTest.claim;
import static com.dallator.cnArcher.features.cnPilot.ClaimActivityTest.shows;
import static com.dallator.cnArcher.features.cnPilot.ClaimActivityTest.stored;
import static com.dallator.cnArcher.features.download.ImageDownloadActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.features.cnPilot.ClaimActivity;
import com.dallator.cnArcher.features.cnPilot.ClaimActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

/**
 * Claiming a cnRanger SIM: its serial on the claim screen is checked against the cloud stand-in, the SIM screen
 * claims it, and the stored summary shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class CnRangerActivityTest {

    private CloudServer server;

    @Before
    public void signIn() throws Exception {
        server = ClaimActivityTest.signInToCloud();
    }

    @After
    public void stopCloud() throws Exception {
        server.stop();
    }

    @Test
    public void claimsSimAndShowsSummary() throws Exception {
        // The same claim helper used for devices routes this serial to CnRangerActivity instead of
        // PilotActivity.
        Intent simScreen = claim("AG0000000001");
        assertEquals(CnRangerActivity.class.getName(), simScreen.getComponent().getClassName());
        Activity sim = Robolectric.buildActivity(CnRangerActivity.class, simScreen).setup().get();
        // The SIM count shown comes from the server's record for the serial, not from input.
        assertEquals("2", ((EditText) sim.findViewById(R.id.etSimCount)).getText().toString());

        sim.findViewById(com.dallator.cnMaestro.installer.R.id.btnClaim).performClick();
        await(() -> shadowOf(sim).peekNextStartedActivity() != null);
        Intent summary = shadowOf(sim).getNextStartedActivity();
        assertEquals(CnRangerSummary.class.getName(), summary.getComponent().getClassName());
        // After the claim, the server's saved entry shows zero SIMs still available.
        assertEquals(0, stored("sims", "AG0000000001").get("availableSimCount").getAsInt());
        assertEquals("acme", stored("sims", "AG0000000001").get("mcid").getAsString());

        Activity shown = Robolectric.buildActivity(CnRangerSummary.class, summary).setup().get();
        assertTrue(shows(shown.findViewById(R.id.recyclerView), "AG0000000001"));
        shown.findViewById(com.dallator.cnMaestro.installer.R.id.btnDone).performClick();
        assertEquals(ClaimActivity.class.getName(), shadowOf(shown).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void simWithNoneLeftIsRefused() throws Exception {
        Activity claim = Robolectric.buildActivity(ClaimActivity.class).setup().get();
        ((TextView) claim.findViewById(R.id.etMSN)).setText("AG0000000002");
        claim.findViewById(com.dallator.cnMaestro.installer.R.id.btnNext).performClick();
        String refused = claim.getString(R.string.sim_already_claim);
        // Searches the window's whole view tree for the text, so the refusal counts wherever it is
        // shown on screen.
        await(() -> shows(claim.getWindow().getDecorView(), refused));
        // A refused serial leaves the claim screen without starting any screen.
        assertEquals(null, shadowOf(claim).getNextStartedActivity());
    }
}
